/*
 * Runs a five-section learning-ability questionnaire, then submits the answers with the student's
 * details. onViewCreated requests section type 3. Each response is appended to the shared list
 * mQuestions, which initSelectLayout shows one question at a time, with mQuestionPosition as the
 * index. Picking an answer advances the index. When the index passes the end of the list, a size
 * of 20, 40, 60 or 80 shows a dialog that loads the next type (4, 5, 2, then 1) and moves the step
 * indicator, while a size of 100 shows the student form. Confirming the form validates the fields
 * and posts every answer, grouped by section through getJson, and horizontal flings step within
 * the current section.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.model.LearnAbilityEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.listeners.PhoneTextListener;
import com.zendeza.cloud.ui.listeners.TextLimitListener;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedRelativeLayout;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudGradeSubjectDialog;
import com.zendeza.cloud.view.CloudListDialog;
import com.zendeza.cloud.view.CloudScoreChooseDialog;
import com.zendeza.cloud.view.CloudSuccessDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.FixGridLayout;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement Callback, which onAttach checks. The fragment itself handles
 * view clicks, the header's back button and the gestures on the question container.
 */
public class EvaluationLearnAbilityTestFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {

    public static final String TAG = "EvaluationLearnAbilityTestFragment";

    /**
     * Provided by the host activity. getEvaluation and getIsSaveUserInfo decide whether the
     * student form is pre-filled, and getCurrentUserId is sent with the submission.
     */
    public interface Callback {
        User getCurrentUser();

        EvaluationEntity getEvaluation();

        String getCurrentUserId();

        boolean getIsSaveUserInfo();
    }

    /**
     * Minimum horizontal travel, in pixels, between the down and up events of a fling before
     * onFling changes question. For example, a swipe from x=300 to x=230 travels 70 and counts.
     */
    private final static int FLING_MIN_DISTANCE = 50;
    /**
     * With zero, any non-zero horizontal speed passes the velocity test, so only the distance
     * decides.
     */
    private final static int FLING_MIN_VELOCITY = 0;
    private HeadView headView;
    private ContentView mContentView;
    private CheckedRelativeLayout positivityCheckedRelativeLayout;
    private CheckedTextView positivityCheckTextView;
    private View positivityRightView;
    private CheckedRelativeLayout attentionCheckedRelativeLayout;
    private CheckedTextView attentionCheckTextView;
    private View attentionLeftView;
    private View attentionRightView;
    private CheckedRelativeLayout readingChCheckedRelativeLayout;
    private CheckedTextView readingCheckTextView;
    private View readingLeftView;
    private View readingRightView;
    private CheckedRelativeLayout memoryCheckedRelativeLayout;
    private CheckedTextView memoryCheckTextView;
    private View memoryLeftView;
    private View memoryRightView;
    private CheckedRelativeLayout logicalCheckedRelativeLayout;
    private CheckedTextView logicalCheckTextView;
    private View logicalLeftView;
    private EditText nameView, phoneView, schoolView;
    private TextView ageView, sexView, gradeView;
    /**
     * Every question loaded so far, in load order. Each fetch appends one section, so with 20 per
     * section, indexes 0-19 are the first section and 20-39 the second, and so on. The size checks
     * in initSelectLayout and the boundary checks in onFling rely on this layout.
     */
    private List<LearnAbilityEntity.Question> mQuestions = Lists.newArrayList();
    private List<LearnAbilityEntity.Question> mQuestionsReading = Lists.newArrayList();
    private List<LearnAbilityEntity.Question> mQuestionsAttention = Lists.newArrayList();
    private List<LearnAbilityEntity.Question> mQuestionsMemory = Lists.newArrayList();
    private List<LearnAbilityEntity.Question> mQuestionsLogical = Lists.newArrayList();
    /**
     * Index into mQuestions of the question on screen. It is not reset between sections, so after
     * the 20th answer it is already 20, the first index of the section fetched next.
     */
    private int mQuestionPosition = 0;
    /**
     * Section type being requested or last requested. It is 3 at start and takes the dialog's type
     * when the next section is confirmed. Retries and reloads after a pause reuse it.
     */
    private int mQuestionType = 0;
    /**
     * Position within the current section, passed to FixGridLayout. It moves with
     * mQuestionPosition and is set back to 0 when the next section is requested.
     */
    private int mCurrentPosition = 0;
    private PhoneTextListener mPhoneWatcher;
    private TextLimitListener mTextWatcher;
    private LinearLayout mContentLayout;
    private LinearLayout mQuestionLayout, mInputLayout;
    /**
     * Set once the student form replaces the questions; onFling then ignores every swipe.
     */
    private boolean isShowSubmitLayout = false;
    private Callback mCallback;
    private LinearLayout mContainer;
    private Request mRequestSubmit;
    private Request mRequestsLearnAbility;
    /**
     * True only while a question request is in flight; both of its response callbacks clear it.
     */
    private boolean mLoadingLearnAbility = false;
    /**
     * Set on pause when a question load was cut off, so onFragmentResume requests the same type
     * again.
     */
    private boolean mLearnAbilityPaused = false;
    private CloudDialog mCloudDialog;
    private CloudSuccessDialog mCloudSuccessDialog;
    private CloudDialog mCloudPushDialog;
    private String mAgeStr;
    /**
     * Picker position last confirmed in the age dialog, passed in when the dialog is built again.
     * initUserInfo sets the age text without changing it.
     */
    private int agePosition = 5;
    private CloudScoreChooseDialog mCloudScoreChooseDialog;
    private String mGender;
    private String mGradeName;
    /**
     * Zero-based grade index. The submission sends mGradePos + 1, and the grade name is read from
     * Utils.gradeStr at this index.
     */
    int mGradePos = 0;
    private CloudGradeSubjectDialog mCloudGradeSubjectDialog;

