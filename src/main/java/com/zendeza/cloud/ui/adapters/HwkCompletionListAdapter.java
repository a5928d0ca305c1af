/*
 * Shows homework progress for one assignment as a single list: students who have not done it come
 * first, then students who have. The rows come from two lists that the caller owns. Not-done rows
 * show a remind action on the time text, except status 4, which shows a static "not done" label.
 * Done rows show the right-answer count and open details when the row is tapped. Rows are recycled
 * through a ViewHolder kept as the view's tag, so each branch clears the click listeners the other
 * branch may have left on a reused row.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.DoneEntity;
import com.zendeza.common.util.Lists;

import java.util.List;

/**
 * 作业进度的adapter
 */
public class HwkCompletionListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * These empty defaults are overwritten by the constructor, so both fields can end up null.
     */
    private List<DoneEntity> notDoneList = Lists.newArrayList();
    private List<DoneEntity> doneList = Lists.newArrayList();
    private OnItemClickListener mListener;

    /**
     * The passed lists are kept by reference, so the caller's lists are the data; either may be
     * null, and counts as empty.
     */
    public HwkCompletionListAdapter(Context context, List notDoneList, List doneList, OnItemClickListener listener) {
        mContext = context;
        this.notDoneList = notDoneList;
        this.doneList = doneList;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return (doneList == null ? 0 : doneList.size()) + (notDoneList == null ? 0 : notDoneList.size());
    }

    @Override
    public Object getItem(int position) {
        // listSize1 counts done rows and listSize2 counts not-done rows, and not-done rows come
        // first. With 3 not-done and 2 done, positions 0-2 map to notDoneList, 3-4 map to
        // doneList[0..1], and 5 or higher returns null.
        int listSize1 = (doneList == null ? 0 : doneList.size());
        int listSize2 = (notDoneList == null ? 0 : notDoneList.size());
        if (position < listSize2) {
            return notDoneList.get(position);
        } else if (position < listSize1 + listSize2) {
            return doneList.get(position - listSize2);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever either list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_teacher_record, parent, false);
            holder.mTvName = (TextView) convertView.findViewById(R.id.item_completion_name);
            holder.mTvTrue = (TextView) convertView.findViewById(R.id.item_completion_true);
            holder.mTvTime = (TextView) convertView.findViewById(R.id.item_completion_usetime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // convertView is reassigned above, so the click listeners below capture this final copy
        // instead.
        final View finalConvertView = convertView;
        final int notDoneSize = notDoneList == null ? 0 : notDoneList.size();

        if (position < notDoneSize) {
            //没做
            final DoneEntity doneEntity = notDoneList.get(position);
            holder.mTvName.setText(doneEntity.studentName);
            // Blanks the right-count text that a recycled done row may still show.
            holder.mTvTrue.setText("");
            // 3 is the fallback when status is null or not a number. Such a row then shows the
            // remind action unless it is already reminded.
            int status = 3;
            try {
                status = Integer.parseInt(doneEntity.status);
            } catch (Exception e) {
                //转码异常忽略
            }

            // Status 4 clears the earlier click listener on mTvTime, as the other branches do.
            if (status == 4) {
                //过期了
                holder.mTvTime.setOnClickListener(null);
                holder.mTvTime.setText(R.string.not_done);
                holder.mTvTime.setTextColor(mContext.getResources().getColor(R.color.text_report_blue));
            } else if (doneEntity.reminded) {
                holder.mTvTime.setTextColor(mContext.getResources().getColor(R.color.text_tertiary_hint));
                holder.mTvTime.setText(mContext.getResources().getString(R.string.assignment_had_press));
                holder.mTvTime.setOnClickListener(null);
            } else {
                holder.mTvTime.setTextColor(mContext.getResources().getColorStateList(R.color.text_color_orange_light2dark));
                holder.mTvTime.setText(mContext.getResources().getString(R.string.assignment_action_press));
                holder.mTvTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //操作回调
                        if (mListener != null) {
                            // reminded is set before the callback, and the list is then redrawn,
                            // so the row switches to the "already pressed" label. None of this
                            // happens when no listener is set.
                            doneEntity.reminded = true;
                            mListener.onActionRemind(parent, holder.mTvTime, position, doneEntity);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
            // Removes the detail-opening listener that a recycled done row may carry.
            finalConvertView.setOnClickListener(null);
        } else if (position < getCount()) {
            //已经做完的
            final DoneEntity doneEntity = doneList.get(position - notDoneSize);
            holder.mTvName.setText(doneEntity.studentName);

            holder.mTvTime.setTextColor(mContext.getResources().getColor(R.color.text_quaternary));
            holder.mTvTime.setText(R.string.have_done);

            holder.mTvTrue.setText(mContext.getResources().getString(
                    R.string.homefragment_item_truecont, doneEntity.rightCount));
            //点击查看详细作业
            finalConvertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onViewClick(parent, finalConvertView, position, doneEntity);
                    }
                }
            });
            // Removes the remind listener that a recycled not-done row may carry.
            holder.mTvTime.setOnClickListener(null);
        }
        return convertView;
    }

    //对外部设置监听
    public HwkCompletionListAdapter setClickListener(OnItemClickListener listener) {
        // Returns this so the call can be chained.
        mListener = listener;
        return this;
    }

    public List<DoneEntity> getNotDoneList() {
        // Returns the same list the adapter reads, so any change to it needs notifyDataSetChanged
        // to appear.
        return notDoneList;
    }

    private class ViewHolder {
        TextView mTvName;
        TextView mTvTrue;
        TextView mTvTime;
    }


    /**
     * onActionRemind gets the tapped time TextView, while onViewClick gets the whole row view.
     * Both also get the list and the entity.
     */
    public interface OnItemClickListener {
        void onActionRemind(View container, View view, int position, DoneEntity doneEntity);

        void onViewClick(View container, View view, int position, DoneEntity doneEntity);
    }

}
