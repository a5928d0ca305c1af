/*
 * Fills a list row for each student's paper report, choosing the score texts, colours, trailing
 * icon and tap action from the entry's status code. getView reads the entry, takes one of four
 * branches (3, 5, 4, or anything else), then applies the drawable that branch picked to the
 * total-score view. Taps are forwarded to the IClickListener set through setClickListener. The
 * remind branch also sets the entry's reminded flag and redraws the list, so the row switches to
 * its already-reminded look.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.StudentsPaperReportEntity;

import java.util.List;

public class PaperCorrectionPreviewAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Holds the caller's list by reference, not a copy; getDateList returns the same object, so
     * changes made through it show on the next notifyDataSetChanged. A null list shows as zero
     * rows.
     */
    private List<StudentsPaperReportEntity.Done> mList;
    private IClickListener mListener;

    public PaperCorrectionPreviewAdapter(Context context, List<StudentsPaperReportEntity.Done> list) {
        mContext = context;
        mList = list;
    }

    /**
     * Callbacks for taps on the total-score cell: onActionClick for rows with status 3 or 5, and
     * onActionRemind for rows that can still be reminded, which also receives the list view, the
     * tapped view and the entry.
     */
    public interface IClickListener {
        void onActionClick(int position);

        void onActionRemind(View parent, View v, int position, StudentsPaperReportEntity.Done doneItem);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public PaperCorrectionPreviewAdapter setClickListener(IClickListener listener) {
        mListener = listener;
        return this;
    }

    public List<StudentsPaperReportEntity.Done> getDateList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // Only new rows are inflated and get their four TextViews cached; recycled rows reuse the
        // holder stored in the tag, which is why each branch below must reset the text, listener
        // and drawable it relies on.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_paper_correction_preview, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.objectiveView = (TextView) convertView.findViewById(R.id.objective);
            holder.subjectiveView = (TextView) convertView.findViewById(R.id.subjective);
            holder.totalScoreView = (TextView) convertView.findViewById(R.id.total_score);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final StudentsPaperReportEntity.Done mDone = mList.get(position);
        holder.nameView.setText(mDone.studentName);
        Drawable drawableRight = null;
        // Status 3: shows the objective score, marks the subjective cell as not yet corrected in
        // orange, leaves the total as a dash, and both the icon and the tap action lead to
        // correcting the paper.
        if (mDone.status == 3) {
            drawableRight = mContext.getResources().getDrawable(R.drawable.bg_student_paper);
            holder.subjectiveView.setTextColor(mContext.getResources().getColor(R.color.color_orange));
            holder.subjectiveView.setText(mContext.getString(R.string.homefragment_schedule_uncorrected));
            holder.totalScoreView.setTextColor(mContext.getResources().getColor(R.color.text_tertiary_hint));
            holder.totalScoreView.setText("—");
            holder.objectiveView.setText("" + mDone.objectiveScore);
            holder.totalScoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onActionClick(position);
                }
            });
        } else if (mDone.status == 5) {//已反馈,可再次批改
            drawableRight = mContext.getResources().getDrawable(R.drawable.bg_student_paper);
            holder.objectiveView.setText("" + mDone.objectiveScore);
            holder.totalScoreView.setTextColor(mContext.getResources().getColor(R.color.text_quaternary));
            // The total is the sum of the two scores; for example, objective 40 and subjective 35
            // show 75.
            holder.totalScoreView.setText("" + (mDone.objectiveScore + mDone.subjectiveScore));
            holder.subjectiveView.setText("" + mDone.subjectiveScore);
            holder.totalScoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onActionClick(position);
                }
            });
        } else if (mDone.status == 4) {
            holder.subjectiveView.setText("—");
            holder.objectiveView.setText("—");
            holder.totalScoreView.setTextColor(mContext.getResources().getColor(R.color.text_tertiary_hint));
            holder.totalScoreView.setText(mContext.getResources().getString(R.string.not_done));
            holder.totalScoreView.setOnClickListener(null);
        } else {
            holder.subjectiveView.setText("—");
            holder.objectiveView.setText("—");
            if (mDone.reminded) {
                holder.totalScoreView.setTextColor(mContext.getResources().getColor(R.color.text_tertiary_hint));
                holder.totalScoreView.setText(mContext.getResources().getString(R.string.assignment_had_press));
                holder.totalScoreView.setOnClickListener(null);
            } else {
                // Uses a colour state list, so the label colour follows the view's pressed state.
                holder.totalScoreView.setTextColor(mContext.getResources().getColorStateList(R.color.text_color_orange_light2dark));
                holder.totalScoreView.setText(mContext.getResources().getString(R.string.assignment_action_press));
                final ViewHolder remindHolder = holder;
                holder.totalScoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // The flag is set before the callback and the redraw, so the rebound
                            // row takes the reminded branch and drops its listener, which blocks a
                            // second reminder for the same entry.
                            mDone.reminded = true;
                            mListener.onActionRemind(parent, remindHolder.totalScoreView, position, mDone);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        // setCompoundDrawables draws with the bounds already on the drawable, so they are set to
        // its minimum size here; passing null removes any icon left on a recycled row.
        if (drawableRight != null) {
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
        }
        holder.totalScoreView.setCompoundDrawables(null, null, drawableRight, null);
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        TextView nameView;
        TextView objectiveView;
        TextView subjectiveView;
        TextView totalScoreView;
    }
}
