/*
 * Loads a book tree for the subject passed in the intent and opens the first study page. If the
 * user has no stored textbook version or textbook, that page is the section tree; otherwise it is
 * chapter selection. Fragments reach the activity through their callback interfaces to read and
 * store textbook choices and to move between pages. Choices are kept in preferences under keys
 * prefixed with mUser.mId, so mUser must be set before any accessor runs. Each page change hides
 * the calling fragment, then either adds the target with a back-stack entry or re-shows the
 * instance already there.
 */
package com.zendeza.cloud.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Each listed callback interface is met by methods below, several by overloads that differ only in
 * the calling fragment's type; ContentView.ContentListener supplies onErrorClick, which retries
 * the load.
 */
public class StudyActivity extends CloudActivity implements SelfStudySingleTestReportFragment.Callback, SelfStudyTestReportFragment.Callback
        , SelfStudySelectExerciseFragment.Callback, StudySectionTreeFragment.Callback, StudyBookVersionFragment.Callback
        , StudyGradeFragment.Callback, StudyCardFragment.Callback, SelfStudySelectChapterFragment.Callback
        , SelfStudyWebViewFragment.Callback, ContentView.ContentListener
{
    /**
     * Also the name of every back-stack entry this activity pushes.
     */
    public static final String TAG = "StudyActivity";
    /**
     * Intent extra key; requestBookTree runs Integer.parseInt on its value, so a missing or
     * non-numeric extra throws NumberFormatException there.
     */
    public static final String SUBJECTCODE = "subjectCode";

    /**
     * Held so a new load can cancel the one still in flight, and so the error path can cancel
     * itself.
     */
    private Request mGetVersionRequest;
    private ContentView mContentView;
    /**
     * Null until the first successful parse; set again by each response or by a fragment through
     * setBookTree, and getBookTree returns it as is.
     */
    private BookTree mBookTree;

    private String mSubjectCode;
    /**
     * Written by setSectionId, but getSectionId reads the preference, not this field.
     */
    private String mSectionId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        mContentView = findView(R.id.content);
        // Lets the retry action on the error view reach onErrorClick, which reloads.
        mContentView.setContentListener(this);

        mSubjectCode = getIntent().getStringExtra(SUBJECTCODE);

        // Runs before the request, since the response handler calls getTextbookVersion and
        // getTextbook, which build their keys from mUser.mId.
        refreshUser();

        requestBookTree();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void requestBookTree()
    {
        // The loading view stays up until the response: success ends on the content view, failure
        // on the error view.
        mContentView.showLoadingView();

        // A retry from the error view lands here again, so the earlier request is cancelled before
        // a new one is made.
        if (mGetVersionRequest != null)
        {
            mGetVersionRequest.cancel();
        }

        // The new request is stored in the field and queued in one expression, so the field always
        // refers to the latest load.
        Requests.add(mGetVersionRequest = Requests.getInstance().getBookTree(Integer.parseInt(mSubjectCode), new Response.ResponseListener<JSONObject>()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Cancels through the field, which by now holds this request, since the assignment
                // ran before queuing.
                mGetVersionRequest.cancel();

                mContentView.showErrorView();
                // error is null when onResponse routes a rejected code here, so onNetWorkError can
                // get null.
                onNetWorkError(error, StudyActivity.this, LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject json)
            {
                // Only codes 1 and 2 count as success. A reply with no "code" gives optInt's
                // default 0 and takes the failure path, as does a code of 3.
                int code = json.optInt("code");
                if (code != 1 && code != 2)
                {
                    String msg = json.optString("msg");
                    if (!TextUtils.isEmpty(msg))
                    {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    // Reuses the network-error path: the request is cancelled, the error view is
                    // shown and onNetWorkError gets null.
                    onErrorResponse(null);
                }
                else
                {
                    // Code 2 still parses the tree but first shows the server message; unlike the
                    // failure branch, an empty message is not filtered out.
                    if (code == 2)
                    {
                        String msg = json.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    try
                    {
                        // Any exception from this parse or from the fragment commit below is
                        // caught, and the user gets one toast.
                        mBookTree = Utils.jsonToolGetObject(json.toString(), BookTree.class);

                        // If either stored value is empty, the user first passes through the
                        // section tree; if both exist, chapter selection opens at once. Example: a
                        // user who has saved a version but no textbook still gets the section
                        // tree.
                        if (TextUtils.isEmpty(getTextbookVersion()) || TextUtils.isEmpty(getTextbook()))
                        {
                            StudySectionTreeFragment fragment = StudySectionTreeFragment.newInstance();
                            // Uses replace with no back-stack entry, so this first page is the
                            // root and Back leaves the activity rather than undoing it.
                            getSupportFragmentTransaction().replace(R.id.container, fragment, StudySectionTreeFragment.TAG).commit();
                        }
                        else
                        {
                            SelfStudySelectChapterFragment fragment = SelfStudySelectChapterFragment.newInstance();
                            // This literal tag is the one showSelfStudySelectChapterFragment later
                            // looks up, so this instance is reused rather than duplicated.
                            getSupportFragmentTransaction().replace(R.id.container, fragment, "SelfStudySelectChapterFragment").commit();
                        }
                    }
                    catch (Exception e)
                    {
                        // Checks the context before building the toast.
                        if (getActivityContext() != null)
                        {
                            String error = getString(R.string.get_textbook_failed);

                            // The exception text is added to the message only when the debug flag
                            // is on.
                            if (Requests.DEBUG_ENABLED)
                            {
                                error += " " + e.getMessage();
                            }

                            CloudToast.create(getActivityContext(), error, 3500).show();
                        }
                    }

                    // Also reached after the catch, so a failed parse still swaps the loading view
                    // for the content view.
                    mContentView.showContentView();
                }
            }
        }));
    }

    @Override
    public String getTextbookVersion()
    {
        // Keys are the user id plus a fixed suffix; user 42 reads "42-text-student-book-version".
        // Each user on the device keeps separate choices.
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-text-student-book-version");
    }

    @Override
    public void setTextbookVersion(String version)
    {
        // The same key that setSectionId writes and getSectionId reads, so both pairs share one
        // stored value.
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-text-student-book-version", version);
    }

    @Override
    public void setTextbookVersionName(String versionName)
    {
        // Only written here; the version name is not read back anywhere in this class.
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-text-student-book-version-name", versionName);
    }

    @Override
    public BookTree getBookTree()
    {
        return mBookTree;
    }

    @Override
    public void setTextbook(String textbook)
    {
        // Read back by getTextbook; the initial fragment choice in requestBookTree depends on it.
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-text-student-book", textbook);
    }

    @Override
    public String getTextbook()
    {
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-text-student-book");
    }

    @Override
    public void setTextbookName(String textbookName)
    {
        // String.valueOf gives the same key as the plain concatenation in getTextbookName.
        Utils.saveStringToPre(getActivityContext(), String.valueOf(mUser.mId) + "-text-student-book-name", textbookName);
    }

    @Override
    public String getTextbookName()
    {
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-text-student-book-name");
    }


    /**
     * 设置默认教材（人教版）
     */
    public void setDefaultTextBook()
    {
        // Any exception in the body is only printed. A book with a null name, for example, throws
        // on equals in the loop before anything is saved.
        try
        {
            BookTree bookTree = getBookTree();
            // With no tree or no books nothing is saved, and the stored version and textbook keep
            // their earlier values.
            if (bookTree == null
                    || bookTree.books == null
                    || bookTree.books.size() == 0)
            {
                return;
            }

            BookTree.Book defaultSelectedBook = null;
            // An exact name match ends the scan; a partial match is kept but the scan goes on, so
            // a later partial match replaces it. Books [partial A, other B, partial D] pick D;
            // [partial A, exact C] pick C.
            for (BookTree.Book book : bookTree.books)
            {
                if (book.name.equals("人教版"))
                {
                    defaultSelectedBook = book;
                    break;
                }
                else if (book.name.contains("人教"))
                {
                    defaultSelectedBook = book;
                }
            }

            if (defaultSelectedBook == null)
            {
                // No name matched, so the first book in server order is used.
                defaultSelectedBook = bookTree.books.get(0);
            }

            if (defaultSelectedBook != null)
            {
                // The version id goes to the key shared with setSectionId.
                setTextbookVersion(defaultSelectedBook.id);
                setTextbookVersionName(defaultSelectedBook.name);
            }


            // Picks a grade entry inside the chosen book, so version and textbook are set
            // together.
            updateTextbookByJson(defaultSelectedBook);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Picks the grade entry of the given book that matches the user's grade and the current half
     * of the school year, and stores its ID and Name as the textbook.
     */
    public void updateTextbookByJson(BookTree.Book selectedBook)
    {
        // Without grades nothing is saved, so the stored textbook may still belong to an earlier
        // version.
        if (selectedBook == null || selectedBook.grades == null || selectedBook.grades.size() == 0) return;

        // Calendar.MONTH is zero-based: 0 is January and 11 is December.
        int month = Calendar.getInstance().get(Calendar.MONTH);

        // month > 7 means indices 8 to 11, September to December; month < 2 means January and
        // February.
        int isFirstLaw = (month > 7 || month < 2) ? 1 : 2;
        // Each grade takes two consecutive section numbers. For example, grade 7 from September to
        // February (isFirstLaw 1) gives (7 - 1) * 2 + 1 = 13, and from March to August gives 14.
        int expectedSec = (mUser.mGrade - 1) * 2 + isFirstLaw;

        // Scans in list order, and the first entry that matches wins.
        for (int i = 0; i < selectedBook.grades.size(); i++)
        {
            BookTree.BookVersion bookVersion = selectedBook.grades.get(i);
            // Seq is compared as the section number against expectedSec.
            int section = bookVersion.Seq;
            // sections 19, 20 and 21 also match the section pairs 13/14, 15/16 and 17/18
            if (section == expectedSec
                    || section == 19 && (expectedSec == 13 || expectedSec == 14)
                    || section == 20 && (expectedSec == 15 || expectedSec == 16)
                    || section == 21 && (expectedSec == 17 || expectedSec == 18)
                    || (section == 13 || section == 14) && expectedSec == 19
                    || (section == 15 || section == 16) && expectedSec == 20
                    || (section == 17 || section == 18) && expectedSec == 21)
            {
                // ID and Name come from the same entry, so the stored pair stays consistent.
                setTextbook(bookVersion.ID);
                setTextbookName(bookVersion.Name);

                return;
            }
        }

        // no matching section: fall back to the first one
        setTextbook(selectedBook.grades.get(0).ID);
        setTextbookName(selectedBook.grades.get(0).Name);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public long getUserID()
    {
        // Reads mUser directly, so it depends on the same setup as the preference accessors.
        return mUser.mId;
    }

    @Override
    public void showSelfStudyTestReportFragment(SelfStudySingleTestReportFragment selfStudySingleTestReportFragment)
    {
        // Hiding the caller and showing the target share one transaction, so both take effect at
        // the same commit.
        FragmentTransaction ft = getSupportFragmentTransaction();
        ft.hide(selfStudySingleTestReportFragment);

        // The lookup tag must match the tag used in add below; if they differ, findFragment misses
        // and every visit adds another copy.
        SelfStudyTestReportFragment fragment = (SelfStudyTestReportFragment) findFragment("SelfStudyTestReportFragment");
        if (fragment == null)
        {
            fragment = SelfStudyTestReportFragment.newInstance();
            // Animations are set before add and only on this first-visit branch. The back-stack
            // entry lets Back remove the new page and unhide the caller.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, "SelfStudyTestReportFragment")
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            // On a later visit the existing instance is reused; this transaction has no back-stack
            // entry, so Back does not undo this hide and show.
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            // show does not run the fragment's own onResume, so the refresh hook is called
            // directly.
            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showSelfStudySelectExerciseFragment(SelfStudySingleTestReportFragment selfStudySingleTestReportFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Same pattern as the test-report method above, here from the single report to exercise
        // selection.
        ft.hide(selfStudySingleTestReportFragment);

        SelfStudySelectExerciseFragment fragment = (SelfStudySelectExerciseFragment) findFragment("SelfStudySelectExerciseFragment");
        if (fragment == null)
        {
            fragment = SelfStudySelectExerciseFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, "SelfStudySelectExerciseFragment")
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }
            
            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public String getSubjectCode()
    {
        return mSubjectCode;
    }

    @Override
    public void setBookTree(BookTree bookTree)
    {
        this.mBookTree = bookTree;
    }

    @Override
    public void setSectionId(String id)
    {
        mSectionId = id;
        // Writes the same key as setTextbookVersion, so setting a section id replaces the stored
        // version and the reverse.
        Utils.saveStringToPre(getActivityContext(), mUser.mId + "-text-student-book-version", mSectionId);
    }

    @Override
    public String getSectionId()
    {
        // Returns the same value as getTextbookVersion, because both read one key.
        return Utils.getStringFromPre(getActivityContext(), mUser.mId + "-text-student-book-version");
    }

    @Override
    public void showStudyBookVersionFragment(StudySectionTreeFragment sectionTreeFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Section tree to book-version choice, using the shared hide, add-or-show pattern.
        ft.hide(sectionTreeFragment);

        StudyBookVersionFragment fragment = (StudyBookVersionFragment)findFragment(StudyBookVersionFragment.TAG);
        if (fragment == null)
        {
            fragment = StudyBookVersionFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, StudyBookVersionFragment.TAG)
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showStudySectionTreeFragment(StudyGradeFragment studyGradeFragment)
    {
        // Unlike the others, this pops the top back-stack entry at once instead of hiding the
        // caller. The state that pop restores is in place before findFragment and isHidden run, so
        // a section tree it unhides is found visible and only refreshed.
        getSupportFragmentManager().popBackStackImmediate();
        FragmentTransaction ft = getSupportFragmentTransaction();

        StudySectionTreeFragment fragment = (StudySectionTreeFragment) findFragment(StudySectionTreeFragment.TAG);
        if (fragment == null)
        {
            fragment = StudySectionTreeFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, StudySectionTreeFragment.TAG)
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showStudySectionTreeFragment(StudyBookVersionFragment studyBookVersionFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Returns from the version page to the section tree by hiding the version page; no
        // back-stack entry is popped.
        ft.hide(studyBookVersionFragment);

        StudySectionTreeFragment fragment = (StudySectionTreeFragment) findFragment(StudySectionTreeFragment.TAG);
        if (fragment == null)
        {
            fragment = StudySectionTreeFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, StudySectionTreeFragment.TAG)
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showStudySectionTreeFragment(StudyCardFragment studyCardFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Card page back to the section tree, with the same hide-then-reuse logic.
        ft.hide(studyCardFragment);

        StudySectionTreeFragment fragment = (StudySectionTreeFragment) findFragment(StudySectionTreeFragment.TAG);
        if (fragment == null)
        {
            fragment = StudySectionTreeFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, StudySectionTreeFragment.TAG)
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showSelfStudySingleTestReportFragment(StudyCardFragment studyCardFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Card page to the single test report; this tag is also looked up from the exercise page,
        // so both paths share one instance.
        ft.hide(studyCardFragment);

        SelfStudySingleTestReportFragment fragment = (SelfStudySingleTestReportFragment) findFragment("SelfStudySingleTestReportFragment");
        if (fragment == null)
        {
            fragment = SelfStudySingleTestReportFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, "SelfStudySingleTestReportFragment")
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showSelfStudyTestReportFragment(StudyCardFragment studyCardFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Card page to the full test report, sharing its tag and instance with the path from the
        // single report.
        ft.hide(studyCardFragment);

        SelfStudyTestReportFragment fragment = (SelfStudyTestReportFragment) findFragment("SelfStudyTestReportFragment");
        if (fragment == null)
        {
            fragment = SelfStudyTestReportFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, "SelfStudyTestReportFragment")
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showSelfStudySelectExerciseFragment(StudyCardFragment studyCardFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Card page to exercise selection, sharing one instance with the path from the single
        // report.
        ft.hide(studyCardFragment);

        SelfStudySelectExerciseFragment fragment = (SelfStudySelectExerciseFragment) findFragment("SelfStudySelectExerciseFragment");
        if (fragment == null)
        {
            fragment = SelfStudySelectExerciseFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, "SelfStudySelectExerciseFragment")
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showStudyGradeFragment(StudySectionTreeFragment sectionTreeFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Section tree to the grade page. The grade page's tag constant is also used from chapter
        // selection, so both paths reach one instance.
        ft.hide(sectionTreeFragment);

        StudyGradeFragment fragment = (StudyGradeFragment)findFragment(StudyGradeFragment.TAG);
        if (fragment == null)
        {
            fragment = StudyGradeFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, StudyGradeFragment.TAG)
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showStudyCardFragment(StudyGradeFragment studyGradeFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Grade page to the card page, which is also reached from chapter selection under the same
        // tag.
        ft.hide(studyGradeFragment);

        StudyCardFragment fragment = (StudyCardFragment)findFragment(StudyCardFragment.TAG);
        if (fragment == null)
        {
            fragment = StudyCardFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, StudyCardFragment.TAG)
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showSelfStudySelectChapterFragment(StudyGradeFragment studyGradeFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Grade page to chapter selection. The literal tag matches the one requestBookTree used,
        // so the root instance is found and shown, not added again.
        ft.hide(studyGradeFragment);

        SelfStudySelectChapterFragment fragment = (SelfStudySelectChapterFragment) findFragment("SelfStudySelectChapterFragment");
        if (fragment == null)
        {
            fragment = SelfStudySelectChapterFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, "SelfStudySelectChapterFragment")
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showStudyCardFragment(SelfStudySelectChapterFragment selfStudySelectChapterFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Chapter selection to the card page.
        ft.hide(selfStudySelectChapterFragment);

        StudyCardFragment fragment = (StudyCardFragment)findFragment(StudyCardFragment.TAG);
        if (fragment == null)
        {
            fragment = StudyCardFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, StudyCardFragment.TAG)
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showStudyGradeFragment(SelfStudySelectChapterFragment selfStudySelectChapterFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Chapter selection to the grade page; on a first visit this adds the grade page on top
        // with a back-stack entry.
        ft.hide(selfStudySelectChapterFragment);

        StudyGradeFragment fragment = (StudyGradeFragment)findFragment(StudyGradeFragment.TAG);
        if (fragment == null)
        {
            fragment = StudyGradeFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, StudyGradeFragment.TAG)
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showSelfStudySingleTestReportFragment(SelfStudySelectExerciseFragment selfStudySelectExerciseFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Exercise selection to the single test report.
        ft.hide(selfStudySelectExerciseFragment);

        SelfStudySingleTestReportFragment fragment = (SelfStudySingleTestReportFragment) findFragment("SelfStudySingleTestReportFragment");
        if (fragment == null)
        {
            fragment = SelfStudySingleTestReportFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, "SelfStudySingleTestReportFragment")
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void showSelfStudyWebViewFragment(SelfStudySelectExerciseFragment selfStudySelectExerciseFragment)
    {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // Exercise selection to the web view page, under a literal tag used only here.
        ft.hide(selfStudySelectExerciseFragment);

        SelfStudyWebViewFragment fragment = (SelfStudyWebViewFragment) findFragment("SelfStudyWebViewFragment");
        if (fragment == null)
        {
            fragment = SelfStudyWebViewFragment.newInstance();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.container, fragment, "SelfStudyWebViewFragment")
                    .addToBackStack(StudyActivity.TAG);
        }
        else
        {
            if (fragment.isHidden())
            {
                ft.show(fragment);
            }

            fragment.onFragmentResume();
        }

        ft.commit();
    }

    @Override
    public void onErrorClick(View view)
    {
        // Starts a fresh load; requestBookTree cancels any earlier request and shows the loading
        // view again.
        requestBookTree();
    }
}
