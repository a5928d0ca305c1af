/*
 * Shows a preview of a paper homework and drives its submission. loadData fetches the paper from
 * the server and merges it with per-question info stored on the device and with cached pen or
 * photo images. From that it builds per-section completion and time figures, and sets what the
 * confirm button does. On submit, GenerateLongPicTask combines each question's cached images into
 * one picture and hands it to uploadFile. When every upload succeeds, postMessageToServer commits
 * the JSON from generateJson, and changeSubmit then updates the assignment status. The failure
 * flags make a retried submit resume at the step that failed. The host activity must implement
 * Callback, which carries the ids, use type, times and section list shared with the other homework
 * screens.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.ClearCacheTask;
import com.zendeza.cloud.util.PictureUtil;
import com.zendeza.cloud.util.UploadHelper;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one paper's section list, the state of the confirm button and the upload counters. All of
 * these are rebuilt or reset by loadData and submit rather than kept across screens.
 */
public class PaperHomeworkPreviewFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, View.OnClickListener, ContentView.ContentListener, AdapterView.OnItemClickListener {
    public static final String TAG = "PaperHomeworkPreviewFragment";

    /**
     * Values of mStatus that select what the confirm button does in onClick. postMessageToServer
     * also sends STATUS_COMMIT as the status value to changeSubmit, which is the same 3 passed
     * directly elsewhere.
     */
    public static final int STATUS_NOT_START = 1;
    public static final int STATUS_CONTINUE = 2;
    public static final int STATUS_COMMIT = 3;

    public static PaperHomeworkPreviewFragment newInstance() {
        return new PaperHomeworkPreviewFragment();
    }

    /**
     * Assigned in onAttach, which refuses any activity that does not implement Callback, so every
     * later call can use it without a check.
     */
    private Callback mCallback;
    private ContentView mContentView;
    private ListView mListView;
    private TextView mPaperTitleView;
    private TextView mPaperInfoView;
    private TextView mConfirmView;

    /**
     * Rebuilt on every load from the server's section titles. Sections that match no question are
     * dropped, so list positions are the positions shown by the adapter.
     */
    private List<SectionInfo> mSectionInfoList;
    private int mStatus;
    /**
     * Index in mSectionInfoList of the first section with an unanswered question, or -1 when every
     * question has an answer. It is recomputed on each load.
     */
    private int mNotDoneSection = -1;

    private Request mLoadDataRequest;

    private com.zendeza.cloud.ui.adapters.PaperHomeworkSectionAdapter mAdapter;
    private GenerateLongPicTask mGenerateLongPicTask;
    private Request mUploadRequest;
    private Request mChangeStatusRequest;

    /**
     * Upload outcomes for the current submit run. Completion is reached when success plus failure
     * equals mArrayMap.size() minus mNotUseBitmapCount.
     */
    private AtomicInteger mUploadSuccessCount = new AtomicInteger(0);
    private AtomicInteger mUploadFailureCount = new AtomicInteger(0);
    /**
     * Set when the commit request fails, so the next submit skips image generation and upload and
     * posts the JSON again.
     */
    private boolean mFailedOnPost2Server;
    /**
     * Set when the status change fails, so the next submit only repeats changeSubmit(3).
     */
    private boolean mFailedOnChange;
    /**
     * Number of stored questions for which GenerateLongPicTask produced no upload: no images, no
     * combined bitmap, no saved file, or an existing picUrl.
     */
    private int mNotUseBitmapCount;

    /**
     * Per-question info saved on the device, keyed by question ID and reread on each resume. Its
     * costTime replaces the server seconds, and its picUrl is filled in by a successful upload.
     */
    private ArrayMap<String, PaperHomeworkFragment.PaperHomeworkInfo> mArrayMap;

    private CloudDialog mCloudPushDialog;
    private CloudDialog mCloudDialog;

    /**
     * Set in loadData when a cached pen image or photo file exists for an unanswered non-choice
     * question. Together they decide the use type reported to the callback.
     */
    private boolean mUsePen = false;
    private boolean mUsePhoto = false;

