/*
 * Lists homework completion for a message screen in three groups, in this order: submitted
 * (commitList), status 5 (checkList), and not done. The constructor and every notifyDataSetChanged
 * call re-split the caller's doneList into commitList and checkList. Changes to doneList therefore
 * show up only after a notify. usePen chooses which strings and colors each group uses. Tapping a
 * done row reports onViewClick. Tapping remind on a not-done row marks the entity as reminded,
 * reports onActionRemind and redraws the list.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.DoneEntity;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.common.util.Lists;

import java.util.List;

/**
 * 作业进度的adapter
 */
public class MsgHwkCompletionListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Selects one of two sets of status labels and colors for every group.
     */
    private boolean usePen = false;
    /**
     * Unlike the other lists this has no default, so it may be null. getCount treats null as
     * empty.
     */
    private List<DoneEntity> notDoneList;
    private List<DoneEntity> doneList = Lists.newArrayList();
    private List<DoneEntity> checkList = Lists.newArrayList();
    private List<DoneEntity> commitList = Lists.newArrayList();

    private OnItemClickListener mListener;

    public MsgHwkCompletionListAdapter(
            Context context, boolean mode, List notDoneList, List doneList, OnItemClickListener listener) {
        usePen = mode;
        mContext = context;
        this.notDoneList = notDoneList;
        mListener = listener;
        this.doneList = doneList;
        // This has to run after doneList is assigned, because it splits that list.
        init(this.doneList);
    }

    /**
     * Clears both groups before refilling them, so repeated calls never duplicate rows. Every
     * status must be a numeric string, since Integer.valueOf throws on null or non-numeric text.
     */
    private void init(List<DoneEntity> list) {
        checkList.clear();
        commitList.clear();
        if (list != null) {
            for (DoneEntity doneEntity : list) {
                // 状态 5 为已批改
                if (Integer.valueOf(doneEntity.status) == 5) {
                    checkList.add(doneEntity);
                } else {
                    commitList.add(doneEntity);
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-splits before the base notify so that getCount and getView see the new groups during
        // the redraw.
        init(doneList);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int checkListSize = checkList == null ? 0 : checkList.size();
        int commitListSize = commitList == null ? 0 : commitList.size();
        int notCom = (notDoneList == null ? 0 : notDoneList.size());
        return commitListSize + checkListSize + notCom;
    }

    @Override
    public Object getItem(int position) {
        int checkListSize = checkList == null ? 0 : checkList.size();
        int commitListSize = commitList == null ? 0 : commitList.size();

        // With 2 submitted, 1 status-5 and 3 not-done: 0-1 map to commitList, 2 maps to
        // checkList[0], and 3-5 map to notDoneList[0..2]. There is no null fallback past the end.
        if (position < commitListSize) {
            return commitList.get(position);
        } else if (position < commitListSize + checkListSize) {
            return checkList.get(position - commitList.size());
        } else {
            return notDoneList.get(position - checkList.size() - commitList.size());
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_msg_homework_completion, parent, false);
            holder.mStudentName = (TextView) convertView.findViewById(R.id.item_student_name);
            holder.mHomeworkStatus = (TextView) convertView.findViewById(R.id.item_homework_status);
            holder.mHomeworkRemind = (TextView) convertView.findViewById(R.id.item_homework_remind);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Uses the same group order as getItem, with commitList first and then checkList.
        if (position < checkList.size() + commitList.size()) {
            DoneEntity doneEntity;
            //已经做完的
            if (position < commitList.size()) {
                //提交未查看
                doneEntity = commitList.get(position);
                holder.mStudentName.setText(doneEntity.studentName);
                holder.mHomeworkStatus.setText(mContext.getResources().
                        getString(usePen ? R.string.assignment_status_commit : R.string.assignment_status_viewed));
                holder.mStudentName.setTextColor(mContext.getResources().getColor(R.color.color_orange));
                holder.mHomeworkStatus.setTextColor(mContext.getResources().getColor(
                        usePen ? R.color.color_orange : R.color.text_quaternary));
            } else {
                //批改未查看
                doneEntity = checkList.get(position - commitList.size());
                holder.mStudentName.setText(doneEntity.studentName);
                holder.mHomeworkStatus.setText(mContext.getResources().
                        getString(usePen ? R.string.assignment_status_finished : R.string.assignment_status_viewed));
                holder.mStudentName.setTextColor(mContext.getResources().getColor(R.color.text_quaternary));
                holder.mHomeworkStatus.setTextColor(mContext.getResources().getColor(R.color.text_quaternary));
            }
            //点击查看详细作业
            final DoneEntity entity = doneEntity;
            final View finalConvertView = convertView;
            finalConvertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onViewClick(parent, finalConvertView, position, entity);
                    }
                }
            });
            // time stays 0 when lastUpdateTime or its time string is missing. A non-numeric string
            // makes Long.parseLong throw.
            long time = 0;
            if (doneEntity.lastUpdateTime != null
                    && !TextUtils.isEmpty(doneEntity.lastUpdateTime.time)) {
                time = Long.parseLong(doneEntity.lastUpdateTime.time);
            }
            holder.mHomeworkRemind.setTextColor(mContext.getResources().getColor(R.color.text_quaternary));
            holder.mHomeworkRemind.setText(DateUtils.getDateStr(time, DateUtils.FORMATOR_YMD_2));
            // Removes the remind listener that a recycled not-done row may carry.
            holder.mHomeworkRemind.setOnClickListener(null);
        } else {
            //没做
            final DoneEntity doneEntity = notDoneList.get(position - checkList.size() - commitList.size());
            // The index skips both done groups. For example, with 3 done rows, position 4 maps to
            // notDoneList[1].
            holder.mStudentName.setText(doneEntity.studentName);
            holder.mHomeworkStatus.setText(mContext.getResources().
                    getString(usePen ? R.string.assignment_status_unfinish : R.string.assignment_status_unview));
            holder.mStudentName.setTextColor(mContext.getResources().getColor(R.color.text_tertiary_hint));
            holder.mHomeworkStatus.setTextColor(mContext.getResources().getColor(R.color.text_tertiary_hint));

            // Replaces any detail-opening listener left by a recycled done row, so tapping a
            // not-done row does nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            if (doneEntity.reminded) {
                holder.mHomeworkRemind.setTextColor(mContext.getResources().getColor(R.color.text_tertiary_hint));
                holder.mHomeworkRemind.setText(
                        mContext.getResources().getString(usePen ?
                                R.string.assignment_had_press : R.string.assignment_had_remind));
                holder.mHomeworkRemind.setOnClickListener(null);
            } else {
                holder.mHomeworkRemind.setTextColor(mContext.getResources().getColorStateList(R.color.text_color_orange_light2dark));
                holder.mHomeworkRemind.setText(mContext.getResources().
                        getString(usePen ?
                                R.string.assignment_action_press : R.string.assignment_action_remind));
                holder.mHomeworkRemind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // This notifyDataSetChanged is the override above, so doneList is
                            // re-split before the row redraws with the reminded label.
                            doneEntity.reminded = true;
                            mListener.onActionRemind(parent, holder.mHomeworkRemind, position, doneEntity);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        return convertView;
    }

    public List<DoneEntity> getNotDoneList() {
        // Returns the same list the adapter reads, so the caller must notify after changing it.
        return notDoneList;
    }

    private class ViewHolder {
        TextView mStudentName;
        TextView mHomeworkStatus;
        TextView mHomeworkRemind;
    }

    /**
     * onActionRemind gets the remind TextView, while onViewClick gets the whole row view.
     */
    public interface OnItemClickListener {
        void onActionRemind(View container, View view, int position, DoneEntity doneEntity);

        void onViewClick(View container, View view, int position, DoneEntity doneEntity);
    }

}
