/*
 * Hosts a teacher's flow for building and publishing an assignment, either from chosen questions
 * and videos or from a paper. It swaps fragments in one container and holds the state they share:
 * grade, stage and subject, textbook choice, paper fields, and the selected questions and videos.
 * Each fragment reaches that state and asks for the next screen through its Callback interface.
 * The textbook keys depend on the stage, so a grade is normally chosen through setChooseGrade
 * before the textbook getters and setters run. getPublishJson and getExerciseName then read the
 * selection maps that addQuestion, removeQuestion and setQuestions fill.
 */
package com.zendeza.cloud.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.model.PaperDetail;
import com.zendeza.cloud.model.Single;
import com.zendeza.cloud.model.Video;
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
 * One object serves every fragment's Callback, so each getter and setter below works on the same
 * fields whichever fragment calls it.
 */
public class AssignmentsActivity extends CloudActivity implements
        AssignmentsTextbookFragment.Callback, AssignmentsChooseFragment.Callback, AssignmentsStyleFragment.Callback, AssignmentsPreviewFragment.Callback, HomeWorkPreviewFragment.Callback
        , AssignmentsPublishFragment.Callback, AssignmentsMessageFragment.Callback, AssignmentsPaperFragment.Callback, AssignmentsPreviewPaperFragment.Callback,
        AssignmentsPublishPaperFragment.Callback, CollectionFragment.Callback, AssignmentsSinglePreviewFragment.Callback
{
    /**
     * Also used as the name of every back-stack entry added in this activity.
     */
    public static final String TAG = "AssignmentsActivity";

    /**
     * Stored by setBookTree and read by setDefaultTextBook; null until a fragment supplies it.
     */
    private BookTree mBookTree;

    /**
     * Subject digits chosen by the user; setChooseSubject and setChooseGrade join them with the
     * stage to form mSubjectCode.
     */
    private int mChooseSubject;

    /**
     * Derived from the grade in setChooseGrade as 1, 2 or 3; it stays 0 until a positive grade is
     * set, and it is part of every textbook preference key.
     */
    private int mChooseStage;

    /**
     * Stays -1 until setTextBookSeq stores a sequence.
     */
    private int mTextBookSeq = -1;

    /**
     * Short form that setDefaultTextBook accepts when a book's name only contains it.
     */
    public static final String ARGS_DEFAULT_VERSION = "人教";

    /**
     * Full name that setDefaultTextBook accepts as an exact match, ending its search at once.
     */
    public static final String ARGS_DEFAULT_VERSION_NAME = "人教版";

    /**
     * Holds either the joined stage and subject code or a value written directly by setSubject,
     * whichever was written last.
     */
    private int mSubjectCode;

    /**
     * Grade as given to setChooseGrade; updateTextbookByJson turns it into the expected textbook
     * section.
     */
    private int mGrade;

    private String mExerciseName;

    /**
     * Zero means no time limit has been set yet; getMinute then substitutes 60.
     */
    private int mMinute = 0;

    private int mPaperPoint;

    private String mPaperName;

    /**
     * Replaced by reference in setPaperDetailList, so the caller and this activity share the same
     * list object.
     */
    private List<PaperDetail> mPaperDetails = Lists.newArrayList();

    /**
     * Replaced by reference in setSelectQuestions; getSelectQusetions returns that same object.
     */
    private List<PaperDetail> mSelectQuestions = Lists.newArrayList();

    /**
     * Read from the intent in onCreate, where it picks CollectionFragment over
     * AssignmentsChooseFragment as the first screen.
     */
    private boolean mIsCollection = false;

    private String mClassesStr;

    private String mPaperId;

    /**
     * Paper detail response kept by setPaperDetail and returned by getDeatil.
     */
    private JSONObject mJSONObject = null;

    private boolean mIsReadOnly = false;

    /**
     * Starts true until a fragment calls setNeedRefresh.
     */
    private boolean mNeedRefresh = true;

    private int mPosition;

    /**
     * String form of the last non-null JSON passed to setQueryJSON.
     */
    private String mQueryJsonStr;

    private boolean mIsSingle = false;

    private int mCollectionCount = 0;

    /**
     * Keyed by each question's mId, so adding the same id twice keeps one entry; the LinkedHashMap
     * keeps insertion order, which is the order getPublishJson writes.
     */
    private Map<String, Single> mSelectSingleMap = new LinkedHashMap<String, Single>();

    /**
     * Keyed by each video's mID, with the same collapsing of duplicates and the same ordering as
     * the question map.
     */
    private Map<String, Video> mSelectVideoMap = new LinkedHashMap<String, Video>();

    private String mWebViewTool;

    /**
     * Only replaced by a non-null list, so getAllSingleList never returns null.
     */
    private List<Single> mAllSingleList = Lists.newArrayList();

    public static final String WEBVIEW_TOOL_CHECK = "check";

    public static final String WEBVIEW_TOOL_DELETE = "delete";

    /**
     * Section codes that updateTextbookByJson treats as matching sections 13 or 14, 15 or 16, and
     * 17 or 18, and the other way round.
     */
    public static final int PRIMARY_ALL = 19;

    public static final int JUNIOR_ALL = 20;

    public static final int SENIOR_ALL = 21;

    /**
     * Difficulty levels numbered from 1 to 5.
     */
    public static final int DIFFICULTLY_VERY_EASY = 1;

    public static final int DIFFICULTLY_EASY = 2;

    public static final int DIFFICULTLY_NORMAL = 3;

    public static final int DIFFICULTLY_HARD = 4;

    public static final int DIFFICULTLY_VERY_HARD = 5;

    /**
     * Key and value names for the tree JSON, kept as constants that other classes can reference.
     */
    public static final String TREE_JSON_COUNT_KEY = "count";

    public static final String TREE_JSON_TYPE_VIDEO = "video";

    public static final String TREE_JSON_PAGE_KEY = "page";

    public static final String TREE_JSON_TYPE_KEY = "type";

    public static final String TREE_JSON_THUMBNAIL_KEY = "thumbnail";
    public static final String TREE_JSON_SITE_KEY = "site";
    public static final String TREE_JSON_PARENT_CODE = "parent_code";
    public static final String TREE_JSON_HTML_KEY = "html";
    public static final String TREE_JSON_TITLE_KEY = "title";
    public static final String TREE_JSON_TYPE_EXERCISE = "exercise";
    public static final String TREE_JSON_ID_KEY = "id";
    public static final String TREE_JSON_QUERY_KEY = "query";
    public static final String TREE_JSON_IS_POINT = "isPoint";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide R.id.container, since every fragment below is placed in it.
        setContentView(R.layout.activity_assignments);

        // mUser is inherited; its mId is part of every textbook preference key and the result of
        // getUserID.
        mUser = getIntent().getParcelableExtra("extra-args-user");
        mIsCollection = getIntent().getBooleanExtra("isCollection", false);
        mIsReadOnly = getIntent().getBooleanExtra("isReadOnly", false);
        mCollectionCount = getIntent().getIntExtra("collectionCount",0);
        refreshUser();
        // The first fragment is installed with replace and without a back-stack entry, so it stays
        // as the bottom screen of the flow.
        if (mIsCollection) {
            CollectionFragment astf = CollectionFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, astf, "CollectionFragment").commit();
        } else {
            AssignmentsChooseFragment astf = AssignmentsChooseFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, astf, "AssignmentsChooseFragment").commit();
        }
    }

    @Override
    public String getSchoolName() {
        // Falls back to an empty string when there is no user or the school name is empty.
        return mUser != null && !TextUtils.isEmpty(mUser.mSchool.mName)
                ? mUser.mSchool.mName
                : "";
    }

    @Override
    public String getUserNickName() {
        return mUser != null && !TextUtils.isEmpty(mUser.mNickName) ? mUser.mNickName : "";
    }

    @Override
    public String getTextbookVersion() {
        // The key combines user id and stage, for example user 42 at stage 2 reads
        // "42-stage-2-text-book-version", so each stage keeps its own textbook choice.
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-version");
    }

    @Override
    public void setTextbookVersion(String version) {
        // Written under the same key that getTextbookVersion reads; a later stage change switches
        // to a different key.
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-version",
                version);
    }

    @Override
    public String getTextbookVersionName() {
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-version-name");
    }

    @Override
    public void setTextbookVersionName(String versionName) {
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-version-name",
                versionName);
    }

    @Override
    public String getTextbook() {
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book");
    }

    @Override
    public String getTextbookName() {
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-name");

    }

    @Override
    public void setQueryJSON(JSONObject json) {
        // A null JSON is ignored and the previous string is kept.
        if (json != null) {
            mQueryJsonStr = json.toString();
        }
    }


    @Override
    public void setTextbook(String textbook) {
        // Paired with setTextbookName; updateTextbookByJson writes both together.
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book",
                textbook);
    }

    @Override
    public void setTextbookName(String textbookName) {
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-stage-" + mChooseStage + "-text-book-name",
                textbookName);
    }

    @Override
    public void setDefaultTextBook() {
        // Picks a default book from the tree, saves its id and name as the version, then chooses a
        // grade section inside it.
        try {
            BookTree bookTree = getBookTree();
            if (bookTree != null && bookTree.books != null && bookTree.books.size() != 0) {
                BookTree.Book defaultBook = null;
                // An exact name match breaks out at once, but a name that only contains the short
                // form is remembered and the search goes on, so an exact match later in the list
                // still wins and among partial matches the last one is kept.
                for (BookTree.Book book : bookTree.books) {

                    if (book.name.equals(ARGS_DEFAULT_VERSION_NAME)) {
                        defaultBook = book;
                        break;
                    }

                    if (book.name.contains(ARGS_DEFAULT_VERSION)) {
                        defaultBook = book;
                        continue;
                    }

                }

                if (defaultBook == null) {
                    // With neither kind of match, the first book in the tree becomes the default.
                    defaultBook = bookTree.books.get(0);
                }

                if (defaultBook != null) {
                    setTextbookVersion(defaultBook.id);
                    setTextbookVersionName(defaultBook.name);
                }
                // Chooses the textbook section inside the chosen book, using the current grade and
                // month.
                updateTextbookByJson(defaultBook);
            }
        } catch (Exception e) {
            // Any exception from the lookup or the writes is printed and not thrown on.
            e.printStackTrace();
        }


    }

    @Override
    public void updateTextbookByJson(BookTree.Book selectedBook) {
        if (selectedBook != null && selectedBook.grades != null && selectedBook.grades.size() != 0) {
            // Calendar.MONTH counts from 0, so the first-semester test covers September to
            // December (8 to 11) and January and February (0 and 1).
            int month = Calendar.getInstance().get(Calendar.MONTH);
            int semester = month > 7 || month < 2
                    ? 1
                    : 2;
            // Two sections per grade: grade 3 in October gives month 9, semester 1 and section
            // (3-1)*2+1 = 5, while grade 7 in April gives month 3, semester 2 and section 14.
            int expectedSec = ((mGrade - 1) * 2) + semester;

            for (int i = 0; i < selectedBook.grades.size(); i++) {
                BookTree.BookVersion bookVersion = selectedBook.grades.get(i);
                int section = bookVersion.Seq;
                // Either an exact section match or one of the combined codes counts. For example,
                // section 19 is accepted when the expected section is 13 or 14, and section 13 is
                // accepted when the expected section is 19.
                if (section == expectedSec
                        || (section == PRIMARY_ALL && (expectedSec == 13 || expectedSec == 14))
                        || (section == JUNIOR_ALL && (expectedSec == 15 || expectedSec == 16))
                        || (section == SENIOR_ALL && (expectedSec == 17 || expectedSec == 18))
                        || ((section == 13 || section == 14) && expectedSec == PRIMARY_ALL)
                        || ((section == 15 || section == 16) && expectedSec == JUNIOR_ALL)
                        || ((section == 17 || section == 18) && expectedSec == SENIOR_ALL)
                        ) {
                    // The first matching entry in list order wins.
                    setTextbook(bookVersion.ID);
                    setTextbookName(bookVersion.Name);
                    return;
                }
            }
            // When no entry matches, the first grade entry of the book is stored instead.
            setTextbook(selectedBook.grades.get(0).ID);
            setTextbookName(selectedBook.grades.get(0).Name);
        }
    }

    @Override
    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
    }

    @Override
    public void showAssignmentsSinglePreviewFragment(AssignmentsTextbookFragment assignmentsTextbookFragment, boolean isKnowledge) {
        // Each show method follows the same pattern: hide the calling fragment, find the target by
        // tag, then either add a new one with a back-stack entry or show the existing one and call
        // its onFragmentResume, all in one commit.
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsTextbookFragment);

        AssignmentsSinglePreviewFragment atf =
                (AssignmentsSinglePreviewFragment) findFragment("AssignmentsSinglePreviewFragment");
        if (atf == null) {
            atf = AssignmentsSinglePreviewFragment.newInstance();
            atf.setIsKnowledge(isKnowledge);
            // The slide and fade animations are set only when the fragment is first added; showing
            // an existing one uses none.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right).
                    add(R.id.container, atf, "AssignmentsSinglePreviewFragment").addToBackStack(TAG);
        } else {
            // The knowledge flag is refreshed on a reused fragment too, before it resumes.
            atf.setIsKnowledge(isKnowledge);
            if (atf.isHidden()) {
                ft.show(atf);
            }
            atf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public boolean getNeedRefresh() {
        return mNeedRefresh;
    }

    @Override
    public String getPaperName() {
        // An empty name is replaced by the default title string, which is stored so later calls
        // return it directly.
        if (TextUtils.isEmpty(mPaperName)) {
            mPaperName = getString(R.string.assignment_paper_middletitle);
        }
        return mPaperName;
    }

    @Override
    public List<PaperDetail> getSelectQusetions() {
        // Returns the stored list itself, so changes by the caller show up here.
        return mSelectQuestions;
    }

    @Override
    public List<PaperDetail> getPaperDetailList() {
        return mPaperDetails;
    }

    @Override
    public int getSubject() {
        return mSubjectCode;
    }

    @Override
    public int getTotalPoint() {
        return mPaperPoint;
    }

    @Override
    public String getPaperId() {
        return mPaperId;
    }

    @Override
    public void setPaperId(String qid) {
        mPaperId = qid;
    }

    @Override
    public void setSubject(int subjectCode) {
        mSubjectCode = subjectCode;
    }

    @Override
    public void setPaperName(String paperNameame) {
        mPaperName =paperNameame;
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
    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    public String getTeacherID() {
        return mUser != null ? String.valueOf(mUser.mId) : "";
    }

    @Override
    public boolean getIsCollection() {
        return mIsCollection;
    }

    @Override
    public boolean getIsReadOnly() {
        return mIsReadOnly;
    }

    @Override
    public void setIsCollection(boolean isCollection) {
        mIsCollection = isCollection;
    }

    @Override
    public void setPaperPoint(int point) {
        mPaperPoint = point;
    }

    @Override
    public void setSelectQuestions(List<PaperDetail> paperDetailList) {
        mSelectQuestions = paperDetailList;
    }

    @Override
    public void setPaperDetailList(List<PaperDetail> paperDetailList) {
        mPaperDetails = paperDetailList;
    }

    @Override
    public void setChooseSubject(int subject) {
        mChooseSubject = subject;
        // Joins the digits as text: stage 2 and subject 5 give "25", so 25, while subject 12 gives
        // 212.
        mSubjectCode = Integer.parseInt(String.valueOf(mChooseStage) + String.valueOf(mChooseSubject));
    }

    @Override
    public void setChooseGrade(int grade) {
        mGrade = grade;
        // Grades 1 to 6 map to stage 1, 7 to 10 to stage 2, and anything above 10 to stage 3; a
        // grade of 0 or less leaves the stage as it was.
        if (grade > 0) {
            if (grade >= 1 && grade < 7) {
                mChooseStage = 1;
            } else if (grade >= 7 && grade <= 10) {
                mChooseStage = 2;
            } else {
                mChooseStage = 3;
            }
        }
        // The subject code is rebuilt here because the stage may have changed.
        mSubjectCode = Integer.parseInt(String.valueOf(mChooseStage) + String.valueOf(mChooseSubject));
        // A grade change drops every selected question and video.
        mSelectSingleMap.clear();
        mSelectVideoMap.clear();
    }

    @Override
    public void setIsReadOnly(boolean isReadOnly) {
        mIsReadOnly = isReadOnly;
    }

    @Override
    public void setChooseClasses(String classesStr) {
        mClassesStr = classesStr;
    }

    @Override
    public int getGrade() {
        return mGrade;
    }

    @Override
    public void showTextbookFragment(AssignmentsChooseFragment chooseFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // The textbook screen can be reached from the choose screen or from the style screen, and
        // both paths use the same tag, so at most one such fragment is kept.
        ft.hide(chooseFragment);

        AssignmentsTextbookFragment atf =
                (AssignmentsTextbookFragment) findFragment("AssignmentsTextbookFragment");
        if (atf == null) {
            atf = AssignmentsTextbookFragment.newInstance();
            ft.add(R.id.container, atf, "AssignmentsTextbookFragment").addToBackStack(TAG);
        } else {
            if (atf.isHidden()) {
                ft.show(atf);
            }
            atf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showStyleFragment(AssignmentsChooseFragment assignmentsChooseFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsChooseFragment);

        AssignmentsStyleFragment atf =
                (AssignmentsStyleFragment) findFragment("AssignmentsStyleFragment");

        if (atf == null) {
            atf = AssignmentsStyleFragment.newInstance();
            ft.add(R.id.container, atf, "AssignmentsStyleFragment").addToBackStack(TAG);
        } else {
            if (atf.isHidden()) {
                ft.show(atf);
            }
            atf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showTextbookFragment(AssignmentsStyleFragment assignmentsStyleFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsStyleFragment);

        AssignmentsTextbookFragment atf =
                (AssignmentsTextbookFragment) findFragment("AssignmentsTextbookFragment");

        if (atf == null) {
            atf = AssignmentsTextbookFragment.newInstance();
            ft.add(R.id.container, atf, "AssignmentsTextbookFragment").addToBackStack(TAG);
        } else {
            if (atf.isHidden()) {
                ft.show(atf);
            }
            atf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showMessageFragment(AssignmentsStyleFragment assignmentsStyleFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsStyleFragment);

        AssignmentsMessageFragment atf =
                (AssignmentsMessageFragment) findFragment("AssignmentsMessageFragment");

        if (atf == null) {
            atf = AssignmentsMessageFragment.newInstance();
            ft.add(R.id.container, atf, "AssignmentsMessageFragment").addToBackStack(TAG);
        } else {
            if (atf.isHidden()) {
                ft.show(atf);
            }
            atf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showPaperFragment(AssignmentsStyleFragment assignmentsStyleFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsStyleFragment);

        AssignmentsPaperFragment atf =
                (AssignmentsPaperFragment) findFragment("AssignmentsPaperFragment");

        if (atf == null) {
            atf = AssignmentsPaperFragment.newInstance();
            ft.add(R.id.container, atf, "AssignmentsPaperFragment").addToBackStack(TAG);
        } else {
            if (atf.isHidden()) {
                ft.show(atf);
            }
            atf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showPreviewFragment(AssignmentsTextbookFragment assignmentsTextbookFragment) {
        // The textbook fragment is told it is pausing before it is hidden, because a hide alone
        // does not pause it.
        assignmentsTextbookFragment.onFragmentPause();
        FragmentTransaction ft = getSupportFragmentTransaction();

        ft.hide(assignmentsTextbookFragment);

        AssignmentsPreviewFragment apf = (AssignmentsPreviewFragment)
                findFragment("AssignmentsPreviewFragment");
        if (apf == null) {
            apf = AssignmentsPreviewFragment.newInstance();
            ft.add(R.id.container, apf, "AssignmentsPreviewFragment").addToBackStack(TAG);
        } else {
            if (apf.isHidden()) {
                ft.show(apf);
            }
            apf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showPublishFragment(AssignmentsPreviewFragment assignmentsPreviewFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsPreviewFragment);

        AssignmentsPublishFragment apf = (AssignmentsPublishFragment)
                findFragment("AssignmentsPublishFragment");
        if (apf == null) {
            apf = AssignmentsPublishFragment.newInstance();
            ft.add(R.id.container, apf, "AssignmentsPublishFragment").addToBackStack(TAG);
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
        // The preview fragment is hidden through the activity's own hide helper and not through
        // this transaction, so that step is not part of this commit.
        hide(assignmentsPreviewFragment);

        HomeWorkPreviewFragment hwpf =
                (HomeWorkPreviewFragment) findFragment("HomeWorkPreviewFragment");
        if (hwpf == null) {
            hwpf = HomeWorkPreviewFragment.newInstance();
            ft.add(R.id.container, hwpf, "HomeWorkPreviewFragment").addToBackStack(TAG);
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
        // Pops the top back-stack entry at once, before the new transaction is built, so the
        // screens it added are gone before the target is found or added.
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();

        AssignmentsSinglePreviewFragment fragment = (AssignmentsSinglePreviewFragment) findFragment("AssignmentsSinglePreviewFragment");
        if (fragment == null) {
            fragment = AssignmentsSinglePreviewFragment.newInstance();
            ft.add(R.id.container, fragment, "AssignmentsSinglePreviewFragment").addToBackStack(TAG);
        } else {
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showAssignmentsTextbookFragment(AssignmentsPreviewFragment assignmentsPreviewFragment) {
        // After the pop, the textbook fragment found by tag is usually the earlier one, which is
        // shown again and resumed.
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();

        AssignmentsTextbookFragment fragment = (AssignmentsTextbookFragment) findFragment("AssignmentsTextbookFragment");
        if (fragment == null) {
            fragment = AssignmentsTextbookFragment.newInstance();
            ft.add(R.id.container, fragment, "AssignmentsTextbookFragment").addToBackStack(TAG);
        } else {
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public String getExerciseName() {
        // When selections come from both mFrom sources the multi-exercise label is used; otherwise
        // the user's name, or the default name when it is empty.
        return isMultiExercise()
                ? getString(R.string.multi_exercise)
                : TextUtils.isEmpty(mExerciseName)
                ? getString(R.string.assignment_default_exercise_name)
                : mExerciseName;
    }

    @Override
    public void setExerciseName(CharSequence name) {
        // Stored trimmed, so a name of only spaces becomes empty and getExerciseName gives the
        // default; name must not be null.
        mExerciseName = name.toString().trim();
    }

    @Override
    public long getStartDate() {
        // The start is the current time in milliseconds.
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime().getTime();
    }

    @Override
    public long getDueDate() {
        Calendar calendar = Calendar.getInstance();
        // Due three days ahead at 08:00 local time, with seconds and milliseconds left as they are
        // now; asked on the 10th at 15:20:07, it gives the 13th at 08:00:07.
        calendar.add(Calendar.DATE, 3);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime().getTime();
    }

    @Override
    public String getClassesStr() {
        return mClassesStr;
    }

    @Override
    public void setMinute(int minute) {
        mMinute = minute;
    }

    @Override
    public int getMinute() {
        // An unset time of 0 becomes 60 and is stored, so it sticks for later calls.
        if (mMinute == 0) {
            mMinute = 60;
        }
        return mMinute;
    }

    @Override
    public int getChooseSubject() {
        return mChooseSubject;
    }

    @Override
    public String getPublishJson() {
        // Builds
        // {"questions":[{"id":...}],"videos":[{"html","rawUrl","thumbnail","title","site","ID"}]};
        // empty maps give two empty arrays.
        JSONObject json = new JSONObject();
        try {
            JSONArray singles = new JSONArray();

            // Only question ids are sent; videos carry their full fields.
            for (Single single : mSelectSingleMap.values()) {
                JSONObject tmp = new JSONObject();
                tmp.put("id", single.mId);
                singles.put(tmp);
            }
            json.put("questions", singles);

            JSONArray videos = new JSONArray();

            for (Video video : mSelectVideoMap.values()) {
                JSONObject tmp = new JSONObject();
                tmp.put("html", video.mHtml);
                tmp.put("rawUrl", video.mVideo);
                tmp.put("thumbnail", video.mThumbnail);
                tmp.put("title", video.mTitle);
                tmp.put("site", video.mSite);
                tmp.put("ID", video.mID);
                videos.put(tmp);
            }
            json.put("videos", videos);

        } catch (JSONException e) {
            // On a JSONException the error is printed and whatever was already built is returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getShowTool() {
        return mWebViewTool;
    }

    @Override
    public void setAllSingleList(List<Single> allSingleList) {
        // A null list is ignored and the previous list kept.
        if (allSingleList != null)
            mAllSingleList = allSingleList;
    }

    @Override
    public void showAssignmentsPreviewFragment(AssignmentsSinglePreviewFragment assignmentsSinglePreviewFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(assignmentsSinglePreviewFragment);

        AssignmentsPreviewFragment apf = (AssignmentsPreviewFragment)
                findFragment("AssignmentsPreviewFragment");
        if (apf == null) {
            apf = AssignmentsPreviewFragment.newInstance();
            ft.add(R.id.container, apf, "AssignmentsPreviewFragment").addToBackStack(TAG);
        } else {
            if (apf.isHidden()) {
                ft.show(apf);
            }
            apf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showAssignmentsTextbookFragment(AssignmentsSinglePreviewFragment assignmentsSinglePreviewFragment) {
        // Same pop-then-show sequence as the preview variant, but reached from the single-question
        // preview.
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();

        AssignmentsTextbookFragment fragment = (AssignmentsTextbookFragment) findFragment("AssignmentsTextbookFragment");
        if (fragment == null) {
            fragment = AssignmentsTextbookFragment.newInstance();
            ft.add(R.id.container, fragment, "AssignmentsTextbookFragment").addToBackStack(TAG);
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
        // As in the other homework-preview path, the caller is hidden through the inherited
        // helper, outside this transaction.
        hide(assignmentsSinglePreviewFragment);

        HomeWorkPreviewFragment hwpf =
                (HomeWorkPreviewFragment) findFragment("HomeWorkPreviewFragment");
        if (hwpf == null) {
            hwpf = HomeWorkPreviewFragment.newInstance();
            ft.add(R.id.container, hwpf, "HomeWorkPreviewFragment").addToBackStack(TAG);
        } else {
            if (hwpf.isHidden()) {
                ft.show(hwpf);
            }
            hwpf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public List<Single> getAllSingleList() {
        return mAllSingleList;
    }

    @Override
    public void showAssignmentsPreviewFragment(HomeWorkPreviewFragment homeWorkPreviewFragment) {
        // Pops the top entry so the homework preview goes away before the preview fragment is
        // shown again.
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();

        AssignmentsPreviewFragment fragment = (AssignmentsPreviewFragment) findFragment("AssignmentsPreviewFragment");
        if (fragment == null) {
            fragment = AssignmentsPreviewFragment.newInstance();
            ft.add(R.id.container, fragment, "AssignmentsPreviewFragment").addToBackStack(TAG);
        } else {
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
            ft.add(R.id.container, fragment, "AssignmentsSinglePreviewFragment").addToBackStack(TAG);
        } else {
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void setIsSingle(boolean isSingle) {
        mIsSingle = isSingle;
    }

    @Override
    public void setShowTool(String tool) {
        mWebViewTool = tool;
    }

    @Override
    public int getStage() {
        return mChooseStage;
    }

    @Override
    public void showPreviewPaper(AssignmentsPaperFragment assignmentsPaperFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();

        ft.hide(assignmentsPaperFragment);

        AssignmentsPreviewPaperFragment hwpf =
                (AssignmentsPreviewPaperFragment) findFragment("AssignmentsPreviewPaperFragment");
        if (hwpf == null) {
            hwpf = AssignmentsPreviewPaperFragment.newInstance();
            ft.add(R.id.container, hwpf, "AssignmentsPreviewPaperFragment").addToBackStack(TAG);
        } else {
            if (hwpf.isHidden()) {
                ft.show(hwpf);
            }
            hwpf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showCollectionFragment(AssignmentsPaperFragment assignmentsPaperFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();

        ft.hide(assignmentsPaperFragment);

        CollectionFragment fragment = (CollectionFragment) findFragment("CollectionFragment");
        if (fragment == null) {
            fragment = CollectionFragment.newInstance();
            // Marks a newly made collection fragment as opened from the paper flow.
            fragment.setFromPaperAssignment(true);
            ft.add(R.id.container, fragment, "CollectionFragment").addToBackStack(TAG);
        } else {
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        // Set again here so that a reused fragment also gets the flag, whatever it held before.
        fragment.setFromPaperAssignment(true);

        ft.commit();
    }

    @Override
    public void showPublishPaperFragment(AssignmentsPreviewPaperFragment assignmentsPreviewPaperFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();

        ft.hide(assignmentsPreviewPaperFragment);

        AssignmentsPublishPaperFragment hwpf =
                (AssignmentsPublishPaperFragment) findFragment("AssignmentsPublishPaperFragment");
        if (hwpf == null) {
            hwpf = AssignmentsPublishPaperFragment.newInstance();
            ft.add(R.id.container, hwpf, "AssignmentsPublishPaperFragment").addToBackStack(TAG);
        } else {
            if (hwpf.isHidden()) {
                ft.show(hwpf);
            }
            hwpf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showCollectionFragment(AssignmentsPreviewPaperFragment assignmentsPreviewPaperFragment) {
        // This path does not set the paper-assignment flag; a reused fragment keeps its earlier
        // value.
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();

        CollectionFragment fragment = (CollectionFragment) findFragment("CollectionFragment");
        if (fragment == null) {
            fragment = CollectionFragment.newInstance();
            ft.add(R.id.container, fragment, "CollectionFragment").addToBackStack(TAG);
        } else {
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public long getUserID() {
        return mUser.mId;
    }

    @Override
    public int getCollectionCount() {
        return mCollectionCount;
    }

    @Override
    public JSONObject getDeatil() {
        return mJSONObject;
    }

    @Override
    public void setPaperDetail(JSONObject response) {
        mJSONObject = response;
    }

    @Override
    public void showAssignmentsPreviewPaper(CollectionFragment collectionFragment) {
        FragmentTransaction ft = getSupportFragmentTransaction();

        ft.hide(collectionFragment);

        AssignmentsPreviewPaperFragment hwpf =
                (AssignmentsPreviewPaperFragment) findFragment("AssignmentsPreviewPaperFragment");
        if (hwpf == null) {
            hwpf = AssignmentsPreviewPaperFragment.newInstance();
            ft.add(R.id.container, hwpf, "AssignmentsPreviewPaperFragment").addToBackStack(TAG);
        } else {
            if (hwpf.isHidden()) {
                ft.show(hwpf);
            }
            hwpf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showAssignmentsPaper(CollectionFragment collectionFragment) {
        // The pop runs first; then the collection fragment is removed, not just hidden, in the
        // same commit that shows the paper fragment.
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();

        ft.remove(collectionFragment);

        AssignmentsPaperFragment apf = (AssignmentsPaperFragment)
                findFragment("AssignmentsPaperFragment");
        if (apf == null) {
            apf = AssignmentsPaperFragment.newInstance();
            ft.add(R.id.container, apf, "AssignmentsPaperFragment").addToBackStack(TAG);
        } else {
            if (apf.isHidden()) {
                ft.show(apf);
            }
            apf.onFragmentResume();
        }
        ft.commit();
    }

    /**
     * True when the selected videos and questions together include both an mFrom of 0 and an mFrom
     * of 1; empty maps give false.
     */
    private boolean isMultiExercise() {
        boolean result = true;
        boolean hasTextbook = false, hasKnowledge = false;
        if (mSelectVideoMap != null) {

            for (Video video : mSelectVideoMap.values()) {
                if (video.mFrom == 0) {
                    hasTextbook = true;
                }

                if (video.mFrom == 1) {
                    hasKnowledge = true;
                }

                // Returns at once when both sources have been seen in the videos, so the question
                // map is not scanned.
                if (hasKnowledge & hasTextbook) {
                    return result;
                }
            }
        }

        if (mSelectSingleMap != null) {
            for (Single single : mSelectSingleMap.values()) {

                // The flags carry over from the video loop, so one video with mFrom 0 and one
                // question with mFrom 1 still count as both.
                if (single.mFrom == 0) {
                    hasTextbook = true;
                }

                if (single.mFrom == 1) {
                    hasKnowledge = true;
                }

                if (hasKnowledge & hasTextbook) {
                    return result;
                }
            }
        }

        // Reached only when the loops did not return early, so this is false unless both flags
        // were set.
        result = (hasKnowledge & hasTextbook);
        return result;
    }

    @Override
    public Map<String, Single> getSingleQuestions() {
        return mSelectSingleMap;
    }

    @Override
    public Map<String, Video> getVideoQuestions() {
        return mSelectVideoMap;
    }

    @Override
    public void setBookTree(BookTree bookTree) {
        mBookTree = bookTree;
    }

    @Override
    public BookTree getBookTree() {
        return mBookTree;
    }

    @Override
    public void setTextBookSeq(int seq) {
        mTextBookSeq = seq;
    }

    @Override
    public int getTextBookSeq() {
        return mTextBookSeq;
    }


    /**
     * The flag only decides which map is cleared; addQuestions sorts each item by its runtime
     * type, so items of the other type go into their own map without clearing it first.
     */
    @Override
    public <T> void setQuestions(List<T> questions, boolean isSingle) {
        if (isSingle) {
            mSelectSingleMap.clear();
        } else {
            mSelectVideoMap.clear();
        }
        addQuestions(questions);
    }

    public <T> void addQuestions(List<T> questions) {
        // A null list adds nothing.
        if (questions != null) {
            for (T t : questions) {
                addQuestion(t);
            }
        }
    }

    public <T> void removeQuestions(List<T> questions) {
        // A null list removes nothing.
        if (questions != null) {
            for (T t : questions) {
                removeQuestion(t);
            }
        }
    }

    @Override
    public <T> void addQuestion(T question) {
        try {
            // Items that are neither Single nor Video are silently ignored.
            if (question instanceof Single) {
                Single single = (Single) question;
                // A repeated id replaces the stored object, but the LinkedHashMap keeps its first
                // position.
                mSelectSingleMap.put(single.mId, single);
            } else if (question instanceof Video) {
                Video video = (Video) question;
                mSelectVideoMap.put(video.mID, video);
            }
        } catch (Exception e) {
            // Any exception, such as a null key from the cast object, is printed and the selection
            // stays as it was.
            e.printStackTrace();
        }

    }

    @Override
    public <T> void removeQuestion(T question) {
        try {
            if (question instanceof Single) {
                Single single = (Single) question;
                // Removing an id that is not selected changes nothing.
                mSelectSingleMap.remove(single.mId);
            } else if (question instanceof Video) {
                Video video = (Video) question;
                mSelectVideoMap.remove(video.mID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
