/*
 * Lists the sections of a homework paper. Each row shows whether the section is objective or
 * subjective, its title, a done-status text and a cost-time text. The status text picks one shared
 * background and text colour for both the status and time views by matching its start against two
 * string resources. The list is kept by reference and must not be null.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.PaperHomeworkPreviewFragment;

import java.util.List;

public class PaperHomeworkSectionAdapter extends BaseAdapter {

    private Context mContext;
    private List<PaperHomeworkPreviewFragment.SectionInfo> mList;

    public PaperHomeworkSectionAdapter(Context context, List<PaperHomeworkPreviewFragment.SectionInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        PaperHomeworkPreviewFragment.SectionInfo sectionSinfo;
        if (position > 0) {
            sectionSinfo = mList.get(position - 1);
        }
        final PaperHomeworkPreviewFragment.SectionInfo mSectionInfo = mList.get(position);
        // Views are looked up only when a row is first inflated; recycled rows use the holder from
        // the tag, and every field below is reset each time.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_paper_preview, parent, false);
            holder.mTitleClass = convertView.findViewById(R.id.title_class);
            holder.mTitleView = (TextView) convertView.findViewById(R.id.title_name);
            holder.mSectionTitleView = (TextView) convertView.findViewById(R.id.section_title);
            holder.doneStatusView = (TextView) convertView.findViewById(R.id.done_status);
            holder.costTimeView = (TextView) convertView.findViewById(R.id.cost_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The class heading view is always hidden in this list.
        holder.mTitleClass.setVisibility(View.GONE);
        // Type 1 or 3 gets the objective label; any other type gets the subjective label.
        holder.mTitleView.setText((mSectionInfo.type == 1 || mSectionInfo.type == 3) ? mContext
                .getString(R.string.paper_homework_objective)
                : mContext.getString(R.string.paper_homework_subjective));

        holder.mSectionTitleView.setText(mSectionInfo.title);

        // Must not be null, since startsWith is called on it.
        String doneStatus = mSectionInfo.doneStatus;
        int bgResId, textColor;
        // The prefix checks run in order: not-started gives a grey border with hint-coloured text,
        // all-done gives a filled orange background with primary text, and any other text gets an
        // orange outline.
        if (doneStatus.startsWith(mContext.getString(R.string.paper_homework_not_start))) {
            bgResId = R.drawable.bg_btn_round_border_gray_small;
            textColor = R.color.text_tertiary_hint;
        } else if (doneStatus.startsWith(mContext.getString(R.string.paper_homework_all_done))) {
            bgResId = R.drawable.bg_btn_round_orange_small;
            textColor = R.color.text_primary;
        } else {
            bgResId = R.drawable.bg_btn_stroke_border_orange_small;
            textColor = R.color.background_quaternary;
        }

        // Both pills get the same style, so the status and time views always look alike.
        holder.doneStatusView.setBackgroundResource(bgResId);
        holder.costTimeView.setBackgroundResource(bgResId);
        holder.doneStatusView.setTextColor(mContext.getResources().getColor(textColor));
        holder.costTimeView.setTextColor(mContext.getResources().getColor(textColor));
        holder.doneStatusView.setText(doneStatus);
        holder.costTimeView.setText(mSectionInfo.costTime);

        return convertView;
    }

    /**
     * Caches the row's child views; mTitleClass is kept as a plain View because only its
     * visibility is changed.
     */
    class ViewHolder {

    private View mTitleClass;
    private TextView mTitleView;
    private TextView mSectionTitleView;
    private TextView doneStatusView;
    private TextView costTimeView;

    }
}
