/*
 * Hosts a chain of fragments in one container for preparing an assignment, and serves as the
 * shared callback for every one of them. Fragments move forward through show methods: each hides
 * the caller, or first pops the top back-stack entry, and then either adds a tagged fragment on
 * the back stack or re-shows and resumes the existing fragment with that tag. The activity holds
 * what the fragments share: the user, subject, stage, chosen chapter, and the selected singles and
 * videos. Textbook choices persist in preferences keyed by user id and stage, so the stage must be
 * set before they are read or written. getPublishJson serializes the current selections into one
 * JSON string.
 */
package com.zendeza.cloud.ui.prepare;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.model.PaperDetail;
import com.zendeza.cloud.model.Single;
import com.zendeza.cloud.model.Subject;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.model.Video;
import com.zendeza.cloud.ui.AssignmentsPreviewFragment;
import com.zendeza.cloud.ui.AssignmentsSinglePreviewFragment;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.HomeWorkPreviewFragment;
import com.zendeza.cloud.util.Utils;
import com.zendeza.common.util.Lists;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements six callback interfaces, and several show methods are overloaded by the caller's
 * fragment type, so the same target fragment is reached by different steps depending on which
 * fragment asks.
 */
public class AssignPrepareActivity extends CloudActivity implements PrepareFragment.Callback,
        AssignPrepareFragment.Callback,
        AssignmentsSinglePreviewFragment.Callback, HomeWorkPreviewFragment.Callback,
        AssignmentsPreviewFragment.Callback,
        PreparePublishFragment.Callback {
    /**
     * Used as the back-stack name for every fragment these methods add.
     */
    public static final String TAG = "AssignmentsActivity";

    public static final String ARGS_DEFAULT_VERSION = "人教";
    public static final String ARGS_DEFAULT_VERSION_NAME = "人教版";
    /**
     * JSON keys for tree and query objects; getPublishJson uses the id, html, thumbnail, title and
     * site keys when building video and question entries.
     */
    public static final String TREE_JSON_ID_KEY = "id";
    public static final String TREE_JSON_HTML_KEY = "html";
    public static final String TREE_JSON_THUMBNAIL_KEY = "thumbnail";
    public static final String TREE_JSON_TITLE_KEY = "title";
    public static final String TREE_JSON_QUERY_KEY = "query";
    public static final String TREE_JSON_PARENT_CODE = "parent_code";
    public static final String TREE_JSON_SITE_KEY = "site";
    public static final String TREE_JSON_PAGE_KEY = "page";
    public static final String TREE_JSON_COUNT_KEY = "count";
    public static final String TREE_JSON_TYPE_KEY = "type";
    public static final String TREE_JSON_TYPE_EXERCISE = "exercise";
    public static final String TREE_JSON_TYPE_VIDEO = "video";
    public static final String WEBVIEW_TOOL_DELETE = "delete";
    public static final String WEBVIEW_TOOL_CHECK = "check";
    public static final String TREE_JSON_IS_POINT = "isPoint";
    /**
     * Textbook seq values that cover a whole stage; updateTextbookByJson pairs primary 19 with
     * seqs 13 and 14, junior 20 with 15 and 16, and senior 21 with 17 and 18, in both directions.
     */
    public static final int JUNIOR_ALL = 20;
    public static final int PRIMARY_ALL = 19;
    public static final int SENIOR_ALL = 21;
    /**
     * Difficulty levels run from 1 (very easy) to 5 (very hard); they are declared out of numeric
     * order.
     */
    public static final int DIFFICULTLY_EASY = 2;
    public static final int DIFFICULTLY_NORMAL = 3;
    public static final int DIFFICULTLY_VERY_EASY = 1;
    public static final int DIFFICULTLY_HARD = 4;
    public static final int DIFFICULTLY_VERY_HARD = 5;
    private String mExerciseName;
    private Subject mSubject;
    private String mClassesStr;
    private int mPaperPoint;
    private String mPaperId;
    private String mPaperName;
    private int mPosition;
    private String mSelectedSectionCode;
    private BookTree mBookTree;
    private String mQueryJsonStr;
    private String mWebViewTool;
    /**
     * Both set together by setChooseStage; mGrade is what getStage returns and what
     * updateTextbookByJson computes from, while mChooseStage goes into the preference keys.
     */
    private int mGrade;
    private int mChooseStage;
    private int mChooseSubject;
    private List<PaperDetail> mPaperDetails = Lists.newArrayList();
    private int mMinute = 0;
    private List<PaperDetail> mSelectQuestions = Lists.newArrayList();
    private boolean mIsCollection = false;
    private JSONObject mJSONObject = null;
    private int mSubjectCode;
    private boolean mIsReadOnly = false;
    /**
     * Starts true, so the first reader sees a refresh request until setNeedRefresh changes it.
     */
    private boolean mNeedRefresh = true;
    private boolean mIsSingle = false;
    private int mCollectionCount = 0;
    /**
     * Selections keyed by item id; the LinkedHashMap keeps first-insertion order, which
     * getPublishJson follows when it writes the arrays.
     */
    private Map<String, Single> mSelectSingleMap = new LinkedHashMap<>();
    private Map<String, Video> mSelectVideoMap = new LinkedHashMap<>();
    /**
     * Never null, because setAllSingleList ignores null.
     */
    private List<Single> mAllSingleList = Lists.newArrayList();
    /**
     * Stays -1 until setTextBookSeq is called.
     */
    private int mTextBookSeq = -1; // 教材版本seq

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignments);

        // mUser is the inherited field that the textbook preference methods and getUserID
        // dereference, so it must be non-null by the time fragments call them.
        mUser = getIntent().getParcelableExtra("extra-args-user");
        mSubject = getIntent().getParcelableExtra("select_subject");
        refreshUser();

        // Replaced in without a back-stack entry, so this fragment is the base of navigation and
        // every later fragment is added on top of it.
        PrepareFragment apf = PrepareFragment.newInstance();
        getSupportFragmentTransaction().replace(R.id.container, apf, "PrepareFragment").commit();
    }

    @Override
    public String getTextbookVersion() {
        // Key example: user id 42 with stage 2 reads "42-stage-2-text-book-version"; changing the
        // stage switches to a separate set of stored values.
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-version");
    }

    @Override
    public String getTextbookVersionName() {
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-version-name");
    }

    @Override
    public String getTextbook() {
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book");
    }

    @Override
    public void setTextbook(String textbook) {
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book", textbook);
    }

    @Override
    public String getTextbookName() {
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-name");
    }

    @Override
    public void setQueryJSON(JSONObject json) {
        // A null argument is ignored and the previously stored query string stays in place for
        // getTreeJsonStr.
        if (json != null) {
            mQueryJsonStr = json.toString();
        }

    }

    @Override
    public long getUserID() {
        return mUser.mId;
    }

    @Override
    public int getSubject() {
        return mSubject.mCode;
    }

    @Override
    public String getTeacherID() {
        // Returns "" when there is no user, whereas getUserID dereferences mUser directly.
        return mUser != null ? String.valueOf(mUser.mId) : "";
    }

    @Override
    public String getClassesStr() {
        return mClassesStr;
    }

    @Override
    public String getSectionCode() {
        return mSelectedSectionCode;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean getIsSingle() {
        return mIsSingle;
    }

    @Override
    public String getTreeJsonStr() {
        return mQueryJsonStr;
    }

    @Override
    public void setTextbookName(String textbookName) {
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-name", textbookName);
    }

    @Override
    public String getExerciseName() {
        // Falls back to the default string resource when the name is null or empty.
        return TextUtils.isEmpty(mExerciseName) ? getString(R.string.assignment_default_prepare_name) : mExerciseName;
    }

    @Override
    public void setExerciseName(CharSequence name) {
        // Trimming means a whitespace-only name such as "  " is stored as "" and getExerciseName
        // then returns the default; name must not be null.
        mExerciseName = name.toString().trim();
    }


    @Override
    public long getStartDate() {
        // Current time in epoch milliseconds.
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime().getTime();
    }

    @Override
    public long getDueDate() {
        // Three calendar days ahead at 08:00; seconds and milliseconds are not reset. For example,
        // a call at 15:30:12 on the 10th gives the 13th at 08:00:12.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 3);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime().getTime();
    }

    @Override
    public void showPreviewFragment(AssignPrepareFragment prepareFragment) {
        // The caller is paused before it is hidden, so it stops its own work while the next
        // fragment is visible.
        prepareFragment.onFragmentPause();
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(prepareFragment);

        // Looked up by tag, so a single AssignPrepareFragment instance is reused across visits
        // instead of being stacked again.
        AssignPrepareFragment apf = (AssignPrepareFragment) findFragment("AssignPrepareFragment");
        if (apf == null) {
            apf = AssignPrepareFragment.newInstance();
            // Added with a back-stack entry, so Back reverses this transaction, removing the new
            // fragment and re-showing the hidden caller.
            ft.add(R.id.container, apf, "AssignPrepareFragment")
                    .addToBackStack(TAG);
        } else {
            if (apf.isHidden()) {
                ft.show(apf);
            }
            // A reused fragment is not recreated, so it is resumed by hand to reload.
            apf.onFragmentResume();
        }

        ft.commit();
    }


    @Override
    public boolean getNeedRefresh() {
        return mNeedRefresh;
    }

    @Override
    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
    }

    @Override
    public void setIsSingle(boolean isSingle) {
        mIsSingle = isSingle;
    }

    @Override
    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    public String getPublishJson() {
        // Produces {"questions":[{"id":…}],"videos":[{html, rawUrl, thumbnail, title, site, ID}]};
        // with nothing selected it yields {"questions":[],"videos":[]}.
        JSONObject json = new JSONObject();
        try {
            JSONArray singles = new JSONArray();
            JSONObject tmp;
            for (Single single : mSelectSingleMap.values()) {
                tmp = new JSONObject();
                tmp.put(TREE_JSON_ID_KEY, single.mId);
                singles.put(tmp);
            }
            json.put("questions", singles);

            JSONArray videos = new JSONArray();
            for (Video video : mSelectVideoMap.values()) {
                tmp = new JSONObject();
                tmp.put(TREE_JSON_HTML_KEY, video.mHtml);
                tmp.put("rawUrl", video.mVideo);
                tmp.put(TREE_JSON_THUMBNAIL_KEY, video.mThumbnail);
                tmp.put(TREE_JSON_TITLE_KEY, video.mTitle);
                tmp.put(TREE_JSON_SITE_KEY, video.mSite);
                tmp.put("ID", video.mID);
                videos.put(tmp);
            }
            json.put("videos", videos);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    @Override
    public String getShowTool() {
        return mWebViewTool;
    }

    @Override
    public void setShowTool(String tool) {
        mWebViewTool = tool;
    }

    @Override
    public int getStage() {
        return mGrade;
    }

    @Override
    public void setAllSingleList(List<Single> allSingleList) {
        // A null list is ignored so mAllSingleList is never null.
        if (allSingleList != null) {
            mAllSingleList = allSingleList;
        }
    }

    @Override
    public void setSelectSubject(Subject subject) {
        mSubject = subject;
    }

    @Override
    public void setChooseStage(int grade) {
        // The same value goes to both the stage used by updateTextbookByJson and the key part of
        // every textbook preference.
        mGrade = grade;
        mChooseStage = grade;
    }

    @Override
    public void showAssignPrepareFragment(PrepareFragment fragment) {

        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(fragment);

        AssignPrepareFragment apf = (AssignPrepareFragment) findFragment("AssignPrepareFragment");
        if (apf == null) {
            apf = AssignPrepareFragment.newInstance();
            ft.add(R.id.container, apf, "AssignPrepareFragment")
                    .addToBackStack(TAG);
        } else {
            if (apf.isHidden()) {
                ft.show(apf);
            }
            apf.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public User getCurrentUser() {
        // Reloads the user through the inherited refreshUser only when none is held yet.
        if (null == mUser) {
            refreshUser();
        }
        return mUser;
    }

    @Override
    public void showPublishFragment(AssignmentsPreviewFragment assignmentsPreviewFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsPreviewFragment);

        PreparePublishFragment apf = (PreparePublishFragment) findFragment("PreparePublishFragment");
        if (apf == null) {
            apf = PreparePublishFragment.newInstance();
            ft.add(R.id.container, apf, "PreparePublishFragment")
                    .addToBackStack(TAG);
        } else {
            if (apf.isHidden()) {
                ft.show(apf);
            }
            apf.onFragmentResume();
        }

        ft.commit();
    }


    @Override
    public void showHomeworkPreviewFragment(AssignmentsPreviewFragment assignmentsPreviewFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // The caller is hidden through the activity's hide helper, not as a step of ft.
        hide(assignmentsPreviewFragment);

        HomeWorkPreviewFragment hwpf = (HomeWorkPreviewFragment) findFragment("HomeWorkPreviewFragment");
        if (hwpf == null) {

            hwpf = HomeWorkPreviewFragment.newInstance();
            ft.add(R.id.container, hwpf, "HomeWorkPreviewFragment")
                    .addToBackStack(TAG);
        } else {
            if (hwpf.isHidden()) {
                ft.show(hwpf);
            }
            hwpf.onFragmentResume();
        }
        ft.commit();

    }

    @Override
    public void showAssignmentsSinglePreviewFragment(AssignmentsPreviewFragment assignmentsPreviewFragment) {
        // Pops the top back-stack entry synchronously so the pop is finished before the new
        // transaction is built.
        getSupportFragmentManager().popBackStackImmediate();

        FragmentTransaction ft = getSupportFragmentTransaction();
        AssignmentsSinglePreviewFragment fragment = (AssignmentsSinglePreviewFragment) findFragment("AssignmentsSinglePreviewFragment");
        if (fragment == null) {
            fragment = AssignmentsSinglePreviewFragment.newInstance();
            // The prepare flag is set before adding, so the new fragment has it from its first
            // lifecycle call.
            fragment.setIsPrepareFlag(true);
            ft.add(R.id.container, fragment, "AssignmentsSinglePreviewFragment")
                    .addToBackStack(TAG);
        } else {
            // A reused instance gets the flag again, since it may have been set differently by
            // another path.
            fragment.setIsPrepareFlag(true);
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showAssignmentsTextbookFragment(AssignmentsPreviewFragment assignmentsPreviewFragment) {
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();
        AssignPrepareFragment fragment = (AssignPrepareFragment) findFragment("AssignPrepareFragment");
        if (fragment == null) {
            fragment = AssignPrepareFragment.newInstance();
            ft.add(R.id.container, fragment, "AssignPrepareFragment")
                    .addToBackStack(TAG);
        } else {
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public List<Single> getAllSingleList() {
        return mAllSingleList;
    }

    @Override
    public void showAssignmentsPreviewFragment(HomeWorkPreviewFragment homeWorkPreviewFragment) {
        getSupportFragmentManager().popBackStackImmediate();

        FragmentTransaction ft = getSupportFragmentTransaction();
        AssignmentsPreviewFragment fragment = (AssignmentsPreviewFragment) findFragment("AssignmentsPreviewFragment");
        if (fragment == null) {
            fragment = AssignmentsPreviewFragment.newInstance();
            fragment.setIsPrepareFlag(true);
            ft.add(R.id.container, fragment, "AssignmentsPreviewFragment")
                    .addToBackStack(TAG);
        } else {
            fragment.setIsPrepareFlag(true);
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showAssignmentsSinglePreviewFragment(HomeWorkPreviewFragment homeWorkPreviewFragment) {
        getSupportFragmentManager().popBackStackImmediate();


        FragmentTransaction ft = getSupportFragmentTransaction();
        AssignmentsSinglePreviewFragment fragment = (AssignmentsSinglePreviewFragment) findFragment("AssignmentsSinglePreviewFragment");
        if (fragment == null) {
            fragment = AssignmentsSinglePreviewFragment.newInstance();
            fragment.setIsPrepareFlag(true);
            ft.add(R.id.container, fragment, "AssignmentsSinglePreviewFragment")
                    .addToBackStack(TAG);
        } else {
            fragment.setIsPrepareFlag(true);
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showAssignmentsPreviewFragment(AssignmentsSinglePreviewFragment assignmentsSinglePreviewFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsSinglePreviewFragment);

        AssignmentsPreviewFragment apf = (AssignmentsPreviewFragment) findFragment("AssignmentsPreviewFragment");
        if (apf == null) {
            apf = AssignmentsPreviewFragment.newInstance();
            apf.setIsPrepareFlag(true);
            ft.add(R.id.container, apf, "AssignmentsPreviewFragment")
                    .addToBackStack(TAG);
        } else {
            apf.setIsPrepareFlag(true);
            if (apf.isHidden()) {
                ft.show(apf);
            }
            apf.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showAssignmentsTextbookFragment(AssignmentsSinglePreviewFragment assignmentsSinglePreviewFragment) {
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();
        AssignPrepareFragment fragment = (AssignPrepareFragment) findFragment("AssignPrepareFragment");
        if (fragment == null) {
            fragment = AssignPrepareFragment.newInstance();
            ft.add(R.id.container, fragment, "AssignPrepareFragment")
                    .addToBackStack(TAG);
        } else {
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showHomeworkPreviewFragment(AssignmentsSinglePreviewFragment assignmentsSinglePreviewFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        hide(assignmentsSinglePreviewFragment);

        HomeWorkPreviewFragment hwpf = (HomeWorkPreviewFragment) findFragment("HomeWorkPreviewFragment");
        if (hwpf == null) {
            hwpf = HomeWorkPreviewFragment.newInstance();
            ft.add(R.id.container, hwpf, "HomeWorkPreviewFragment")
                    .addToBackStack(TAG);
        } else {
            if (hwpf.isHidden()) {
                ft.show(hwpf);
            }
            hwpf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void setTextbookVersion(String version) {
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-version", version);
    }

    @Override
    public void setTextbookVersionName(String versionName) {
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-version-name", versionName);
    }

    @Override
    public void updateTextbookByJson(BookTree.Book selectedBook) {
        if (selectedBook == null || selectedBook.grades == null || selectedBook.grades.size() == 0) {
            return;
        }
        // Calendar.MONTH is zero-based, so months 2 to 7 (March to August) count as the spring
        // term and all others as autumn.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // 按现在的时间给出缺省的教材
        boolean isSpringSeme = (month > 7 || month < 2) ? false : true;
        // Expected textbook seq: each grade gets two consecutive seq values, with the spring term
        // taking the higher one. For example, mGrade 3 in spring gives (3 - 1) * 2 + 2 = 6, and in
        // autumn it gives 5.
        int bookGrade = (mGrade - 1) * 2 + (isSpringSeme ? 2 : 1); // 期望的教材seq
        // Holds the entry currently being tested; the fallback below reads grades.get(0) directly
        // instead.
        BookTree.BookVersion bookVersion = null;
        // Set once a matching entry has been saved, so the fallback to the first entry is skipped.
        boolean hasMath = false;
        for (int i = 0; i < selectedBook.grades.size(); i++) {
            bookVersion = selectedBook.grades.get(i);
            int section = bookVersion.Seq;
            // First matching entry wins. For example, mGrade 7 in autumn gives bookGrade 13, which
            // matches seq 13 or seq 19; mGrade 10 in autumn gives bookGrade 19, which matches seq
            // 19, 13 or 14.
            if (section == bookGrade
                    || (section == PRIMARY_ALL && (bookGrade == 13 || bookGrade == 14))// 19 - 小学全
                    || (section == JUNIOR_ALL && (bookGrade == 15 || bookGrade == 16))// 20 - 初中全
                    || (section == SENIOR_ALL && (bookGrade == 17 || bookGrade == 18))// 21 - 高中全
                    || ((section == 13 || section == 14) && bookGrade == PRIMARY_ALL)
                    || ((section == 15 || section == 16) && bookGrade == JUNIOR_ALL)
                    || ((section == 17 || section == 18) && bookGrade == SENIOR_ALL)
                    ) {
                setTextbook(bookVersion.ID);
                setTextbookName(bookVersion.Name);
                hasMath = true;
                break;
            }
        }
        // With no match, the first entry of the list is saved, so a non-empty book always leaves a
        // textbook stored for the current stage.
        if (!hasMath) {
            setTextbook(selectedBook.grades.get(0).ID);
            setTextbookName(selectedBook.grades.get(0).Name);
        }
    }

    @Override
    public void showAssignmentsSinglePreviewFragment(AssignPrepareFragment assignmentsTextbookFragment, boolean isKonwledge) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsTextbookFragment);

        AssignmentsSinglePreviewFragment atf = (AssignmentsSinglePreviewFragment) findFragment("AssignmentsSinglePreviewFragment");
        if (atf == null) {
            atf = AssignmentsSinglePreviewFragment.newInstance();
            atf.setIsPrepareFlag(true);
            atf.setIsKnowledge(isKonwledge);
            // The slide and fade animations are set only when the fragment is newly added; a
            // reused fragment is shown without them.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, atf, "AssignmentsSinglePreviewFragment")
                    .addToBackStack(TAG);
        } else {
            atf.setIsPrepareFlag(true);
            // The knowledge flag is re-applied on every visit so a reused fragment reflects the
            // caller's current choice.
            atf.setIsKnowledge(isKonwledge);
            if (atf.isHidden()) {
                ft.show(atf);
            }
            atf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public Map<String, Single> getSingleQuestions() {
        // Returns the live map, so callers that change it change the selection directly.
        return mSelectSingleMap;
    }

    @Override
    public void removeAllSingleQuestions() {
        // Installs a new map rather than clearing the old one, so a map obtained earlier from
        // getSingleQuestions keeps its old contents and no longer tracks the selection.
        mSelectSingleMap = new LinkedHashMap<>();
    }

    @Override
    public void setSelectedChapterID(String chapterId) {
        // The chapter id is stored as the section code that getSectionCode returns.
        mSelectedSectionCode = chapterId;
    }

    @Override
    public Map<String, Video> getVideoQuestions() {
        return mSelectVideoMap;
    }

    @Override
    public <T> void addQuestion(T object) {
        try {
            if (object instanceof Single) {
                Single single = (Single) object;
                // A repeated id replaces the stored item but keeps its original position, since
                // LinkedHashMap re-insertion does not change order; objects of other types are
                // ignored.
                mSelectSingleMap.put(single.mId, single);
            } else if (object instanceof Video) {
                Video video = (Video) object;
                mSelectVideoMap.put(video.mID, video);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public <T> void removeQuestion(T object) {
        try {
            if (object instanceof Single) {
                Single single = (Single) object;
                // Removing an id that is not present does nothing.
                mSelectSingleMap.remove(single.mId);
            } else if (object instanceof Video) {
                Video video = (Video) object;
                mSelectVideoMap.remove(video.mID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public <T> void setQuestions(List<T> objectList, boolean isSingle) {

    }

    @Override
    public void setBookTree(BookTree bookTree) {
        // Kept only in memory, unlike the textbook choices, which go to preferences.
        mBookTree = bookTree;
    }

    @Override
    public BookTree getBookTree() {
        return mBookTree;
    }

    @Override
    public void setTextBookSeq(int seq) {
        // Stored for getTextBookSeq; -1 means no seq has been set yet.
        mTextBookSeq = seq;
    }

    @Override
    public int getTextBookSeq() {
        return mTextBookSeq;
    }
}
