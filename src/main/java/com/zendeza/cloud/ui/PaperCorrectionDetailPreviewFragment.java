/*
 * Loads a paper's structure for the current user and exercise, then shows it as a list of
 * sections, each holding a grid of question circles. Each time the fragment resumes,
 * requestPaperStructure runs. Its response fills the header with the title and dates, turns the
 * "questions" array into a pool of items, and hands each item to the first section that lists its
 * id. mPaperParts and mAllQuestionList are built in step, so the same index refers to a section
 * and its questions, and ListViewAdapter reads both. Selecting a question sends the flattened
 * question indexes to the host activity, which must implement Callback.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class PaperCorrectionDetailPreviewFragment extends CloudFragment
        implements HeadView.HeadLeftViewClickListener, View.OnClickListener,
        QuestionGridAdapter.QuestionSelectCallback {

    public static final String TAG = "PaperCorrectionPreviewFragment";

    public static PaperCorrectionDetailPreviewFragment newInstance() {
        return new PaperCorrectionDetailPreviewFragment();
    }

    /**
     * Implemented by the host activity, which supplies the ids this fragment requests with and
     * opens the single-question screen when a question is picked.
     */
    public interface Callback {
        String getExerciseId();

        String getCurrentUserId();

        boolean getIsPreview();

        void showSingleUserQuestionFragment(PaperCorrectionDetailPreviewFragment fragment, int questionIndex, String exerciseId, String jsonIndex, String from);
    }

    /**
     * Title margins in dp, converted with Utils.dip2px. The right value leaves room for the
     * correction status icon.
     */
    public static final int GRIDVIEW_TITLE_MARGIN_LEFT_DP = 8;
    public static final int GRIDVIEW_TITLE_MARGIN_RIGHT_DP = 84;
    private Callback mCallback;
    private HeadView mHeadView;
    private ListView mListView;
    private View mBottomMenu;
    private ListViewAdapter mAdapter;
    private TextView doneTimeView, paperTitleView;
    private ContentView mContentView;
    /**
     * Sections in display order. Each entry owns the QuestionGridAdapter for its row.
     */
    private List<PaperCorrectPart> mPaperParts = Lists.newArrayList();
    /**
     * Working pool of parsed questions. Matched items are removed from it during grouping, and it
     * is cleared once grouping ends.
     */
    private List<QuestionGridAdapter.QuestionGridItem> mItemList;
    /**
     * One sorted question list per section, kept index-aligned with mPaperParts because only
     * sections that keep at least one question are added.
     */
    private List<List<QuestionGridAdapter.QuestionGridItem>> mAllQuestionList = Lists.newArrayList();
    /**
     * In-flight structure request, held so that a newer request can cancel it.
     */
    private Request mRequestPaperStructure;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, so every later mCallback call can assume a non-null host.
        if (!(activity instanceof Callback))
            throw new IllegalArgumentException("The container "
                    + "activity should implement the "
                    + "PaperCorrectionPreviewFragment#Callback.");

        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_paper_correction_style, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        mListView = findView(R.id.list_view);
        mBottomMenu = findView(R.id.bottom_menu);
        // The list is passed as parent only to resolve layout params; addHeaderView then places
        // the header above the section rows.
        View headerView = LayoutInflater.from(getActivityContext()).inflate(
                R.layout.view_paper_correction_style_header, mListView, false);
        doneTimeView = ((TextView) headerView.findViewById(R.id.done_time));
        paperTitleView = ((TextView) headerView.findViewById(R.id.paper_title));
        mListView.addHeaderView(headerView);
        mBottomMenu.setVisibility(View.GONE);
        doneTimeView.setVisibility(View.GONE);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Requests again on every resume, so the screen reloads whenever the user returns to it.
        requestPaperStructure();
    }

    private void requestPaperStructure() {
        // Cancels any earlier request, so a late reply from it cannot overwrite the newer result.
        if (mRequestPaperStructure != null) {
            mRequestPaperStructure.cancel();
        }
        mContentView.showLoadingView();
        Requests.add(mRequestPaperStructure = Requests.getInstance().getPaperStructure(
                mCallback.getCurrentUserId(), mCallback.getExerciseId(),
                new Response.ResponseListener<JSONObject>() {
                    // Also called with null below when a reply is malformed. Either way it drops
                    // the request reference, shows the error view and makes a tap on it retry the
                    // whole request.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequestPaperStructure = null;
                        mContentView.showErrorView();
                        mContentView.setContentListener(new ContentView.ContentListener() {
                            @Override
                            public void onErrorClick(View view) {
                                requestPaperStructure();
                            }
                        });
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        int code = jsonObject.optInt("code");
                        // Codes 1 and 2 both go on to render the paper; code 2 also shows the
                        // server message first. Any other code takes the else branch.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = jsonObject.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            long dueData = jsonObject.optLong("dueDate");
                            long startDate = jsonObject.optLong("startDate");
                            // When the start and due dates share a year, the due date is printed
                            // without a year, so only the start date carries it.
                            boolean isSameYear = Utils.isSameYearDate(startDate, dueData);
                            // A preview shows the start to due range; otherwise only the deadline
                            // is shown.
                            if (mCallback.getIsPreview()) {
                                if (isSameYear) {
                                    doneTimeView.setText(getString(R.string.homefragment_teacher_status_set_homeworktime,
                                            Utils.transferLongToDateDue(startDate),
                                            Utils.transferLongToDateDueNoYear(dueData)));
                                } else {
                                    doneTimeView.setText(getString(R.string.homefragment_teacher_status_set_homeworktime,
                                            Utils.transferLongToDateDue(startDate),
                                            Utils.transferLongToDateDue(dueData)));
                                }
                            } else {
                                doneTimeView.setText(getString(R.string.paper_correction_deadline,
                                        Utils.transferLongToDateDueNoYear(dueData)));
                            }
                            paperTitleView.setText(jsonObject.optString("name"));

                            JSONArray array = jsonObject.optJSONArray("questions");
                            if (array == null) {
                                onErrorResponse(null);
                                return;
                            }

                            // The list is reused across reloads, so it is cleared instead of being
                            // appended to.
                            if (mItemList != null) {
                                mItemList.clear();
                            } else {
                                mItemList = Lists.newArrayList();
                            }

                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    JSONObject questionObject = array.getJSONObject(i);
                                    // Entries whose index is -1 never enter the pool, so they
                                    // cannot match any section.
                                    if (questionObject.optInt("index") == -1)
                                        continue;
                                    QuestionGridAdapter.QuestionGridItem questionGridItem =
                                            new QuestionGridAdapter.QuestionGridItem(questionObject);
                                    mItemList.add(questionGridItem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (mItemList.size() == 0) {
                                mContentView.showErrorView();
                                return;
                            } else {
                                // The statistics array sits under the key "10000" and may be
                                // missing. Only its first element is used.
                                JSONArray statsArray = jsonObject.optJSONArray(String.valueOf(10000));
                                JSONObject statisticObject = statsArray == null ? null : statsArray.optJSONObject(0);
                                if (statisticObject == null) {
                                    onErrorResponse(null);
                                    return;
                                }

                                JSONObject questionTableObject = statisticObject.optJSONObject("questionTable");
                                if (questionTableObject == null) {
                                    onErrorResponse(null);
                                    return;
                                }
                                JSONArray groupTitleObject = statisticObject.optJSONArray("groupTitleList");
                                if (groupTitleObject == null) {
                                    onErrorResponse(null);
                                    return;
                                }


                                // Section titles come from groupTitleList in order. Empty titles
                                // are skipped, so each remaining part has a non-empty title to
                                // look up in questionTable.
                                if (mPaperParts != null)
                                    mPaperParts.clear();
                                else
                                    mPaperParts = Lists.newArrayList();

                                for (int i = 0; i < groupTitleObject.length(); i++) {
                                    String title = groupTitleObject.optString(i);
                                    if (!TextUtils.isEmpty(title)) {
                                        PaperCorrectPart paperCorrectPart = new PaperCorrectPart();
                                        paperCorrectPart.setTitle(title);
                                        mPaperParts.add(paperCorrectPart);
                                    }
                                }

                                if (mAllQuestionList != null)
                                    mAllQuestionList.clear();
                                else
                                    mAllQuestionList = Lists.newArrayList();

                                // For each section, each id listed in questionTable takes the
                                // first pool item with that id and removes it. A question listed
                                // under two sections therefore lands only in the earlier one. A
                                // second listing of the same id in one section finds no further
                                // match unless the pool holds another item with that id.
                                for (int i = 0; i < mPaperParts.size(); i++) {
                                    PaperCorrectPart part = mPaperParts.get(i);
                                    JSONArray detailArray = questionTableObject.optJSONArray(part.getTitle());
                                    List<QuestionGridAdapter.QuestionGridItem> questionGridItems = Lists.newArrayList();

                                    int unCorrectCount = 0,firstUnCorrectIndex = -1;
                                    // A title in groupTitleList with no entry in questionTable
                                    // matches no questions.
                                    for (int j = 0; detailArray != null && j < detailArray.length(); j++) {
                                        JSONObject idJsonObject = detailArray.optJSONObject(j);
                                        if (idJsonObject != null){
                                            String id = idJsonObject.optString("id");
                                            for (int k = 0 ;k < mItemList.size() ;k++) {
                                                QuestionGridAdapter.QuestionGridItem item = mItemList.get(k);
                                                if (item != null && id.equals(item.questionId)) {
                                                    // The part's type ends up as the largest sectionCode
                                                    // among its matched items; the first match always
                                                    // sets it. For codes 2, 4, 3 the type goes 2, then
                                                    // 4, and stays 4.
                                                    if (questionGridItems.size()==0 || part.getType() < item.sectionCode) {
                                                        part.setType(item.sectionCode);
                                                    }
                                                    questionGridItems.add(item);

                                                    // Removing at k is allowed only because the loop
                                                    // breaks at once, so the shifted indexes are never
                                                    // read.
                                                    mItemList.remove(k);
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (questionGridItems.size() == 0) {
                                        // A section with no matched questions is dropped. i is
                                        // stepped back so that the section moved into this slot is
                                        // not skipped.
                                        mPaperParts.remove(i);
                                        i--;
                                    } else {
                                        Collections.sort(questionGridItems, new Comparator<QuestionGridAdapter.QuestionGridItem>() {
                                            @Override
                                            public int compare(QuestionGridAdapter.QuestionGridItem item, QuestionGridAdapter.QuestionGridItem other) {
                                                // Sorts by index ascending. The comparison avoids
                                                // subtraction, so extreme index values cannot
                                                // overflow.
                                                return item.index < other.index ? -1 : item.index > other.index ? 1 : 0;
                                            }
                                        });

                                        // Counts items that are not correct, leaving out section
                                        // codes 1 and 3, and records the first such position in
                                        // the sorted list, or -1 if none. For sorted items
                                        // [correct, uncorrected code 2, uncorrected code 1], the
                                        // count is 1 and the first index is 1.
                                        for (int j = 0; j < questionGridItems.size(); j++) {
                                            QuestionGridAdapter.QuestionGridItem item =  questionGridItems.get(j);
                                            if (!item.correct && item.sectionCode != 1 && item.sectionCode != 3){
                                                unCorrectCount++;
                                                if (firstUnCorrectIndex < 0){
                                                    firstUnCorrectIndex = j;
                                                }
                                            }
                                        }


                                        mAllQuestionList.add(questionGridItems);

                                        part.setUnCorrectedCount(unCorrectCount);
                                        part.setFirstUnCorrectIndex(firstUnCorrectIndex);
                                        part.setAdapter(new QuestionGridAdapter(questionGridItems, 1, mCallback.getIsPreview())
                                                .setPaperAdapter(true));
                                    }
                                }
                                // Questions that no section listed are discarded here and never
                                // shown.
                                mItemList.clear();

                                mContentView.showContentView();
                                mAdapter = new ListViewAdapter();
                                mListView.setAdapter(mAdapter);

                                mContentView.showContentView();
                            }
                        } else {
                            String msg = jsonObject.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            // The error path is reused, so a rejected reply also offers retry.
                            onErrorResponse(null);
                        }
                    }
                }));
    }

    @Override
    public void onFragmentPause() {
    }

    @Override
    public void onLeftViewClick(TextView leftView) {
        onFragmentBackPressed();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onFragmentBackPressed() {
        // Goes straight to the activity's back handling and returns true to mark the press as
        // consumed.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void questionSelected(String name, int groupIndex) {
        String jsonIdx = getJsonIdx();
        mCallback.showSingleUserQuestionFragment(this, groupIndex, mCallback.getExerciseId(), jsonIdx, "teacher_paper_detail");
    }

    /**
     * Caches a row's child views, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView titleView;
        ImageView correctionStatusView;
        NoScrollGridView circleContainer;
    }

    class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row positions map to mPaperParts indexes. The list header is not counted in these
            // positions.
            return mPaperParts.size();
        }

        @Override
        public Object getItem(int position) {
            return mPaperParts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PaperCorrectPart part = mPaperParts.get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivityContext()).inflate(R.layout.item_paper_correction_style, parent, false);
                viewHolder.correctionStatusView = (ImageView) convertView.findViewById(R.id.correction_status);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.circleContainer = (NoScrollGridView) convertView.findViewById(R.id.circle_container);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The section's adapter is retargeted on each bind. The group number it reports on
            // selection is therefore this row's current position.
            QuestionGridAdapter adapter = part.getAdapter();
            adapter.setSelectCallback(PaperCorrectionDetailPreviewFragment.this);
            adapter.setGroup(position);
            // Both branches set the margins and the icon visibility, because a recycled row may
            // still carry the other branch's layout. Statuses 3 and 5 show the icon and widen the
            // right margin to 84dp; all other statuses hide it and use 8dp on both sides.
            if (adapter.getStatus() == 3 || adapter.getStatus() == 5) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
                params.setMargins(Utils.dip2px(getActivityContext(),GRIDVIEW_TITLE_MARGIN_LEFT_DP),0, Utils.dip2px(getActivityContext(),GRIDVIEW_TITLE_MARGIN_RIGHT_DP),0);
                viewHolder.titleView.setLayoutParams(params);
                viewHolder.correctionStatusView.setVisibility(View.VISIBLE);
                if (part.isAllCorrected()){
                    viewHolder.correctionStatusView.setBackgroundResource(R.drawable.ic_corrected);
                }else {
                    viewHolder.correctionStatusView.setBackgroundResource(R.drawable.ic_un_correction);
                }
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
                params.setMargins(Utils.dip2px(getActivityContext(),GRIDVIEW_TITLE_MARGIN_LEFT_DP),0, Utils.dip2px(getActivityContext(),GRIDVIEW_TITLE_MARGIN_LEFT_DP),0);
                viewHolder.titleView.setLayoutParams(params);
                viewHolder.correctionStatusView.setVisibility(View.GONE);
            }
            viewHolder.titleView.setText(part.getTitle());
            viewHolder.circleContainer.setAdapter(adapter);
            return convertView;
        }
    }

    /**
     * Flattens question indexes in section order, then in sorted order within each section, into
     * {"ids":[...]}. Sections [[1,3],[5]] give {"ids":[1,3,5]}. With no sections the result is
     * {"ids":[]}.
     */
    private String getJsonIdx() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (List<QuestionGridAdapter.QuestionGridItem> questionGridItemList : mAllQuestionList) {
                for (QuestionGridAdapter.QuestionGridItem questionGridItem : questionGridItemList) {
                    array.put(questionGridItem.index);
                }
            }
            object.put("ids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }


}