    // 手势监听器
    GestureDetector mGestureDetector;

    public static EvaluationLearnAbilityTestFragment newInstance() {
        return new EvaluationLearnAbilityTestFragment();
    }

    /**
     * Fails at attach time with IllegalArgumentException unless the activity implements Callback,
     * so mCallback is set before any view callback uses it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException(
                    "The container activity should implement the EvaluationLearnAbilityTestFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evalearnability_test, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        mContentView.setOnClickListener(this);
        positivityCheckedRelativeLayout = findView(R.id.positivity);
        positivityCheckTextView = findView(R.id.tv_positivity);
        positivityRightView = findView(R.id.view_positivity_right);
        attentionCheckedRelativeLayout = findView(R.id.attention);
        attentionCheckTextView = findView(R.id.tv_attention);
        attentionLeftView = findView(R.id.view_attention_left);
        attentionRightView = findView(R.id.view_attention_right);
        readingChCheckedRelativeLayout = findView(R.id.reading);
        readingCheckTextView = findView(R.id.tv_reading);
        readingLeftView = findView(R.id.view_reading_left);
        readingRightView = findView(R.id.view_reading_right);
        memoryCheckedRelativeLayout = findView(R.id.memory);
        memoryCheckTextView = findView(R.id.tv_memory);
        memoryLeftView = findView(R.id.view_memory_left);
        memoryRightView = findView(R.id.view_memory_right);
        logicalCheckedRelativeLayout = findView(R.id.logical);
        logicalCheckTextView = findView(R.id.tv_logical);
        logicalLeftView = findView(R.id.view_logical_left);
        mContentLayout = findView(R.id.content_content);

        positivityCheckedRelativeLayout.setOnClickListener(this);
        attentionCheckedRelativeLayout.setOnClickListener(this);
        readingChCheckedRelativeLayout.setOnClickListener(this);
        memoryCheckedRelativeLayout.setOnClickListener(this);
        logicalCheckedRelativeLayout.setOnClickListener(this);

        // The detector receives events only from onTouch, which is registered on the question
        // container below.
        mGestureDetector = new GestureDetector(this);
        mContentLayout.setOnTouchListener(this);
        // onDown returns false, so the detector does not claim ACTION_DOWN. Because the layout is
        // long-clickable, its own onTouchEvent consumes that event instead, so the layout keeps
        // receiving the move and up events the detector needs to report a fling.
        mContentLayout.setLongClickable(true);

        isShowSubmitLayout = false;
        mContentView.showLoadingView();
        // Type 3 is fetched first. This matches the first dialog's positivity label and the first
        // entry of getJson's type order, and firstStage marks the matching step.
        mQuestionType = 3;
        firstStage();
        getRequsetsLearnTest(mQuestionType);
    }

    /**
     * @Description:动态添加题目选项
     */
    private void initSelectLayout(final List<LearnAbilityEntity.Question> questions, final int questionPosition) {
        // Replaces whatever the container holds with a FixGridLayout for this question, built with
        // 4, true and the per-section position. The answer listener stores the choice and advances
        // mQuestionPosition. It then draws the next question or, once the index passes the end of
        // the list, picks the stage action from the list size.
        final LearnAbilityEntity.Question question = questions.get(questionPosition);
        mContentLayout.removeAllViews();
        FixGridLayout mFixGridLayout = new FixGridLayout(getActivityContext(),
                4, question, true, mCurrentPosition);
        mContentLayout.addView(mFixGridLayout);
        // 选择答案后动态跳转到下一题目
        mFixGridLayout.setOnCheckLinstener(new FixGridLayout.OnCheckLinstener() {

            @Override
            public void oncheck(String answer) {
                // Writes into mQuestions rather than the questions argument; every caller here
                // passes mQuestions as that argument.
                mQuestions.get(questionPosition).userAnswer = answer;
                mQuestionPosition++;
                // True when the answered question was the last one loaded. With 20 loaded,
                // answering index 19 makes the position 20, and 20 + 1 > 20.
                if ((mQuestionPosition + 1) > mQuestions.size()) {
                    // Each branch gives the dialog the names of the finished and next sections and
                    // the type to load next. The step indicator moves at once, but the next
                    // questions are requested only when the dialog is confirmed. A total of 100
                    // shows the student form instead, and any other total matches no branch.
                    if (mQuestions.size() == 20) {
                        displayNextTestDialog(getActivityContext().getString(R.string.center_evaluation_positivity),
                                getActivityContext().getString(R.string.center_evaluation_attention),
                                4);
                        secondStage();
                    } else if (mQuestions.size() == 40) {
                        displayNextTestDialog(getActivityContext().getString(R.string.center_evaluation_attention),
                                getActivityContext().getString(R.string.center_evaluation_reading),
                                5);
                        thirdStage();
                    } else if (mQuestions.size() == 60) {
                        displayNextTestDialog(getActivityContext().getString(R.string.center_evaluation_reading),
                                getActivityContext().getString(R.string.center_evaluation_memory),
                                2);
                        fouthStage();
                    } else if (mQuestions.size() == 80) {
                        displayNextTestDialog(getActivityContext().getString(R.string.center_evaluation_memory),
                                getActivityContext().getString(R.string.center_evaluation_logical),
                                1);
                        fifthStage();
                    } else if (mQuestions.size() == 100) {
                        initInputLayout();
                        isShowSubmitLayout = true;
                    }

                } else {
                    // Still inside the loaded section, so the per-section counter advances and the
                    // next question is drawn.
                    mCurrentPosition += 1;
                    initSelectLayout(mQuestions, mQuestionPosition);
                }
            }
        });
    }

