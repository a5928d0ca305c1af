/*
 * Two-level report list. Question reports are grouped by assignTime into groups shown as dated
 * timeline headers. Each child row renders one question's HTML in a web view, together with how
 * many students got it wrong. The grouping is derived, not stored: init builds mList from
 * mOriginList, and the overridden notifyDataSetChanged clears and rebuilds it before the view
 * refresh, so edits to the caller's list appear only after that call. A tap on a child passes the
 * question, exercise and exercise type ids to the listener.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.ClassQuesReport;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.common.util.Lists;

import java.util.List;

public class ClassAssignmentReportAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private OnShowChildViewListener mListener;
    private List<ClassQuesReport.QuestionDetailReport> mOriginList;
    /**
     * Groups of reports sharing one assignTime, in order of first appearance. Every inner list
     * holds at least one report, which getGroupView reads as the group's header.
     */
    private List<List<ClassQuesReport.QuestionDetailReport>> mList = Lists.newArrayList();

    /**
     * The list is kept by reference and grouped at once. A null list gives no groups.
     */
    public ClassAssignmentReportAdapter(Context context, List list, OnShowChildViewListener listener) {
        mContext = context;
        mOriginList = list;
        mListener = listener;
        init(mOriginList);
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing first keeps init from appending a second copy of every report to the existing
        // groups.
        mList.clear();
        init(mOriginList);
        super.notifyDataSetChanged();
    }

    private void init(List<ClassQuesReport.QuestionDetailReport> list) {
        if (list != null) {
            for (ClassQuesReport.QuestionDetailReport qdr : list) {
                boolean needNewList = true;
                // Each report is compared with the first report of every existing group. Input
                // times [t1, t2, t1] give the groups [[r0, r2], [r1]].
                for (int i = mList.size() - 1; i >= 0; i--) {
                    if (mList.get(i).get(0).assignTime == qdr.assignTime) {
                        needNewList = false;
                        mList.get(i).add(qdr);
                    }
                }
                if (needNewList) {
                    List<ClassQuesReport.QuestionDetailReport> list1 = Lists.newArrayList();
                    list1.add(qdr);
                    mList.add(list1);
                }
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child id is 0 and hasStableIds returns false, so the list view does not rely on
        // these ids.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder = null;
        final ClassQuesReport.QuestionDetailReport qdr = mList.get(groupPosition).get(0);
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_class_assignment_report_group, parent, false);
            groupViewHolder.mLineUp = convertView.findViewById(R.id.v_time_line_up);
            groupViewHolder.mLineDown = convertView.findViewById(R.id.v_time_line_down);
            groupViewHolder.mTimeAxis = (TextView) convertView.findViewById(R.id.tv_time_axis);
            groupViewHolder.mCheckedImageView = (CheckedImageView) convertView.findViewById(R.id.civ_fold);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        // The top group hides the line above its marker so the timeline starts at the first date;
        // recycled views need the VISIBLE branch to restore it.
        if (groupPosition == 0) {
            groupViewHolder.mLineUp.setVisibility(View.INVISIBLE);
        } else {
            groupViewHolder.mLineUp.setVisibility(View.VISIBLE);
        }

        groupViewHolder.mTimeAxis.setText(DateUtils.getDateStr(qdr.assignTime, DateUtils.FORMATOR_YMD_4));
        // The fold indicator reflects the isChecked flag of the group's first report, not the
        // isExpanded argument.
        groupViewHolder.mCheckedImageView.setChecked(qdr.isChecked);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder = null;
        final ClassQuesReport.QuestionDetailReport qdr = mList.get(groupPosition).get(childPosition);
        if (convertView == null) {
            childViewHolder = new ChildViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_class_assignment_report_child, parent, false);
            childViewHolder.itemClickRelative = (LinearLayout) convertView.findViewById(R.id.item_click_linear_layout);
            childViewHolder.mCWebView = (CloudWebView) convertView.findViewById(R.id.cwv_content);
            // Set only when the row is created. Touch is turned off on the web view so taps reach
            // the surrounding layout's click listener.
            childViewHolder.mCWebView.setOnTouchEnable(false);
            childViewHolder.mCWebView.setWebViewClient(new CloudWebView.CloudWebViewClient());
            childViewHolder.mErrorCount = (TextView) convertView.findViewById(R.id.tv_error_count);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
            // A recycled row may still carry a pending Request in the web view's tag. Cancelling
            // it stops a request started for the child previously shown in this view.
            Object tag = childViewHolder.mCWebView.getTag();
            if (tag instanceof Request) {
                Request request = (Request) tag;
                request.cancel();
            }
        }

        // The wrong count is completed minus correct: 30 completed and 24 correct show 6 of 30.
        childViewHolder.mErrorCount.setText(mContext.getString(R.string.class_assignment_report_student_error_count, qdr.completeStuCount - qdr.correctStuCount, qdr.completeStuCount));
        // Blanking first means a recycled row whose report has no content shows an empty page
        // rather than the previous question.
        childViewHolder.mCWebView.loadUrl("about:blank");
        if (qdr.content != null) {
            childViewHolder.mCWebView.loadDataWithBaseURL(null, generateHtml(qdr.content), "text/html", "UTF-8", null);
        }
        childViewHolder.itemClickRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickWebView(qdr.questionId, qdr.exerciseId, qdr.exerciseType);
                }
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Expands the self-closing custom tags into open/close pairs, because HTML parsing ignores the
     * slash on unknown tags and would otherwise nest the following text inside them. It then fills
     * the assets template: every ##domain## gets the server address, and ##html-content## gets the
     * block through a literal replace, so $ or backslashes in the question HTML are not read as
     * group references.
     */
    private String generateHtml(String block) {
        String html = Utils.readFileFromAssets(mContext, "ques_preview.html");
        block = block.replaceAll("<brack/>", "<brack></brack>").replaceAll("<fill/>",
                "<fill></fill>").replaceAll("<longFill/>", "<longFill></longFill>")
                .replaceAll("<cloze/>", "<cloze></cloze>").replaceAll("<tab/>",
                        "<tab></tab>").replaceAll("<blank/>", "<blank></blank>");
        html = html.replaceAll("##domain##", Requests.getInstance().getServer(false))
                .replace("##html-content##", block);
        return html;
    }

    class GroupViewHolder {
        View mLineUp;
        View mLineDown;
        TextView mTimeAxis;
        CheckedImageView mCheckedImageView;
    }

    class ChildViewHolder {
        TextView mErrorCount;
        CloudWebView mCWebView;
        LinearLayout itemClickRelative;
    }

    public interface OnShowChildViewListener {
        void onClickWebView(String questionId, String exerciseId, String exerciseType);

        void onShow(int groupPosition, int childPosition, CloudWebView webView, String questionId, String exerciseId, String exerciseType);
    }
}
