/*
 * Binds a list of QuestionGridItem entries to grid cells and reports taps through
 * QuestionSelectCallback. Each cell is a numbered circle whose colors come from the item and the
 * adapter state. setPaperAdapter picks one of two modes. Paper mode numbers cells by position and
 * colors them by score against points when the status is 3 or 5. The other mode numbers cells by
 * item index and colors them by status. setItemList, setStatus and setIsPriview redraw the grid,
 * but setPaperAdapter and setGroup do not, so those two should be called before the grid first
 * renders.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;

import java.util.List;

import org.json.JSONObject;

public class QuestionGridAdapter extends BaseAdapter {

    /**
     * Picks both the layout a new cell inflates and the branch getView takes. A recycled cell
     * keeps the layout it was first inflated with.
     */
    private boolean isPaper = false;
    private boolean isPrepare = false;
    /** 当前状态 */
    private int mStatus;
    /**试卷预览 **/
    private boolean mPriview = false;
    /** 题目项集合 */
    private List<QuestionGridItem> mItemList;
    /** 题目选择时的回调 */
    private QuestionSelectCallback mCallback;

    /**
     * Sent, as a string, as the first callback argument on paper-mode taps in place of an item id.
     */
    private int mGroup = 0;

    /**
     * Leaves mItemList null, so getCount reports 0 until setItemList supplies a list.
     */
    public QuestionGridAdapter() {
    }

    public QuestionGridAdapter(List<QuestionGridItem> itemList, int status,
                               boolean isPreview) {
        mItemList = itemList;
        mStatus = status;
        mPriview = isPreview;
    }

    @Override
    public int getCount() {
        return mItemList != null ? mItemList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItemList != null ? mItemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        // The grid calls getView only for positions below getCount, so the list is non-null here.
        final QuestionGridItem item = mItemList.get(position);
        ViewHolder vh = null;
        // A new cell is inflated once and its TextView cached in the tag; recycled cells reuse
        // that holder instead of calling findViewById again.
        if (convertView == null) {
            if (isPaper) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.grid_item_paper_correct_style, parent, false);
            } else {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.grid_item_simple_question, parent, false);
            }
            vh = new ViewHolder();

            vh.textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        if (isPaper) {

            // Paper mode labels cells one-based by position and ignores item.index, so position 0
            // shows "1".
            vh.textView.setText(String.valueOf(position + 1));
            vh.itemId = item.id;
            // With points 5, a score of 5 gives blue, 3 gives orange and 0 gives red. Items that
            // are not corrected and whose sectionCode is neither 1 nor 3 stay gray.
            if (mStatus == 3 || mStatus == 5) {
                // Scores are shown for corrected items and for section codes 1 and 3
                if (item.correct || item.sectionCode == 1 || item.sectionCode == 3) {
                    if (item.score == 0) {// Zero score: red
                        vh.textView.setTextColor(context.getResources().getColorStateList(
                                R.color.text_color_red_white));
                        vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_red);
                    } else {
                        // Items built with the four-argument constructor keep points at 0, so any
                        // nonzero score on them lands in orange.
                        if (item.score == item.points) {
                            vh.textView.setTextColor(context.getResources().getColorStateList(
                                    R.color.text_color_blue_white));
                            vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_blue);
                        } else {
                            vh.textView.setTextColor(context.getResources().getColorStateList(
                                    R.color.text_color_orange_white));
                            vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_orange);
                        }
                    }
                } else {
                    vh.textView.setTextColor(context.getResources().getColorStateList(
                            R.color.text_color_gray_white));
                    vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_gray);
                }
            } else if (mPriview) {//Preview color
                vh.textView.setTextColor(context.getResources().getColorStateList(
                        R.color.text_color_blue_white));
                vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_blue);
            } else {
                vh.textView.setTextColor(context.getResources().getColorStateList(
                        R.color.text_color_gray_white));
                vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_gray);
            }

            // The listener is replaced on every bind because the captured position and item change
            // when the cell is recycled.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag instanceof ViewHolder) {
                        // All cells are rebound before the callback runs.
                        QuestionGridAdapter.this.notifyDataSetChanged();
                        if (mCallback != null && item != null) {
                            // Preview mode reports item.index, while other paper states report the
                            // zero-based position; both pass the group number as the id.
                            if (mPriview) {
                                mCallback.questionSelected(
                                        String.valueOf(mGroup), item.index);
                            } else {
                                mCallback.questionSelected(
                                        String.valueOf(mGroup), position);
                            }
                        }
                    }
                }
            });
        } else {
            // Non-paper mode shows item.index exactly as stored.
            vh.textView.setText(String.valueOf(item.index));
            // This background survives only for statuses outside 1 to 5, since each case below
            // replaces it. Those statuses leave the text color unchanged.
            if (item.correct) {
                vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_blue);
            } else {
                vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_red);
            }

            vh.itemId = item.id;

            switch (mStatus) {
                case 1:
                case 2:
                case 3:
                    vh.textView.setTextColor(context.getResources().getColorStateList(
                            R.color.text_color_orange_white));
                    vh.textView
                            .setBackgroundResource(R.drawable.bg_btn_circle_orange);
                    break;
                case 4:
                    vh.textView.setTextColor(context.getResources().getColorStateList(
                            R.color.text_color_gray_white));
                    vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_gray);
                    break;
                case 5:
                    // Unlike paper mode, any positive score is blue here whatever the points. A
                    // score of zero or below is red.
                    if (item.score > 0) {// Scored: blue
                        vh.textView.setTextColor(context.getResources().getColorStateList(
                                R.color.text_color_blue_white));
                        vh.textView.setBackgroundResource(R.drawable.bg_btn_circle_blue);
                    } else {// No score: red
                        vh.textView.setTextColor(context.getResources().getColorStateList(
                                R.color.text_color_red_white));
                        vh.textView
                                .setBackgroundResource(R.drawable.bg_btn_circle_red);
                    }
                    break;
            }

            /* 点击事件 */
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag instanceof ViewHolder) {
                        ViewHolder vh = (ViewHolder) tag;
                        QuestionGridAdapter.this.notifyDataSetChanged();
                        if (mCallback != null) {
                            // The item is found by the id stored in the holder rather than by the
                            // captured position, so the lookup runs against the current list. A
                            // missing id skips the callback.
                            QuestionGridItem item = getItemValueById(vh.itemId);
                            if (item != null) {
                                // Passes the item's own id and index, not the group number.
                                mCallback.questionSelected(item.id, item.index);
                            }
                        }
                    }
                }
            });

        }
        return convertView;
    }

    /**
     * The given list is stored by reference and the grid is redrawn.
     */
    public void setItemList(List<QuestionGridItem> itemList) {
        mItemList = itemList;

        this.notifyDataSetChanged();
    }

    public void setStatus(int status) {
        mStatus = status;

        this.notifyDataSetChanged();
    }

    public void setIsPriview(boolean isPriview) {
        mPriview = isPriview;

        this.notifyDataSetChanged();
    }

    /**
     * Returns the first item whose id equals itemId, scanning in list order. A null itemId or no
     * match returns null.
     */
    public QuestionGridItem getItemValueById(String itemId) {
        if (itemId != null) {
            for (QuestionGridItem item : mItemList) {
                if (itemId.equals(item.id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 设置接口回调
     */
    public void setSelectCallback(QuestionSelectCallback callback) {
        this.mCallback = callback;
    }

    /**
     * 获取当前状态
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * 题目选择回调接口
     */
    public interface QuestionSelectCallback {
        /**
         * questionId receives the group number in paper mode and the item id otherwise. index
         * receives the position, or item.index when previewing or outside paper mode.
         */
        void questionSelected(String questionId, int index);
    }

    /**
     * Holds the bound item's id so the non-paper click handler can look the item up again.
     */
    static class ViewHolder {
        private TextView textView;
        private String itemId;
    }

    public static class QuestionGridItem {
        public String id;
        public String questionId;
        /**
         * Filled from the "corrected" key. It decides coloring in paper mode and the pre-switch
         * background otherwise.
         */
        public boolean correct; // 是否批改类
        public String answer;
        public int index;
        public int seconds;
        public int points;
        public int score;
        public int sectionCode;
        public boolean isCameraPic;

        /**
         * Fields not passed in keep their defaults: questionId and answer stay null, and points,
         * seconds and sectionCode stay 0.
         */
        public QuestionGridItem(String id, int index, boolean isCorrent, int score) {
            super();
            this.id = id;
            this.correct = isCorrent;
            this.index = index;
            this.score = score;
        }

        /**
         * The opt getters return defaults for missing keys instead of throwing, so a sparse object
         * still yields an item.
         */
        public QuestionGridItem(JSONObject json) {
            super();
            this.id = json.optString("id");
            this.questionId = json.optString("questionId");
            this.correct = json.optBoolean("corrected");
            this.answer = json.optString("answer");
            this.index = json.optInt("index");
            this.seconds = json.optInt("seconds");
            this.points = json.optInt("points");
            this.score = json.optInt("score");
            this.sectionCode = json.optInt("sectionCode");
            this.isCameraPic = json.optBoolean("isCameraPic");
        }

    }

    /**
     * Returns this for chaining. Because it does not call notifyDataSetChanged, cells already
     * shown keep their old mode until the next redraw.
     */
    public QuestionGridAdapter setPaperAdapter(boolean isPaper) {
        this.isPaper = isPaper;
        return this;
    }

    /**
     * Chains like setPaperAdapter and also does not trigger a redraw.
     */
    public QuestionGridAdapter setGroup(int group) {
        mGroup = group;
        return this;
    }

    /**
     * Returns the stored list itself, so changes made through it appear after the next redraw.
     */
    public List<QuestionGridItem> getItemList() {
        return mItemList;
    }
}