    /**
     * @Description:动态添加学生信息选项
     */
    private void initInputLayout() {
        // Replaces the last question with the student form. Age, sex and grade are chosen through
        // dialogs that fill mAgeStr, mGender and mGradePos/mGradeName. Name, phone and school are
        // read from their text fields only when confirm is pressed.
        mContentLayout.removeAllViews();
        mContainer = (LinearLayout) LayoutInflater.from(getActivityContext())
                .inflate(R.layout.layout_evalearnability_input, mContentLayout, false);
        mContentLayout.addView(mContainer);
        nameView = (EditText) mContainer.findViewById(R.id.input_name);
        phoneView = (EditText) mContainer.findViewById(R.id.input_phone);
        schoolView = (EditText) mContainer.findViewById(R.id.input_school);
        ageView = (TextView) mContainer.findViewById(R.id.input_age);
        sexView = (TextView) mContainer.findViewById(R.id.input_sex);
        gradeView = (TextView) mContainer.findViewById(R.id.tv_grade);

        ageView.setOnClickListener(this);
        sexView.setOnClickListener(this);
        gradeView.setOnClickListener(this);

        TextView confirmView = (TextView) mContainer.findViewById(R.id.confirm);
        // Pre-fills the form only when the host asks for it and also has a saved evaluation.
        if (mCallback.getIsSaveUserInfo() && mCallback.getEvaluation() != null) {
            initUserInfo();
        }
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRequestSubmitTestResult();
            }
        });
        // The phone listener gets 11, the same minimum length the submit check enforces.
        mTextWatcher = new TextLimitListener(getActivityContext(), 8);
        mTextWatcher.setEditText(nameView);
        mPhoneWatcher = new PhoneTextListener(getActivityContext(), 11);
        mPhoneWatcher.setEditText(phoneView);
    }

    /**
     * Copies a saved evaluation into the form and into the fields the submission reads, so a
     * pre-filled form can be confirmed unchanged. Gender "1" shows as male and any other value as
     * female, the same codes displaySexDialog produces. The grade index is gradeNo minus one, so
     * "3" becomes index 2 and is sent back as "3". A gradeNo that is not an integer makes parseInt
     * throw NumberFormatException.
     */
    private void initUserInfo() {
        EvaluationEntity evaluationEntity = mCallback.getEvaluation();
        nameView.setText(evaluationEntity.studentName);
        phoneView.setText(evaluationEntity.phoneNumber);
        schoolView.setText(evaluationEntity.school);

        mAgeStr = evaluationEntity.age;
        ageView.setText(mAgeStr);
        ageView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));

        mGender = evaluationEntity.gender;
        if (mGender.equals(String.valueOf(1))) {
            sexView.setText(getActivityContext().getString(R.string.male));
        } else {
            sexView.setText(getActivityContext().getString(R.string.female));
        }
        sexView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));

        mGradeName = evaluationEntity.gradeName;
        mGradePos = Integer.parseInt(evaluationEntity.gradeNo) - 1;

        gradeView.setText(mGradeName);
        gradeView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));
    }

    /**
     * Redraws the question at mQuestionPosition, which onFling has already advanced; the position
     * argument is not read.
     */
    private void nextQuestion(int position) {
        initSelectLayout(mQuestions, mQuestionPosition);
    }

    /**
     * Redraws at mQuestionPosition after onFling has already stepped it back by one.
     */
    private void previousQuestion(int position) {
        initSelectLayout(mQuestions, mQuestionPosition);
    }

    /**
     * Reloads the current section only if onFragmentPause cut off a load still in progress; a
     * completed load is not repeated.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        if (mLearnAbilityPaused) {
            mLearnAbilityPaused = false;
            getRequsetsLearnTest(mQuestionType);
        }
    }

    /**
     * Cancels pending requests and closes the submit progress dialog. mLearnAbilityPaused copies
     * mLoadingLearnAbility, so it is true only if the question request had not yet answered.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        if (mRequestSubmit != null) {
            mRequestSubmit.cancel();
        }
        if (mRequestsLearnAbility != null) {
            mLearnAbilityPaused = mLoadingLearnAbility;
            mRequestsLearnAbility.cancel();
        }

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }

    }

    /**
     * The header's back button takes the same path as a back press.
     */
    @Override
    public void onLeftViewClick(TextView leftView) {
        onFragmentBackPressed();
    }

    /**
     * Only the age, sex and grade views open a dialog here, and those views exist only after
     * initInputLayout has run.
     */
    @Override
    public void onClick(View view) {
        if (view == ageView) {
            displayAgeDialog();
        } else if (view == sexView) {
            displaySexDialog();
        } else if (view == gradeView) {
            showGradeSubjectDialog(0);
        }
    }

    /**
     * Each step method marks its step checked with the down circle and colours yellow the line
     * joining it to the previous step. It also switches every earlier step's circle to the enable
     * drawable; the first step has no earlier line or circle.
     */
    private void firstStage() {
        positivityCheckedRelativeLayout.setChecked(true);
        positivityCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_down);
    }

    /**
     * The attention step joins positivity's right line to its own left line.
     */
    private void secondStage() {
        attentionCheckedRelativeLayout.setChecked(true);
        attentionCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_down);
        attentionLeftView.setBackgroundColor(getResources().getColor(R.color.color_circle_yellow));
        positivityRightView.setBackgroundColor(getResources().getColor(R.color.color_circle_yellow));
        positivityCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
    }

    private void thirdStage() {
        readingChCheckedRelativeLayout.setChecked(true);
        readingCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_down);
        readingLeftView.setBackgroundColor(getResources().getColor(R.color.color_circle_yellow));
        attentionRightView.setBackgroundColor(getResources().getColor(R.color.color_circle_yellow));
        positivityCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
        attentionCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
    }

    private void fouthStage() {
        memoryCheckedRelativeLayout.setChecked(true);
        memoryCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_down);
        memoryLeftView.setBackgroundColor(getResources().getColor(R.color.color_circle_yellow));
        readingRightView.setBackgroundColor(getResources().getColor(R.color.color_circle_yellow));
        positivityCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
        attentionCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
        readingCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
    }

    /**
     * The last step has only a left line, joined to memory's right line.
     */
    private void fifthStage() {
        logicalCheckedRelativeLayout.setChecked(true);
        logicalCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_down);
        memoryRightView.setBackgroundColor(getResources().getColor(R.color.color_circle_yellow));
        logicalLeftView.setBackgroundColor(getResources().getColor(R.color.color_circle_yellow));
        positivityCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
        attentionCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
        readingCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
        memoryCheckTextView.setBackgroundResource(R.drawable.ic_evluation_circle_enable);
    }

    /**
     * Fetches one section's questions by type and appends them to mQuestions. Any earlier question
     * request is cancelled first. mLoadingLearnAbility marks the load as in flight until a
     * callback clears it.
     */
    private void getRequsetsLearnTest(int type) {
        mLoadingLearnAbility = true;
        if (mRequestsLearnAbility != null) {
            mRequestsLearnAbility.cancel();
        }
        Requests.add(mRequestsLearnAbility = Requests.getInstance().getLearnAbilityList(String.valueOf(type),
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mLoadingLearnAbility = false;
                        mRequestsLearnAbility.cancel();
                        mContentView.showErrorView();
                        mContentView.setContentListener(new ContentView.ContentListener() {
                            @Override
                            public void onErrorClick(View view) {
                                getRequsetsLearnTest(mQuestionType);
                            }
                        });
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        mLoadingLearnAbility = false;
                        // Codes 1 and 2 both count as success, and 2 also shows the server's
                        // message. Any other code shows its message if there is one, then takes
                        // the error path with a null VolleyError.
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
                        LearnAbilityEntity learnAbilityEntity = Utils.jsonToolGetObject(response.toString(),
                                LearnAbilityEntity.class);
                        // If the response parses to nothing or holds no questions, nothing is
                        // appended and the loading view stays up.
                        if (learnAbilityEntity != null && learnAbilityEntity.questions != null
                                && learnAbilityEntity.questions.size() > 0) {
                            if (mQuestions == null) {
                                mQuestions = Lists.newArrayList();
                            }
                            // Appended, not replaced. mQuestionPosition already equals the old
                            // size, so drawing at it shows the first question of the new section.
                            for (LearnAbilityEntity.Question question : learnAbilityEntity.questions) {
                                mQuestions.add(question);
                            }
                            initSelectLayout(mQuestions, mQuestionPosition);
                            mContentView.showContentView();
                        }
                    }
                }));
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a toast, before any
     * request is made. The order is: name, age, gender, phone present and at least 11 characters,
     * school present and at least 4 characters, then grade. If every check passes, it shows a
     * non-cancelable progress dialog and posts the fields together with getJson's answer document.
     */
    private void getRequestSubmitTestResult() {
        if (mRequestSubmit != null) {
            mRequestSubmit.cancel();
        }

        String uid = mCallback.getCurrentUserId();
        String stuName = nameView.getText().toString().trim();
        if (stuName == null || stuName.equals("")) {
            CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.center_evaluation_not_name),
                    2000).show();
            return;
        }
        String age = mAgeStr;
        if (age == null || age.equals("")) {
            CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.center_evaluation_not_age), 2000)
                    .show();
            return;
        }
        String gender = mGender;
        if (gender == null || gender.equals("")) {
            CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.center_evaluation_not_sex), 2000)
                    .show();
            return;
        }
        String phone = phoneView.getText().toString().trim();
        if (phone == null || phone.equals("")) {
            CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.center_evaluation_not_phone),
                    2000).show();
            return;
        }
        if (phone.length() < 11) {
            CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.center_evaluation_err_phone),
                    2000).show();
            return;
        }
        String school = schoolView.getText().toString().trim();
        if (school == null || school.equals("")) {
            CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.center_evaluation_not_school),
                    2000).show();
            return;
        }
        if (school.length() < 4) {
            CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.center_evaluation_err_school),
                    2000).show();
            return;
        }
        if (mGradeName == null || mGradeName.equals("")) {
            CloudToast.create(getActivityContext(),
                    getActivityContext().getString(R.string.center_evaluation_not_grade), 2000).show();
            return;
        }
        // Converts back to the one-based grade number, so index 0 is sent as "1".
        String grade = String.valueOf(mGradePos + 1);

        String json = getJson(mQuestions);
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        // Not cancelable, so the user cannot dismiss it while waiting; both response callbacks
        // close it.
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_submiting), null, null);
        mCloudPushDialog.show();
        mCloudPushDialog.setCancelable(false);
        Requests.add(mRequestSubmit = Requests.getInstance().saveAndSubmitEvaluation(uid, stuName, age, gender, phone, school, grade, mGradeName, json,
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Also reached from onResponse for rejected codes, so the generic failure
                        // toast follows any server message.
                        mRequestSubmit.cancel();
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        CloudToast.create(getActivityContext(), getString(R.string.error_on_submit), 3500).show();
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        // Code 2 shows the server message but still counts as a successful
                        // submission.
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
                        showSuccessDialog();

                    }
                }));
    }

    /**
     * Builds {"sections":[...]} with one entry per type in the order 3, 4, 5, 2, 1, the same order
     * in which sections are fetched. Each entry lists every question whose sectionCode equals its
     * type, with id, level, the user's answer and the right answer. Questions with any other
     * sectionCode are left out. count is always 20, and subject and seconds are empty strings. On
     * JSONException the stack trace is printed and the object built so far is returned.
     */
    private String getJson(List<LearnAbilityEntity.Question> Questions) {
        JSONObject json = new JSONObject();
        int[] type = {3, 4, 5, 2, 1};
        try {
            JSONArray sections = new JSONArray();
            for (int i = 0; i < type.length; i++) {
                JSONObject section = new JSONObject();
                section.put("type", type[i]);
                section.put("subject", "");
                section.put("count", 20);
                section.put("seconds", "");

                JSONArray questions = new JSONArray();
                for (int j = 0; j < Questions.size(); j++) {
                    int sectioncode = Questions.get(j).sectionCode;
                    if (type[i] == sectioncode) {
                        JSONObject question = new JSONObject();
                        question.put("id", Questions.get(j).id);
                        question.put("level", Questions.get(j).level);
                        question.put("userAnswer", Questions.get(j).userAnswer);
                        question.put("rightAnswer", Questions.get(j).answer);
                        questions.put(question);
                    }
                }
                section.put("questions", questions);
                sections.put(section);
            }
            json.put("sections", sections);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Final confirmation after a successful submission. Its button stores 2 under
     * evaluation_position in a private SharedPreferences file and leaves the fragment. Because the
     * dialog is not cancelable, that button is the only way out.
     */
    private void showSuccessDialog() {
        if (mCloudDialog != null) {
            mCloudDialog.cancel();
        }
        mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
                getString(R.string.assignment_message_success), null, getString(R.string.sure),
                new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("evaluation_position", 2).apply();
                        onFragmentBackPressed();
                    }

                    @Override
                    public void negativeClicked() {

                    }
                });
        mCloudDialog.show();
        mCloudDialog.setCancelable(false);
    }

    /**
     * Between-section dialog whose message holds the finished and next section names. Confirming
     * shows the loading view, makes type the current section type, requests it and restarts the
     * per-section counter. The dialog cannot be cancelled, so the next section loads only through
     * this button.
     */
    private void displayNextTestDialog(final String finishedTest, final String willTest, final int type) {
        if (mCloudSuccessDialog != null) {
            mCloudSuccessDialog.cancel();
        }
        mCloudSuccessDialog = new CloudSuccessDialog(getActivityContext(), CloudDialog.ButtonStyle.EVALUATION_TIP_SUCCESS,
                getActivityContext().getString(R.string.center_evaluation_success_dialog), getActivityContext()
                .getString(R.string.center_evaluation_nexttest_dialog, finishedTest, willTest),
                getActivityContext().getString(R.string.sure), new CloudDialog.OnButtonClickListener() {

            @Override
            public void positiveClicked() {
                mContentView.showLoadingView();
                mQuestionType = type;
                getRequsetsLearnTest(mQuestionType);
                mCurrentPosition = 0;
            }

            @Override
            public void negativeClicked() {

            }
        });
        mCloudSuccessDialog.show();
        mCloudSuccessDialog.setCancelable(false);
    }

    // ****************** 年龄和性别对话框 ************************
    private void displayAgeDialog() {
        // The chosen value becomes mAgeStr, the string sent on submit. Its picker position is kept
        // in agePosition, so the next dialog is built with it.
        if (mCloudScoreChooseDialog != null) {
            mCloudScoreChooseDialog.cancel();
        }
        mCloudScoreChooseDialog = new CloudScoreChooseDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, 8, 18, 1,
                agePosition, 2, new CloudDialog.OnButtonClickListener() {

            @Override
            public void positiveClicked() {
                mAgeStr = String.valueOf(mCloudScoreChooseDialog.getScore());
                ageView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));
                ageView.setText(mAgeStr);
                agePosition = mCloudScoreChooseDialog.getCurrentPosition();
            }

            @Override
            public void negativeClicked() {

            }
        });

        mCloudScoreChooseDialog.show();
    }

    private void displaySexDialog() {
        // Entry 0 is labelled with Utils.getGenderByNum(1) and maps to gender code "1", shown as
        // male. Any other position maps to "2", shown as female, the same codes initUserInfo
        // reads.
        List<String> list = Lists.newArrayList();
        list.add(Utils.getGenderByNum(1));
        list.add(Utils.getGenderByNum(2));

        new CloudListDialog.Builder(getActivityContext()).setList(list).setOnItemClickListener(new CloudListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    mGender = String.valueOf(1);
                    sexView.setText(getActivityContext().getString(R.string.male));
                } else {
                    mGender = String.valueOf(2);
                    sexView.setText(getActivityContext().getString(R.string.female));
                }
                sexView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));
            }
        }).show();
    }

    /**
     * Opens on the last confirmed grade. On confirm, both the index and its name from
     * Utils.gradeStr are stored, because submission sends the name and the one-based index.
     */
    private void showGradeSubjectDialog(int type) {
        if (mCloudGradeSubjectDialog != null) {
            mCloudGradeSubjectDialog.cancel();
        }
        mCloudGradeSubjectDialog = new CloudGradeSubjectDialog(getActivityContext(),
                CloudDialog.ButtonStyle.OK_CANCEL, mGradePos, type, new CloudDialog.OnButtonClickListener() {

            @Override
            public void positiveClicked() {
                mGradePos = mCloudGradeSubjectDialog.getPosition();
                mGradeName = Utils.gradeStr[mGradePos];
                gradeView.setText(mGradeName);
                gradeView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));
            }

            @Override
            public void negativeClicked() {

            }
        });
        mCloudGradeSubjectDialog.show();
    }

    /**
     * Delegates to onActivityBackPressed and reports the press as consumed. The header button and
     * the final success dialog both come here.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;

    }

    // ***************************** 手势处理 *************************************

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Passes every touch on the question container to the detector. The result is whatever the
        // matching listener method returns, and each one in this class returns false.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Swipes are ignored once the student form is showing.
        if (isShowSubmitLayout) {
            return false;
        }
        // A right-to-left swipe longer than 50 pixels moves forward. Indexes 19, 39, 59, 79 and 99
        // are the last of each 20-question section, so forward moves stop there with a toast. A
        // new section arrives only by answering and confirming the dialog.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            // 从右向左
            if (mQuestionPosition == 99 || mQuestionPosition == 19 || mQuestionPosition == 39
                    || mQuestionPosition == 59 || mQuestionPosition == 79) {
                CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.center_evaluation_last_question), 2000)
                        .show();
                return false;
            }
            // Moves forward only past a question that already has a non-empty answer, which
            // happens after swiping back. An unanswered question must be answered by picking, and
            // picking also advances.
            if (mQuestions != null && mQuestions.size() >= 0 && mQuestions.get(mQuestionPosition).userAnswer != null
                    && !mQuestions.get(mQuestionPosition).userAnswer.equals("")) {
                mQuestionPosition += 1;
                mCurrentPosition += 1;
                nextQuestion(mQuestionPosition);
            }
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            // 从左向右
            if (mQuestionPosition == 0 || mQuestionPosition == 20 || mQuestionPosition == 40
                    || mQuestionPosition == 60 || mQuestionPosition == 80) {
                CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.center_evaluation_first_question), 2000)
                        .show();
                return false;
            }
            // Indexes 0, 20, 40, 60 and 80 begin each section, so the check above stops backward
            // moves there and earlier sections cannot be revisited. Otherwise both counters drop
            // by one and the previous question is redrawn.
            mCurrentPosition -= 1;
            mQuestionPosition -= 1;
            previousQuestion(mQuestionPosition);
        }
        return false;
    }
}