    /**
     * Rejects hosts that do not implement Callback with IllegalArgumentException, because every
     * other method reads its ids and state through mCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the PaperHomeworkPreviewFragment#Callback.");
        }

        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paper_homework_preview, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);

        mListView = findView(R.id.list_view);
        mPaperTitleView = findView(R.id.paper_title);
        mPaperInfoView = findView(R.id.paper_info);
        mConfirmView = findView(R.id.confirm);
        mConfirmView.setOnClickListener(this);
    }

    /**
     * Rereads the stored answer map on every resume, so answers saved by other screens are seen.
     * The server load only runs when the callback reports a resume.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        if(getView() != null){
            getView().setVisibility(View.VISIBLE);
        }

        if (mArrayMap != null) {
            mArrayMap.clear();
        }
        mArrayMap = Utils.readPaperHomeworkInfoMap(mCallback.getAssignmentId());
        if (mCallback.getIsResume()) {
            loadData();
        }
    }

    /**
     * Cancels pending requests, the image task and the progress dialog, so their callbacks do not
     * act on a fragment that is no longer shown. The task reference is cleared so a later submit
     * creates a fresh one.
     */
    @Override
    public void onFragmentPause() {
        if (mLoadDataRequest != null) {
            mLoadDataRequest.cancel();
        }

        if (mChangeStatusRequest != null) {
            mChangeStatusRequest.cancel();
        }

        if (mGenerateLongPicTask != null) {
            mGenerateLongPicTask.cancel(true);
            mGenerateLongPicTask = null;
        }

        if (mUploadRequest != null) {
            mUploadRequest.cancel();
        }

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    /**
     * Hands back handling to the activity and returns true to mark the press as consumed.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * Not started jumps to the first section, and continue jumps to the first unfinished one. For
     * example, with mNotDoneSection 2 it opens section 2. Commit asks for confirmation, warning
     * when some question is still unanswered.
     */
    @Override
    public void onClick(View v) {
        if (v == mConfirmView) {
            switch (mStatus) {
                case STATUS_NOT_START:
                    jump2Answer(0);
                    break;
                case STATUS_CONTINUE:
                    jump2Answer(mNotDoneSection);
                    break;
                case STATUS_COMMIT:
                    if (mNotDoneSection != -1) {
                        showSureDialog(false);
                    } else {
                        showSureDialog(true);
                    }
                    break;
            }
        }
    }

    /**
     * With haveDone false the title warns about unanswered questions, and cancelling jumps to the
     * first unfinished section. Confirming on a paper of only choice sections skips image upload
     * and calls changeSubmit(5); any other paper goes through submit.
     */
    private void showSureDialog(final boolean haveDone) {
        mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL,
                getString(haveDone ? R.string.homework_sure_dialog_title : R.string.paper_homework_not_done_title),
                null,
                null, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                if (isOnlySelection()) {
                    changeSubmit(5);
                } else {
                    submit();
                }

            }

            @Override
            public void negativeClicked() {
                if (!haveDone) {
                    jump2Answer(mNotDoneSection);
                }
            }
        });
        mCloudDialog.setPositive(R.string.paper_homework_sure_commit);
        mCloudDialog.setNegative(R.string.assignment_textbook_cannotmatch_cancel);
        mCloudDialog.show();
    }

    /**
     * Cancels any earlier load and shows the loading view before asking the server for the paper.
     * The response fills the header, rebuilds mSectionInfoList, picks mStatus and may auto-submit
     * when time has run out.
     */
    private void loadData() {
        if (mLoadDataRequest != null) {
            mLoadDataRequest.cancel();
        }

        mContentView.showLoadingView();

        Requests.add(mLoadDataRequest = Requests.getInstance().getPaperInfoBeforeAnswer(mCallback.getExerciseId(), mCallback.getCurrentUserId(), new Response.ResponseListener<JSONObject>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mContentView.showErrorView();
                // Shows the error view, whose retry click calls loadData again.
                mLoadDataRequest.cancel();
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                // Codes 1 and 2 both count as success; 2 also shows the server message as a toast.
                int tempInt = response.optInt("code");
                if (tempInt == 1 || tempInt == 2) {
                    if (tempInt == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    String title = response.optString("name");
                    mPaperTitleView.setText(title);
                    mCallback.setPaperTitle(title);
                    // Kept as the server's string and placed directly into the info text.
                    String count = response.optString("count");

                    List<TempQuestionEntity> entityList = new ArrayList<TempQuestionEntity>();
                    Iterator<String> it = response.keys();
                    int totalScore = 0;

                    // Only the keys "1", "2", "3", "9" and "4" hold question arrays; every other
                    // key is ignored here. Each question adds its score to the total, so items
                    // scored 5 and 10 give a totalScore of 15.
                    while (it.hasNext()) {
                        String key = it.next();
                        if (String.valueOf(1).equals(key) || String.valueOf(2).equals(key) ||
                                String.valueOf(3).equals(key) || String.valueOf(9).equals(key) ||
                                String.valueOf(4).equals(key)) {

                            JSONArray arr = (JSONArray) response.opt(key);

                            if (arr != null && arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject itemObj = arr.optJSONObject(i);
                                    if (itemObj != null) {
                                        int score = itemObj.optInt("score");
                                        totalScore += score;

                                        TempQuestionEntity entity = new TempQuestionEntity(itemObj);
                                        entityList.add(entity);
                                    }
                                }
                            }
                        }
                    }

                    if (mSectionInfoList == null) {
                        mSectionInfoList = new ArrayList<SectionInfo>();
                    }
                    mSectionInfoList.clear();

                    // The key "10000" holds the exam detail array, and only its first object is
                    // read.
                    JSONArray examDetailArr = (JSONArray) response.optJSONArray(String.valueOf(10000));
                    JSONObject examDetailJson = examDetailArr.optJSONObject(0);
                    String id = examDetailJson.optString("id");
                    mCallback.setExamId(id);

                    long dueTimes = examDetailJson.optLong("seconds");

                    // Due time arrives in seconds and is shown in whole minutes, so 5400 seconds
                    // displays as "90".
                    mPaperInfoView.setText(getString(R.string.paper_homework_preview_info, totalScore, count, String.valueOf(dueTimes / 60)));
                    JSONArray groupTitleList = examDetailJson.optJSONArray("groupTitleList");

                    // A section is created for each non-empty title, in the order the server lists
                    // them.
                    if (groupTitleList != null && groupTitleList.length() > 0) {
                        for (int i = 0; i < groupTitleList.length(); i++) {
                            String titleItem = groupTitleList.optString(i);

                            if (!TextUtils.isEmpty(titleItem)) {
                                SectionInfo sectionInfo = new SectionInfo();
                                sectionInfo.title = titleItem;
                                mSectionInfoList.add(sectionInfo);
                            }
                        }

                        // Maps each section title to the array of question references in that
                        // section.
                        JSONObject questionTable = (JSONObject) examDetailJson.optJSONObject("questionTable");

                        // stepCount counts partly answered sections, doneSectionCount counts fully
                        // answered ones, and hasSelections records an unanswered choice question.
                        // costTimes sums the spent seconds over all kept sections.
                        int stepCount = 0;
                        int doneSectionCount = 0;
                        boolean hasSelections = false;
                        mNotDoneSection = -1;
                        int costTimes = 0;

                        for (int i = 0; i < mSectionInfoList.size(); i++) {
                            SectionInfo sectionInfo = mSectionInfoList.get(i);

                            JSONArray questions = questionTable.optJSONArray(sectionInfo.title);
                            List<TempQuestionEntity> tempEntityList = new ArrayList<TempQuestionEntity>();
                            int unDoneCount = 0;
                            int firstUnDoneIndex = -1;
                            List<String> questionIDList = new ArrayList<String>();
                            ArrayMap<String, String> map = new ArrayMap<String, String>();

                            int totalSeconds = 0;

                            // Each section question is matched by questionID against the flat
                            // entity list. A matched entity is removed and the search breaks, so
                            // one entity can never be counted in two sections.
                            for (int j = 0; j < questions.length(); j++) {
                                JSONObject ques = questions.optJSONObject(j);

                                if (ques != null) {
                                    String id1 = ques.optString("id");
                                    for (int k = 0; k < entityList.size(); k++) {
                                        TempQuestionEntity item = entityList.get(k);

                                        if (item != null) {
                                            if (id1.equals(item.questionID)) {
                                                boolean realEmpty = false;
                                                // Maps the question's questionID to the entity's own
                                                // id, which generateJson later sends as "qid".
                                                map.put(item.questionID, item.id);
                                                sectionInfo.type = item.sectionCode;
                                                questionIDList.add(item.questionID);

                                                if (mArrayMap != null) {
                                                    PaperHomeworkFragment.PaperHomeworkInfo infoItem = mArrayMap.get(id1);

                                                    // A locally stored cost time is parsed as an int and
                                                    // replaces the server's seconds in the section total.
                                                    // A non-numeric value throws NumberFormatException.
                                                    if (infoItem != null && infoItem.costTime != null) {
                                                        item.seconds = Integer.parseInt(infoItem.costTime);
                                                    }
                                                }
                                                totalSeconds += item.seconds;

                                                // An answer from the server marks the question as
                                                // done. Without one, a choice question (type 1 or 3)
                                                // is undone, and any other question is undone only
                                                // if both its "_0.jpg" pen file and its
                                                // "_0_photo.jpg" file are missing or empty. For
                                                // assignment "A" and question "Q", the pen file is
                                                // "A_Q_0.jpg".
                                                if (TextUtils.isEmpty(item.answer)) {
                                                    if (sectionInfo.type == 1 || sectionInfo.type == 3) {
                                                        hasSelections = true;
                                                        realEmpty = true;
                                                    } else {
                                                        File file = new File(Utils.getPaperHomeworkCacheDir(), mCallback.getAssignmentId() + "_" + item.questionID + "_0.jpg");
                                                        File filePhoto = new File(Utils.getPaperHomeworkCacheDir(), mCallback.getAssignmentId() + "_" + item.questionID + "_0_photo.jpg");

                                                        if (!(file.exists() && file.length() != 0)) {
                                                            if (!(filePhoto.exists() && filePhoto.length() != 0)) {
                                                                realEmpty = true;
                                                            }
                                                        }

                                                        // These flags check only that the file exists, so an
                                                        // empty cached file still counts toward the use
                                                        // type.
                                                        if (filePhoto.exists()) {
                                                            mUsePhoto = true;
                                                        }

                                                        if (file.exists()) {
                                                            mUsePen = true;
                                                        }
                                                    }
                                                }

                                                if (realEmpty) {
                                                    unDoneCount++;

                                                    // The index is a position inside this section's
                                                    // matched list, which is the same order as idList.
                                                    // jump2Answer uses it to open the first unanswered
                                                    // question.
                                                    if (firstUnDoneIndex < 0) {
                                                        firstUnDoneIndex = tempEntityList.size();
                                                    }

                                                    // Because i only grows, this keeps the earliest
                                                    // section with an undone question. Later removals
                                                    // happen only at higher indexes, so this index stays
                                                    // valid.
                                                    if (mNotDoneSection == -1 || i < mNotDoneSection) {
                                                        mNotDoneSection = i;
                                                    }
                                                }

                                                tempEntityList.add(item);
                                                entityList.remove(k);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // A section with no matched question is dropped, and i is stepped back
                            // so the section that shifts into its place is still examined.
                            if (tempEntityList.size() == 0) {
                                mSectionInfoList.remove(i);
                                i--;
                            } else {
                                // Each entity id is parsed as an int, so a non-numeric id throws
                                // NumberFormatException. The rebuilt list follows tempList's
                                // order, which is the order of questionIDList, and two questions
                                // sharing an entity id both map back to the later questionID.
                                List<Integer> tempList = new ArrayList<Integer>();
                                ArrayMap<Integer, String> tempMap = new ArrayMap<Integer, String>();
                                for (int m = 0; m < questionIDList.size(); m++) {
                                    String questionID = questionIDList.get(m);

                                    int id1 = Integer.parseInt(map.get(questionID));
                                    tempList.add(id1);
                                    tempMap.put(id1, questionID);
                                }

                                questionIDList.clear();

                                for (int l = 0; l < tempList.size(); l++) {
                                    questionIDList.add(tempMap.get(tempList.get(l)));
                                }

                                sectionInfo.idList = questionIDList;
                                sectionInfo.idArrayMap = map;
                                sectionInfo.unDoneCount = unDoneCount;
                                sectionInfo.firstUnDoneIndex = firstUnDoneIndex;
                                int size = questionIDList.size();

                                // For example, size 4 with 1 undone shows "3/4" and counts as a
                                // partly done section. All undone counts as not started, and none
                                // undone counts as fully done.
                                if (unDoneCount == size) {
                                    sectionInfo.doneStatus = getString(R.string.paper_homework_not_start);
                                } else if (unDoneCount == 0) {
                                    sectionInfo.doneStatus = getString(R.string.paper_homework_all_done);
                                    doneSectionCount++;
                                } else {
                                    sectionInfo.doneStatus = getString(R.string.paper_homework_part_done, (size - unDoneCount) + "/" + size);
                                    stepCount++;
                                }

                                // The section time is split for display, so 125 seconds shows as 2
                                // minutes and 5 seconds.
                                int minute = totalSeconds / 60;
                                int second = totalSeconds % 60;
                                sectionInfo.costTime = getString(R.string.paper_homework_cost_time02, minute, second);
                                costTimes += totalSeconds;
                            }
                        }

                        // An assignment id in this preference set forces the commit state whatever
                        // the answers show.
                        Set<String> set = getPreferences().getStringSet("PaperHomeworkFromLast", null);

                        // For a paper of only choice sections, one answered choice question or the
                        // preference flag is enough to allow commit. Otherwise the button offers
                        // to continue.
                        if (isOnlySelection()) {
                            if (isSelectionDone() || (set != null && set.contains(mCallback.getAssignmentId()))) {
                                mStatus = STATUS_COMMIT;
                                mConfirmView.setText(R.string.paper_homework_submit);
                            } else if (!isSelectionDone() && (set == null || !set.contains(mCallback.getAssignmentId()))) {
                                mStatus = STATUS_CONTINUE;
                                mConfirmView.setText(R.string.paper_homework_continue);
                            } else {
                                mStatus = STATUS_NOT_START;
                                mConfirmView.setText(R.string.paper_homework_not_start_yet);
                            }
                        } else {
                            // A mixed paper allows commit when every section is fully done or the
                            // preference flag is set. Otherwise it is not started when no section
                            // has any answer, and continue in all other cases.
                            if (doneSectionCount == mSectionInfoList.size() || (set != null && set.contains(mCallback.getAssignmentId()))) {
                                mStatus = STATUS_COMMIT;
                                mConfirmView.setText(R.string.paper_homework_submit);
                            } else {
                                if (stepCount == 0 && doneSectionCount == 0) {
                                    mStatus = STATUS_NOT_START;
                                    mConfirmView.setText(R.string.paper_homework_not_start_yet);
                                } else {
                                    mStatus = STATUS_CONTINUE;
                                    mConfirmView.setText(R.string.paper_homework_continue);
                                }
                            }

                            // Since && binds before ||, this also allows commit when all sections
                            // but one are done and an unanswered choice question exists. For
                            // example, 4 sections with 3 done and hasSelections true give commit.
                            if (doneSectionCount == mSectionInfoList.size() - 1 && hasSelections
                                    || doneSectionCount == mSectionInfoList.size() && !hasSelections
                                    || (set != null && set.contains(mCallback.getAssignmentId()))) {
                                mStatus = STATUS_COMMIT;
                                mConfirmView.setText(R.string.paper_homework_submit);
                            }
                        }

                        if (mSectionInfoList != null && mSectionInfoList.size() > 0) {
                            mAdapter = new com.zendeza.cloud.ui.adapters.PaperHomeworkSectionAdapter(getActivityContext(), mSectionInfoList);
                            mListView.setAdapter(mAdapter);
                            mListView.setOnItemClickListener(com.zendeza.cloud.ui.PaperHomeworkPreviewFragment.this);

                            mCallback.setAllSectionInfo(mSectionInfoList);

                            // Use type 1 means only pen files were seen, 2 means only photos, and
                            // 0 means both or neither. GenerateLongPicTask and generateJson read
                            // it back to pick file names and the isCameraPic flag.
                            if (mUsePen && !mUsePhoto) {
                                mCallback.setUseType(1);
                            } else if (!mUsePen && mUsePhoto) {
                                mCallback.setUseType(2);
                            } else {
                                mCallback.setUseType(0);
                            }

                            mContentView.showContentView();

                            // Remaining time is dueTimes minus the summed section seconds. For
                            // example, 3600 due and 3700 spent submits at once with zero time
                            // left. A forced submit from the callback also submits, but still
                            // passes on the real remaining time.
                            if (dueTimes - costTimes <= 0) {
                                submit();
                                mCallback.setLeftTime(0);
                                mCallback.setCostTime(0);
                            } else {
                                if (mCallback.getForceSubmit()) {
                                    submit();
                                }

                                mCallback.setLeftTime(dueTimes - costTimes);
                                mCallback.setCostTime(0);
                            }
                        } else {
                            // A paper with no usable section is handled like a failed load and
                            // shows the error view.
                            onErrorResponse(null);
                        }
                    }
                } else {
                    // Any other code shows the server message when there is one and then falls
                    // into the error path.
                    String msg = response.optString("msg");

                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    onErrorResponse(null);
                }
            }
        }));
    }

    /**
     * True when every section is type 1 or 3. An empty list also gives true.
     */
    private boolean isOnlySelection() {
        boolean isOnlySelection = true;

        for (int i = 0; i < mSectionInfoList.size(); i++) {
            SectionInfo sectionInfo = mSectionInfoList.get(i);

            if (!(sectionInfo.type == 1 || sectionInfo.type == 3)) {
                isOnlySelection = false;
                break;
            }
        }

        return isOnlySelection;
    }

    // True as soon as any choice section has at least one answered question.
    private boolean isSelectionDone() {
        boolean isSelectionDone = false;

        for (int i = 0; i < mSectionInfoList.size(); i++) {
            SectionInfo sectionInfo = mSectionInfoList.get(i);

            if (sectionInfo.type == 1 || sectionInfo.type == 3) {
                if (sectionInfo.idList != null && sectionInfo.unDoneCount != sectionInfo.idList.size()) {
                    isSelectionDone = true;
                    break;
                }
            }
        }

        return isSelectionDone;
    }

    /**
     * Retry from the error view simply repeats the whole load.
     */
    @Override
    public void onErrorClick(View view) {
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        jump2Answer(position);
    }

    /**
     * A negative position, such as mNotDoneSection at -1, does nothing. A section with no undone
     * question opens at its first question. The section index, question index and question id are
     * stored on the callback before the answer screen is shown.
     */
    private void jump2Answer(int position) {
        if (position >= 0) {
            // The adapter exists only after a successful load, so jumping earlier is treated as a
            // programming error.
            if (mAdapter == null) {
                throw new IllegalArgumentException("The adapter can not be null");
            }

            SectionInfo sectionInfo = (SectionInfo) mAdapter.getItem(position);
            int index = mSectionInfoList.get(position).firstUnDoneIndex;
            if (index == -1) {
                index = 0;
            }
            mCallback.setJumpIndex(index);
            mCallback.setCurrSection(position);
            mCallback.setQid(sectionInfo.idList.get(index));

            mCallback.showPaperHomeworkPhotoFragment(this);
        }
    }

    /**
     * Replaces any open progress dialog with a non-dismissable one. The failure flags then select
     * the step to resume: the commit post, the status change, or a full run starting from image
     * generation.
     */
    private void submit() {
        if (mCloudPushDialog != null) {
            mCloudPushDialog.dismiss();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_submiting), null, null);
        mCloudPushDialog.setCanceledOnTouchOutside(false);
        mCloudPushDialog.show();

        if (mFailedOnPost2Server) {
            postMessageToServer();
        } else if (mFailedOnChange) {
            changeSubmit(3);
        } else {
            // A full run starts with zeroed counters, because the upload callbacks compare their
            // sums against the expected count.
            mUploadSuccessCount.set(0);
            mUploadFailureCount.set(0);
            mNotUseBitmapCount = 0;
            mGenerateLongPicTask = new GenerateLongPicTask();
            mGenerateLongPicTask.execute();
        }
    }

    /**
     * Uploads one combined picture. Every listener checks that the fragment is still attached
     * before touching counters or the UI. The last outcome either commits, on all successes, or
     * closes the progress dialog, on any failure.
     */
    private void uploadFile(final String questionId, final String path, final String filename) {
        UploadHelper.getInstance().uploadFile(path, filename, false, new UploadHelper.UploadListener() {
            @Override
            public void onGet7niuTokenErrorResponse() {
                if (getActivity() != null) {
                    mUploadFailureCount.incrementAndGet();

                    // For example, a map of 5 questions with 1 skipped expects 4 outcomes, and the
                    // dialog closes once the 4th arrives.
                    if (mUploadFailureCount.get() + mUploadSuccessCount.get() == mArrayMap.size() - mNotUseBitmapCount) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                    }
                    CloudToast.create(getActivity(), getString(R.string.assignment_message_failed), 3500).show();

                }
            }

            @Override
            public void onUploadErrorResponse() {
                if (getActivity() != null) {
                    mUploadFailureCount.incrementAndGet();

                    if (mUploadFailureCount.get() + mUploadSuccessCount.get() == mArrayMap.size() - mNotUseBitmapCount) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                    }

                    CloudToast.create(getActivity(), getString(R.string.assignment_message_failed), 3500).show();
                }
            }

            @Override
            public void onUploadResponse(JSONObject response) {
                if (getActivity() != null) {
                    mUploadSuccessCount.incrementAndGet();
                    // The tag is cut to 23 characters, the length Android accepts for log tags.
                    Log.d(TAG.substring(0, 23), mUploadFailureCount.intValue() + "");
                    // The uploaded key becomes the question's picUrl in mArrayMap, which
                    // generateJson reads to build the answer list.
                    mArrayMap.get(questionId).picUrl = "http://cdn-bucket.example/" + response.optString("key");

                    // Only when every expected upload succeeded is the commit sent. A mix of
                    // outcomes that reaches the expected count instead closes the dialog and shows
                    // the failure toast.
                    if (mUploadSuccessCount.get() == mArrayMap.size() - mNotUseBitmapCount) {
                        postMessageToServer();
                    } else if (mUploadFailureCount.get() + mUploadSuccessCount.get() == mArrayMap.size() - mNotUseBitmapCount) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        CloudToast.create(getActivity(), getString(R.string.assignment_message_failed), 3500).show();
                    }
                }
            }
        });
    }

    /**
     * Cancels any earlier commit and builds the JSON from the current picUrls. It reuses the
     * progress dialog if one is showing, so it works both after uploads and as a retry.
     */
    private void postMessageToServer() {
        if (mUploadRequest != null) {
            mUploadRequest.cancel();
        }

        String json = generateJson();

        if (mCloudPushDialog == null || !mCloudPushDialog.isShowing()) {
            mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_submiting), null, null);
            mCloudPushDialog.setCanceledOnTouchOutside(false);
            mCloudPushDialog.show();
        }

        Requests.add(mUploadRequest = Requests.getInstance().commitHomework(mCallback.getCurrentUserId(), mCallback.getAssignmentId(), json,
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This flag makes the next submit resend the commit without uploading the
                        // images again.
                        mFailedOnPost2Server = true;
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        CloudToast.create(getActivityContext(), getString(R.string.assignment_message_failed), 3500).show();
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int tempInt = response.optInt("code");

                        if (tempInt == 1 || tempInt == 2) {
                            if (tempInt == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }

                            // Success moves on to the status change, sending STATUS_COMMIT as its
                            // value.
                            changeSubmit(STATUS_COMMIT);
                        } else {
                            String msg = response.optString("msg");

                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }

                            // An unsuccessful code goes through the same path as a network error,
                            // so the retry flag is set as well.
                            onErrorResponse(null);
                        }
                    }
                }));
    }

    /**
     * Sends the given status value for the exercise. On success it shows a success dialog and
     * starts clearing this assignment's cached files.
     */
    private void changeSubmit(int status) {
        if (mChangeStatusRequest != null) {
            mChangeStatusRequest.cancel();
        }

        if (mCloudPushDialog == null || !mCloudPushDialog.isShowing()) {
            mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_submiting), null, null);
            mCloudPushDialog.setCanceledOnTouchOutside(false);
            mCloudPushDialog.show();
        }

        Requests.add(mChangeStatusRequest = Requests.getInstance().changeAssignmentStatus(mCallback.getCurrentUserId(), mCallback.getExerciseId(), status, null,
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        int tempInt = response.optInt("code");

                        if (tempInt == 1 || tempInt == 2) {
                            if (tempInt == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }

                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.cancel();
                            }

                            // The success dialog cannot be cancelled or dismissed by touch, so its
                            // positive button, which opens MainActivity, is the only way forward.
                            mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.assignment_message_success), null, null, new CloudDialog.OnButtonClickListener() {
                                @Override
                                public void positiveClicked() {
                                    Intent intent = new Intent(getActivityContext(), MainActivity.class);
                                    startActivity(intent);
                                }

                                @Override
                                public void negativeClicked() {

                                }
                            });
                            mCloudDialog.setCanceledOnTouchOutside(false);
                            mCloudDialog.setCancelable(false);
                            mCloudDialog.show();
                            // Clears this assignment's cached image files, which are no longer
                            // needed once the status has changed.
                            new ClearCacheTask(getApplicationContext()).execute(Utils.getPaperHomeworkCacheDir(), mCallback.getAssignmentId());
                        } else {
                            String msg = response.optString("msg");

                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }

                            onErrorResponse(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This flag makes the next submit repeat only the status change.
                        mFailedOnChange = true;
                        mContentView.showErrorView();
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                }));
    }

    /**
     * Builds
     * {"sections":[{"code":type,"questions":[{"id","seconds","answer","qid","isCameraPic"}]}]}
     * from the adapter's sections. Choice sections are left out. Each remaining section lists the
     * stored questions that belong to it and already have an uploaded picUrl. JSON errors are
     * ignored, which leaves a field out.
     */
    private String generateJson() {
        JSONObject object = new JSONObject();
        JSONArray sections = new JSONArray();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            SectionInfo sectionInfo = (SectionInfo) mAdapter.getItem(i);

            if (sectionInfo.type == 1 || sectionInfo.type == 3) {
                continue;
            }

            JSONObject section = new JSONObject();
            JSONArray questions = new JSONArray();

            try {
                section.put("code", sectionInfo.type);
            } catch (JSONException e) {

            }

            // Every section scans the whole map and keeps only the entries whose question ID is in
            // that section's id map.
            for (Map.Entry<String, PaperHomeworkFragment.PaperHomeworkInfo> entrySet : mArrayMap.entrySet()) {
                JSONObject item = new JSONObject();
                String id = entrySet.getKey();

                if (sectionInfo.idArrayMap.containsKey(id)) {
                    PaperHomeworkFragment.PaperHomeworkInfo paperHomeworkInfo = entrySet.getValue();

                    if (!TextUtils.isEmpty(paperHomeworkInfo.picUrl)) {
                        try {
                            item.put("id", id);
                            item.put("seconds", paperHomeworkInfo.costTime);
                            item.put("answer", paperHomeworkInfo.picUrl);
                            item.put("qid", sectionInfo.idArrayMap.get(id));
                            // isCameraPic is true only for use type 2, which means photos only.
                            item.put("isCameraPic", mCallback.getUseType() == 2 ? true : false);
                            questions.put(item);
                        } catch (JSONException e) {

                        }
                    }
                }
            }

            try {
                section.put("questions", questions);
                sections.put(section);
            } catch (JSONException e) {

            }
        }

        try {
            object.put("sections", sections);
        } catch (JSONException e) {

        }

        return object.toString();
    }

    /**
     * One question parsed from the server response. Missing fields fall back to "" or 0, because
     * the opt getters never throw.
     */
    class TempQuestionEntity {
        public String questionID;
        public String id;
        public int score;
        public int sectionCode;
        public int seconds;
        public String answer;

        TempQuestionEntity(JSONObject item) {
            questionID = item.optString("questionID");
            id = item.optString("id");
            score = item.optInt("score");
            sectionCode = item.optInt("sectionCode");
            seconds = item.optInt("seconds");
            answer = item.optString("answer");
        }
    }

    /**
     * Built in loadData and shared with the section adapter and the callback. firstUnDoneIndex
     * stays -1 and unDoneCount stays 0 when every question is answered.
     */
    public class SectionInfo {
        public String title;
        public String costTime;
        public int type;
        public String doneStatus;
        public int firstUnDoneIndex = -1;
        public int unDoneCount = 0;
        public List<String> idList;
        public ArrayMap<String, String> idArrayMap;
    }

    /**
     * Runs off the main thread once per full submit. For each stored question it decodes the
     * cached images, combines them into one picture, saves it and queues an upload. Questions that
     * yield nothing are counted in mNotUseBitmapCount.
     */
    class GenerateLongPicTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A pause cancels the task, and the resume after it clears and rereads mArrayMap, so
            // the task goes over a copy and stops at the next question once cancelled. Uploads
            // start after the loop, when every skipped question is counted for their answers.
            ArrayMap<String, PaperHomeworkFragment.PaperHomeworkInfo> infoMap = new ArrayMap<>(mArrayMap);
            List<String[]> uploads = new ArrayList<String[]>();
            for (Map.Entry<String, PaperHomeworkFragment.PaperHomeworkInfo> entrySet : infoMap.entrySet()) {
                if (isCancelled()) {
                    return null;
                }
                String questionId = entrySet.getKey();
                // PictureUtil reports how many numbered images exist for "assignment_question".
                // The suffix "_i_photo.jpg" is read for photo use and "_i.jpg" otherwise.
                int count = PictureUtil.getSameQuestionPicCount(mCallback.getAssignmentId() + "_" + questionId);
                List<Bitmap> bitmapList = new ArrayList<Bitmap>();

                for (int i = 0; i < count; i++) {
                    String fileName;

                    if (mCallback.getUseType() == 2) {
                        fileName = mCallback.getAssignmentId() + "_" + questionId + "_" + i + "_photo.jpg";
                    } else {
                        fileName = mCallback.getAssignmentId() + "_" + questionId + "_" + i + ".jpg";
                    }

                    File file = new File(Utils.getPaperHomeworkCacheDir(), fileName);
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmapList.add(bitmap);
                }

                // A question with no cached images produces no upload and is counted as skipped.
                if (bitmapList.size() == 0) {
                    mNotUseBitmapCount++;
                    continue;
                }

                Bitmap bitmap;

                // Photos are scaled together by PictureUtil, while pen pages are stacked into one
                // vertical bitmap.
                if (mCallback.getUseType() == 2) {
                    bitmap = PictureUtil.generateScaleBitmap(bitmapList);
                } else {
                    bitmap = Utils.generateVerticalLongBitmap(bitmapList);
                }

                if (bitmap == null) {
                    mNotUseBitmapCount++;
                    continue;
                }

                String generatedPicName = mCallback.getAssignmentId() + "_" + questionId;
                String uploadPath = PictureUtil.savePic(Utils.getPaperHomeworkCacheDir(), generatedPicName, bitmap);

                if (TextUtils.isEmpty(uploadPath)) {
                    mNotUseBitmapCount++;
                    continue;
                }

                // A question whose picUrl is already set is not uploaded again. It is counted as
                // skipped so the expected upload count shrinks with it.
                if (entrySet.getValue().picUrl == null || entrySet.getValue().picUrl.equals("")) {
                    String fileName = uploadPath.substring(uploadPath.lastIndexOf("/") + 1);
                    uploads.add(new String[]{questionId, uploadPath, fileName});
                } else {
                    mNotUseBitmapCount++;
                }
            }
            if (isCancelled()) {
                return null;
            }
            for (String[] upload : uploads) {
                uploadFile(upload[0], upload[1], upload[2]);
            }

            // When every stored question was skipped, there is nothing to upload, and the task
            // goes straight to changeSubmit(3).
            if (mNotUseBitmapCount == mArrayMap.size()) {
                changeSubmit(3);
            }

            return null;
        }
    }

    /**
     * Implemented by the host activity, which keeps the state shared between this preview and the
     * answer screens. That state includes the ids, the current section and question, the use type,
     * and the left and spent seconds.
     */
    public interface Callback {
        void setJumpIndex(int index);

        void setCurrSection(int section);

        void setExamId(String examId);

        void setQid(String qid);

        void setPaperTitle(String title);

        void setAllSectionInfo(List<SectionInfo> sectionInfoList);

        void showPenConnectionFragment(PaperHomeworkPreviewFragment fragment);

        void showPaperHomeworkFragment(PaperHomeworkPreviewFragment fragment);

        void showPaperHomeworkSelectToolsFragment(PaperHomeworkPreviewFragment fragment);

        void showPaperHomeworkItemPreviewFragment(PaperHomeworkPreviewFragment fragment);

        void showPaperHomeworkPhotoFragment(PaperHomeworkPreviewFragment fragment);

        String getAssignmentId();

        String getCurrentUserId();

        String getExerciseId();

        /**
         * 1 for pen only, 2 for photo only, 0 otherwise, as set at the end of loadData.
         */
        int getUseType();

        void setUseType(int useType);

        boolean getIsResume();

        boolean getForceSubmit();

        /**
         * Seconds still allowed for the paper, set from the due seconds minus the summed section
         * seconds, or 0 when time has run out.
         */
        long getLeftTime();

        void setLeftTime(long leftTime);

        long getCostTime();

        void setCostTime(long seconds);
    }
}
