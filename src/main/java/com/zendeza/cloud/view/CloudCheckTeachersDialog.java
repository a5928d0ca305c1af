/*
 * Shows a dialog listing pending teacher requests from a Builder-supplied list. The user ticks
 * rows, and the positive or negative text moves each ticked entry into the pass list or the reject
 * list. The Builder holds the list, the listener and the cancel flags; create() builds the dialog,
 * whose constructor inflates the layout only when a Builder is given. Row clicks flip an item's
 * checked flag and redraw through the inner adapter, which reads the Builder's list directly, so
 * removals appear after notifyDataSetChanged. When the list empties, or on any dismiss, the
 * listener receives both accumulated lists.
 */
package com.zendeza.cloud.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.UnCheckTeacher;
import com.zendeza.common.util.Lists;

import java.util.List;

public class CloudCheckTeachersDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Builder mBuilder;

    private CheckTeachersAdapter mAdapter;

    /**
     * Teachers approved across all positive clicks; it only grows during the dialog's life and is
     * handed to the listener on dismiss.
     */
    private List<UnCheckTeacher> mPassList = Lists.newArrayList();

    /**
     * Teachers rejected across all negative clicks, collected the same way as the pass list.
     */
    private List<UnCheckTeacher> mRejectList = Lists.newArrayList();

    /**
     * Row height in dp, multiplied by the screen density in init() to get pixels.
     */
    public static final float LIST_ITEM_HEIGHT_DP = 42;//dp

    /**
     * Rows shown before the list scrolls; a shorter list is sized to fit its rows exactly.
     */
    public static final int MAX_SHOW_ITEM = 3;

    private Context mContext;

    public interface OnButtonClickListener {
        public void onDismiss(List<UnCheckTeacher> passList, List<UnCheckTeacher> rejectList);
    }

    /**
     * With a null builder, init() is skipped and no content view is set, and setBuilder later only
     * stores the builder without calling init().
     */
    public CloudCheckTeachersDialog(Context context, int theme, Builder builder) {
        super(context, theme);
        this.mBuilder = builder;
        mContext = context;
        if (mBuilder != null) {
            init();
        }
    }


    private void init() {
        View mLayout = LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_class_check, null);

        ListView listView = (ListView) mLayout.findViewById(R.id.list_view);
        TextView mTvFailCheck = (TextView) mLayout.findViewById(R.id.negative);
        TextView mTvPassCheck = (TextView) mLayout.findViewById(R.id.positive);

        // Height is (divider height + 42dp in pixels) times the row count, capped at three rows;
        // e.g. density 2 and a 1 px divider give 85 px per row, so two rows make 170 px and ten
        // rows make 255 px.
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        if (mBuilder.mList.size() < MAX_SHOW_ITEM) {
            layoutParams.height = (int) ((listView.getDividerHeight()
                    + LIST_ITEM_HEIGHT_DP * getContext().getResources().getDisplayMetrics().density)
                    * mBuilder.mList.size());
            listView.setLayoutParams(layoutParams);
        } else {
            layoutParams.height = (int) ((listView.getDividerHeight()
                    + LIST_ITEM_HEIGHT_DP * getContext().getResources().getDisplayMetrics().density)
                    * MAX_SHOW_ITEM);
            listView.setLayoutParams(layoutParams);
        }
        mAdapter = new CheckTeachersAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        mTvFailCheck.setOnClickListener(this);
        mTvPassCheck.setOnClickListener(this);
        setContentView(mLayout);
    }


    public void setBuilder(Builder builder) {
        mBuilder = builder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the Builder's list directly, because the adapter reports that same
        // list.
        UnCheckTeacher unCheckTeacher = mBuilder.mList.get(position);
        unCheckTeacher.setChecked(!unCheckTeacher.isChecked());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.negative) {
            if (mBuilder.mList != null) {
                // Removes checked items in place; i-- undoes the step after a removal so the
                // element shifted into slot i is tested too, e.g. with rows 0 and 1 checked,
                // removing row 0 moves the second to index 0, which is then checked.
                for (int i = 0; i < mBuilder.mList.size(); i++) {
                    UnCheckTeacher teacher = mBuilder.mList.get(i);
                    if (teacher.isChecked()) {
                        mBuilder.mList.remove(i);
                        mRejectList.add(teacher);
                        i--;
                    }
                }
                // An emptied list closes the dialog, which reports both lists; otherwise the
                // adapter redraws the rows that remain.
                if(mBuilder.mList.size() == 0){
                    dismiss();
                }else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else if (v.getId() == R.id.positive) {
            if (mBuilder.mList != null) {
                // Same in-place sweep as the negative branch, but checked items go to the pass
                // list.
                for (int i = 0; i < mBuilder.mList.size(); i++) {
                    UnCheckTeacher teacher = mBuilder.mList.get(i);
                    if (teacher.isChecked()) {
                        mBuilder.mList.remove(i);
                        mPassList.add(teacher);
                        i--;
                    }
                }
            }
            if(mBuilder.mList.size() == 0){
                dismiss();
            }else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void dismiss() {
        // Both lists go to the listener on every dismissal, including one reached through
        // cancel(), even when they are empty.
        if (mBuilder.mListener != null) {
            mBuilder.mListener.onDismiss(mPassList, mRejectList);
        }
        super.dismiss();
    }

    /**
     * Every call reads the Builder's current list, so the count and rows follow the removals made
     * in onClick once the adapter is notified.
     */
    public class CheckTeachersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBuilder.mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mBuilder.mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            UnCheckTeacher unCheckTeacher = mBuilder.mList.get(position);
            // A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_class_check_teachers, parent, false);
                viewHolder.mCheckIcon = (CheckedImageView) convertView.findViewById(R.id.civ_check_icon);
                viewHolder.mCheckMsg = (TextView) convertView.findViewById(R.id.tv_check_msg);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mCheckIcon.setChecked(unCheckTeacher.isChecked());
            // The row text is a formatted string built from the teacher's nickname and the class
            // name.
            viewHolder.mCheckMsg.setText(getContext().getString(R.string.teacher_join_class_check_tips,
                    unCheckTeacher.getTeacher().mNickName, unCheckTeacher.getClazz().mName));
            return convertView;
        }
    }

    class ViewHolder {
        CheckedImageView mCheckIcon;
        TextView mCheckMsg;
    }

    /**
     * Holds the settings that create() hands to the dialog; the dialog keeps reading mList from
     * here, so the list given to setList is the one modified in place as rows are passed or
     * rejected.
     */
    public static class Builder {
        private String mStrTitle = "";
        private List<UnCheckTeacher> mList;
        private OnButtonClickListener mListener;
        private Context mContext;
        private boolean mCancelable = true;
        private boolean mCancelOutside = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String strTitle) {
            mStrTitle = strTitle;
            return this;
        }


        public Builder setList(List list) {
            mList = list;
            return this;
        }

        public List<UnCheckTeacher> getList() {
            return mList;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCancelOutside(boolean cancelOutside) {
            mCancelOutside = cancelOutside;
            return this;
        }

        public Builder setOnButtonClickListener(OnButtonClickListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Uses the dialog theme and applies both cancel flags, but does not show the dialog.
         */
        public CloudCheckTeachersDialog create() {

            CloudCheckTeachersDialog checkClassDialog = new CloudCheckTeachersDialog(mContext,
                    R.style.Theme_Dialog, this);

            checkClassDialog.setCancelable(mCancelable);
            checkClassDialog.setCanceledOnTouchOutside(mCancelOutside);

            return checkClassDialog;
        }

        /**
         * Same as create() followed by show(), returning the shown dialog.
         */
        public CloudCheckTeachersDialog show() {
            CloudCheckTeachersDialog checkClassDialog = create();
            checkClassDialog.show();
            return checkClassDialog;
        }
    }
}
