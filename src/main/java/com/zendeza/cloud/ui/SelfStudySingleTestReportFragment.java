/*
 * Loads and shows the report for one self-study assignment, grouped into parts with a grid of
 * question circles each. On every resume it asks for the assignment report of the host activity's
 * user and keeps that response's question entries. It then uses the returned exam id and subject
 * code to ask for the paper detail. In that detail, each group title becomes a part that claims
 * the matching entries by id. The parts list is shared state read directly by the inner
 * ListViewAdapter, which is recreated after each rebuild. The host activity must implement
 * Callback, checked in onAttach, and it handles the two navigation buttons.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PaperCorrectPart;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.QuestionGridAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.widgets.NoScrollGridView;
import com.zendeza.common.util.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfStudySingleTestReportFragment extends CloudFragment implements View.OnClickListener, QuestionGridAdapter.QuestionSelectCallback, HeadView.HeadLeftViewClickListener {
    public static final String TAG = "SelfStudySingleTestReportFragment";

    /**
     * The host supplies the user id for both requests and switches screens; this fragment passes
     * itself so the host knows which fragment asked.
     */
    public interface Callback {
        void showSelfStudySelectExerciseFragment(SelfStudySingleTestReportFragment fragment);

        void showSelfStudyTestReportFragment(SelfStudySingleTestReportFragment fragment);
        long getUserID();
    }

    public static SelfStudySingleTestReportFragment newInstance() {
        SelfStudySingleTestReportFragment fragment = new SelfStudySingleTestReportFragment();
        return fragment;
    }

    //hardcode
    String userID = "27833";
    /**
     * mAssignmentId is sent unchanged with every assignment request, while mSubjectCode and
     * mExamId are overwritten by each successful assignment response before the paper detail
     * request reads them.
     */
    String mAssignmentId = "52756";
    String mSubjectCode = "30";
    String mExamId = "48fe2246-b7a3-424c-a9e4-43c1ba2812c4";

    private Callback mCallback;

    private HeadView mHeadView;
    private ContentView mContentView;
    private TextView mAnalysisView;
    private TextView mContinueTestView;
    private ListView mListView;
    /**
     * One entry per non-empty group title that ends up with at least one question, in title order;
     * cleared and refilled on each valid detail response.
     */
    private List<PaperCorrectPart> mPaperParts = Lists.newArrayList();
    /**
     * Entries from the assignment report; the detail parse removes each one as it is matched and
     * clears the rest, so it holds data only between the two responses.
     */
    private List<QuestionGridAdapter.QuestionGridItem> mItemList;
    private List<PaperCorrectionFragment.CorrectionInfo> mList;
    private ListViewAdapter mAdapter;

    /**
     * Kept so a new request of either kind cancels the previous one still in flight.
     */
    private Request mRequestPaperDetail, mAssignmentRequest;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Fails at attach time instead of at the first callback use.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the SelfStudySingleTestReportFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selfstudy_singletest_report, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        mAnalysisView = findView(R.id.tv_analysis);
        mContinueTestView = findView(R.id.tv_continuetest);
        mAnalysisView.setOnClickListener(this);
        mContinueTestView.setOnClickListener(this);
        mListView = findView(R.id.list_view);
        // Inflated with the list as parent only for layout params and added before any adapter is
        // set, which older Android versions require for header views.
        View header = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_selfstudy_report_header, mListView, false);
        mListView.addHeaderView(header);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Reloads on every resume, so returning from another screen refreshes the report.
        loadData();
    }

    private void loadData() {
        requestAssignment();
    }

    private void requestAssignment() {
        if (mAssignmentRequest != null) {
            mAssignmentRequest.cancel();
        }
        // The userID field is replaced by the host's id on each request.
        userID = String.valueOf(mCallback.getUserID());
        Requests.add(mAssignmentRequest = Requests.getInstance().getSingleAssignmentReport(userID, mAssignmentId, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing the reference leaves the next requestAssignment nothing to cancel.
                mAssignmentRequest = null;
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                // Only codes 1 and 2 count as success; any other code shows the server message
                // when there is one and then takes the error path with a null error.
                if (code != 1 && code != 2) {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                    return;
                }
                // Code 2 still proceeds, but its message is shown first.
                if (code == 2) {
                    String msg = response.optString("msg");
                    CloudToast.create(getActivityContext(), msg, 3500).show();
                }
                // optString yields an empty string when a key is absent, and that value is then
                // sent with the paper detail request.
                mExamId = response.optString("examId");
                mSubjectCode = response.optString("subjectCode");
                JSONArray quesArr = response.optJSONArray("questions");
                if (quesArr == null) {
                    onErrorResponse(null);
                    return;
                } else {
                    if (mItemList != null) {
                        mItemList.clear();
                    } else {
                        mItemList = Lists.newArrayList();
                    }
                    for (int i = 0; i < quesArr.length(); i++) {
                        try {
                            JSONObject ques = quesArr.getJSONObject(i);
                            // Entries with index -1 are dropped; an entry that fails to parse is
                            // logged and skipped, so one bad element does not abort the loop.
                            if (ques.optInt("index") != -1) {
                                mItemList.add(new QuestionGridAdapter.QuestionGridItem(ques));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // With no usable questions the error view is shown and no paper detail request is
                // made.
                if (mItemList.size() == 0) {
                    mContentView.showErrorView();
                } else {
                    //获取试卷详情
                    requestPaperDetail();
                }
            }
        }));
    }


    private void requestPaperDetail() {
        if (mRequestPaperDetail != null) {
            mRequestPaperDetail.cancel();
        }
        // The paper detail uses the user id from the host activity, as the assignment request does.
        String uid = String.valueOf(mCallback.getUserID());
        Requests.add(mRequestPaperDetail = Requests.getInstance().getPapersDetail(uid, mSubjectCode, mExamId, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure, including malformed responses passed in with a null error,
                // switches to the error view before the shared network-error handling runs.
                mContentView.showErrorView();
                mRequestPaperDetail.cancel();
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code != 1 && code != 2) {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                    return;
                }
                if (code == 2) {
                    String msg = response.optString("msg");
                    CloudToast.create(getActivityContext(), msg, 3500).show();
                }
                // The detail object, its questionTable and its groupTitleList are all required; a
                // missing one takes the error path before mPaperParts is touched, so the list
                // keeps its previous contents.
                JSONObject detail = response.optJSONObject("detail");
                if (detail == null) {
                    onErrorResponse(null);
                    return;
                }
                JSONObject questionTable = detail.optJSONObject("questionTable");
                if (questionTable == null) {
                    onErrorResponse(null);
                    return;
                }
                JSONArray titleArray = detail.optJSONArray("groupTitleList");
                if (titleArray == null) {
                    onErrorResponse(null);
                    return;
                }
                if (mPaperParts != null) {
                    mPaperParts.clear();
                } else {
                    mPaperParts = Lists.newArrayList();
                }
                // Empty titles are skipped. A repeated title yields a second part whose ids were
                // already removed from mItemList by the first, so that part stays empty and is
                // dropped below.
                for (int i = 0; i < titleArray.length(); i++) {
                    String title = titleArray.optString(i);
                    if (!TextUtils.isEmpty(title)) {
                        PaperCorrectPart part = new PaperCorrectPart();
                        part.setTitle(title);
                        mPaperParts.add(part);
                    }
                }
                for (int i = 0; i < mPaperParts.size(); i++) {
                    PaperCorrectPart part = mPaperParts.get(i);
                    JSONArray questions = questionTable.optJSONArray(part.getTitle());
                    List<QuestionGridAdapter.QuestionGridItem> reports = Lists.newArrayList();
                    int unCorrectCount = 0;
                    int firstUnCorrectIndex = -1;
                    // a title without questions leaves the part empty, and it is removed below
                    for (int j = 0; questions != null && j < questions.length(); j++) {
                        JSONObject ques = questions.optJSONObject(j);
                        if (ques == null) {
                            continue;
                        }
                        String id = ques.optString("id");
                        // Linear search by id. Removing the match and breaking means each entry
                        // joins at most one part.
                        for (int k = 0; k < mItemList.size(); k++) {
                            QuestionGridAdapter.QuestionGridItem item = mItemList.get(k);
                            if (item == null) {
                                continue;
                            }
                            if (id.equals(item.questionId)) {
                                // The part type ends as the largest sectionCode among its items:
                                // the first match sets it and later ones only raise it, so codes
                                // 2, 4, 3 give 2, then 4, then still 4.
                                if (reports.size() == 0 || part.getType() < item.sectionCode) {
                                    part.setType(item.sectionCode);
                                }
                                // When correction info is present, an entry with the same qid
                                // overwrites score and correct; if several match, the last one
                                // wins.
                                if (mList != null) {
                                    for (int m = 0; m < mList.size(); m++) {
                                        PaperCorrectionFragment.CorrectionInfo correctionInfo = mList.get(m);
                                        if (correctionInfo.qid.equals(item.questionId)) {
                                            item.score = correctionInfo.score;
                                            item.correct = correctionInfo.isCorrected;
                                        }
                                    }
                                }
                                reports.add(item);
                                mItemList.remove(k);
                                break;
                            }
                        }
                    }
                    // Removing an empty part shifts the next part into slot i, so i is stepped
                    // back to visit it; with parts A, B, C and B empty, i goes 1 to 0 and then
                    // back to 1, which is now C.
                    if (reports.size() == 0) {
                        mPaperParts.remove(i);
                        i--;
                    } else {
                        // Sorting by index ascending makes firstUnCorrectIndex a position in the
                        // displayed order.
                        Collections.sort(reports, new Comparator<QuestionGridAdapter.QuestionGridItem>() {
                            @Override
                            public int compare(QuestionGridAdapter.QuestionGridItem lhs, QuestionGridAdapter.QuestionGridItem rhs) {
                                return lhs.index < rhs.index ? -1 : lhs.index > rhs.index ? 1 : 0;
                            }
                        });
                        for (int j = 0; j < reports.size(); j++) {
                            QuestionGridAdapter.QuestionGridItem item = reports.get(j);
                            // Items with sectionCode 1 or 3 never count. For sorted items
                            // (correct, section) = (true,2), (false,1), (false,2), (false,4), the
                            // count is 2 and the first index is 2.
                            if (!item.correct && item.sectionCode != 1 && item.sectionCode != 3) {
                                unCorrectCount++;
                                if (firstUnCorrectIndex < 0) {
                                    firstUnCorrectIndex = j;
                                }
                            }
                        }
                        part.setUnCorrectedCount(unCorrectCount);
                        part.setFirstUnCorrectIndex(firstUnCorrectIndex);
                        // Each part owns its grid adapter, so getView reuses it instead of
                        // building one per row.
                        part.setAdapter(new QuestionGridAdapter(reports, 1, true).setPaperAdapter(true));
                    }
                }
                // Entries that matched no part are discarded here.
                mItemList.clear();
                mContentView.showContentView();
                // A new adapter is set each time, so the list rebinds to the rebuilt mPaperParts.
                mAdapter = new ListViewAdapter();
                mListView.setAdapter(mAdapter);
            }
        }));
    }


    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        // Both buttons only hand control to the host; this fragment does no navigation itself.
        if (v == mAnalysisView) {
            mCallback.showSelfStudyTestReportFragment(this);
        } else if (v == mContinueTestView) {
            mCallback.showSelfStudySelectExerciseFragment(this);
        }
    }


    /**
     * Question taps from the grids arrive here and are ignored.
     */
    @Override
    public void questionSelected(String qid, int index) {

    }

    @Override
    public void onLeftViewClick(final TextView v) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back is always consumed and handed to the activity's back handling; the head view's left
        // button goes through the same path.
        super.onActivityBackPressed();
        return true;
    }


    /**
     * Caches each row's views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView correctionStatusView;
        TextView titleView;
        NoScrollGridView circleContainer;
    }

    class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads mPaperParts live, so the count matches the list at the moment the list asks.
            return mPaperParts.size();
        }

        @Override
        public Object getItem(final int position) {
            return mPaperParts.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            PaperCorrectPart part = mPaperParts.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivityContext()).inflate(R.layout.item_paper_correction_style, parent, false);
                holder.correctionStatusView = (ImageView) convertView.findViewById(R.id.correction_status);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.circleContainer = (NoScrollGridView) convertView.findViewById(R.id.circle_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            QuestionGridAdapter adapter = part.getAdapter();
            // The part's adapter is rebound on each call with this fragment as callback and the
            // row position as its group.
            adapter.setSelectCallback(SelfStudySingleTestReportFragment.this);
            adapter.setGroup(position);
            // Statuses 3 and 5 show the correction icon and widen the right margin to 84dp to make
            // room for it; any other status hides the icon and uses 8dp margins. Both branches set
            // the margins because a recycled row may carry the other layout.
            if (adapter.getStatus() != 3 && adapter.getStatus() != 5) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
                layoutParams.setMargins(Utils.dip2px(getActivityContext(), 8), 0, Utils.dip2px(getActivityContext(), 8), 0);
                holder.titleView.setLayoutParams(layoutParams);
                holder.correctionStatusView.setVisibility(View.GONE);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
                layoutParams.setMargins(Utils.dip2px(getActivityContext(), 8), 0, Utils.dip2px(getActivityContext(), 84), 0);
                holder.titleView.setLayoutParams(layoutParams);
                holder.correctionStatusView.setVisibility(View.VISIBLE);
                // The icon drawable depends only on whether the part reports all of its questions
                // corrected.
                if (part.isAllCorrected()) {
                    holder.correctionStatusView.setBackgroundResource(R.drawable.ic_corrected);
                } else {
                    holder.correctionStatusView.setBackgroundResource(R.drawable.ic_un_correction);
                }
            }
            holder.titleView.setText(part.getTitle());
            holder.circleContainer.setAdapter(adapter);
            return convertView;
        }
    }
}
