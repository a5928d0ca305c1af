/*
 * Collects a student's name, phone, school, age, gender and grade on a form, checks them, and
 * submits them together with the knowledge-test results JSON supplied by the host activity through
 * Callback. onAttach must succeed first, since every later step reads from mCallback.
 * onViewCreated either pre-fills the whole form from a saved EvaluationEntity or fills only the
 * grade from the Callback's grade string. Age, gender and grade live in fields set by picker
 * dialogs, while name, phone and school are read from the EditTexts only at submit time. A success
 * code opens a dialog whose confirmation stores "evaluation_position" 2 in shared preferences and
 * finishes the activity.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.listeners.PhoneTextListener;
import com.zendeza.cloud.ui.listeners.TextLimitListener;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudGradeSubjectDialog;
import com.zendeza.cloud.view.CloudListDialog;
import com.zendeza.cloud.view.CloudScoreChooseDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONObject;

public class EvaluationKnowledgeTestSubmitFragment extends CloudFragment
        implements View.OnClickListener,HeadView.HeadLeftViewClickListener{
    public static final String TAG = "EvaluationKnowledgeTestSubmitFragment";

    private HeadView headView;
    private EditText nameView;
    private EditText phoneView;
    private EditText schoolView;
    private TextView ageView;
    private TextView sexView;
    private TextView gradeView;
    private TextView confirmView;

    /**
     * Starting index handed to the age picker; after each confirmed choice it takes the picker's
     * current position, so reopening the picker shows the last choice.
     */
    private int agePosition = 5;
    private String mAgeStr;
    /**
     * Holds "1" or "2" once set by the gender dialog or a saved entity; submission is refused
     * while it is null or empty.
     */
    private String mGender;
    private String mGradeName;
    /**
     * Zero-based index into Utils.gradeStr, while the server grade is one-based: index 2 is
     * submitted as grade "3".
     */
    int mGradePos = 0;

    private Request mRequestSubmit;
    private CloudGradeSubjectDialog mCloudGradeSubjectDialog;
    private CloudScoreChooseDialog mCloudScoreChooseDialog;
    private CloudDialog mCloudDialog;
    private TextLimitListener mTextWatcher;
    private PhoneTextListener mPhoneWatcher;

    private CloudDialog mCloudPushDialog;

    private Callback mCallback;

    public EvaluationKnowledgeTestSubmitFragment() {
        // Required empty public constructor
    }

    public static EvaluationKnowledgeTestSubmitFragment newInstance() {
        EvaluationKnowledgeTestSubmitFragment fragment = new EvaluationKnowledgeTestSubmitFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, otherwise attaching throws
        // IllegalArgumentException.
        if (!(activity instanceof EvaluationKnowledgeTestSubmitFragment.Callback)) {
            throw new IllegalArgumentException();
        }
        mCallback = (EvaluationKnowledgeTestSubmitFragment.Callback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_evaluationknowledge_submit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        nameView = findView(R.id.input_name);
        phoneView = findView(R.id.input_phone);
        schoolView = findView(R.id.input_school);
        ageView = findView(R.id.input_age);
        sexView = findView(R.id.input_sex);
        gradeView = findView(R.id.tv_grade);
        confirmView = findView(R.id.confirm);

        ageView.setOnClickListener(this);
        sexView.setOnClickListener(this);
        gradeView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        // 年级暂不让修改
        gradeView.setEnabled(false);
        // The click listener stays attached, but a disabled view does not dispatch clicks, so the
        // grade dialog is not reachable from here while this holds.
        gradeView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));


        // Pre-filling needs both the save flag and a non-null entity; if either is missing only
        // the grade is filled.
        if(mCallback.getIsSaveUserInfo() && mCallback.getEvaluation() != null){

            initUserInfo();
        }else{// 如果为false 的时候为 年级测评后  进入年级回填
            // getGrade must be a one-based number in text: "3" gives position 2 and name
            // Utils.gradeStr[2]; non-numeric text throws NumberFormatException and an out-of-range
            // number throws ArrayIndexOutOfBoundsException.
            mGradePos = Integer.parseInt(mCallback.getGrade()) -1;
            mGradeName = Utils.gradeStr[mGradePos];
            gradeView.setText(mGradeName);
        }

        // The two watchers get limits 8 and 11; 11 is also the minimum phone length enforced on
        // submit.
        mTextWatcher = new TextLimitListener(getActivityContext(), 8);
        mTextWatcher.setEditText(nameView);
        mPhoneWatcher = new PhoneTextListener(getActivityContext(), 11);
        mPhoneWatcher.setEditText(phoneView);
    }

    /**
     * Copies the saved entity into the views and fields so a later submit can proceed without
     * touching the pickers. The gender comparison calls equals on the stored value, so a null
     * gender here throws NullPointerException; any value other than "1" is shown as female.
     */
    private void initUserInfo(){
        EvaluationEntity evaluationEntity = mCallback.getEvaluation();
        nameView.setText(evaluationEntity.studentName);
        phoneView.setText(evaluationEntity.phoneNumber);
        schoolView.setText(evaluationEntity.school);

        mAgeStr = evaluationEntity.age;
        ageView.setText(mAgeStr);
        ageView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));

        mGender = evaluationEntity.gender;
        if(mGender.equals(String.valueOf(1))){
            sexView.setText(getActivityContext().getString(R.string.male));
        }else{
            sexView.setText(getActivityContext().getString(R.string.female));
        }
        sexView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));
        mGradeName = evaluationEntity.gradeName;
        // gradeNo is one-based text, converted the same way as in onViewCreated.
        mGradePos = Integer.parseInt(evaluationEntity.gradeNo) -1;
        gradeView.setText(mGradeName);
        gradeView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));
    }

    /**
     * Cancels any in-flight submission and closes the progress dialog when the fragment pauses.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        if (mRequestSubmit != null) {
            mRequestSubmit.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ageView) {
            displayAgeDialog();
        } else if (v == sexView) {
            displaySexDialog();
        } else if (v == gradeView) {
            showGradeSubjectDialog(0);
        }else if (v == confirmView) {
            getRequestSubmitTestResult();
        }
    }


    /**
     * Checks fields in a fixed order and stops at the first failure with a 2-second toast: name,
     * age, gender, phone (empty or under 11 characters), school (empty or under 4 characters),
     * then grade. Only when all pass does it show a non-cancelable progress dialog and queue one
     * request.
     */
    private void getRequestSubmitTestResult() {
        // Cancelling the previous request first keeps at most one submission tracked in
        // mRequestSubmit.
        if (mRequestSubmit != null) {
            mRequestSubmit.cancel();
        }
        String uid = mCallback.getCurrentUserId();
        String stuName = nameView.getText().toString().trim();
        if (stuName == null || stuName.equals("")) {
            CloudToast.create(getActivityContext(),
                    getActivityContext().getString(R.string.center_evaluation_not_name),
                    2000).show();
            return;
        }
        String age = mAgeStr;
        if (age == null || age.equals("")) {
            CloudToast.create(getActivityContext(),
                    getActivityContext().getString(R.string.center_evaluation_not_age),
                    2000).show();
            return;
        }
        String gender = mGender;
        if (gender == null || gender.equals("")) {
            CloudToast.create(getActivityContext(),
                    getActivityContext().getString(R.string.center_evaluation_not_sex),
                    2000).show();
            return;
        }
        String phone = phoneView.getText().toString().trim();
        if (phone == null || phone.equals("")) {
            CloudToast.create(getActivityContext(),
                    getActivityContext().getString(R.string.center_evaluation_not_phone),
                    2000).show();
            return;
        }else if(phone.length() < 11){
            CloudToast.create(getActivityContext(),
                    getActivityContext().getString(R.string.center_evaluation_err_phone),
                    2000).show();
            return;
        }
        String school = schoolView.getText().toString().trim();
        if (school == null || school.equals("")) {
            CloudToast.create(getActivityContext(),
                    getActivityContext().getString(R.string.center_evaluation_not_school),
                    2000).show();
            return;
        }else if(school.length() < 4){
            CloudToast.create(getActivityContext(),
                    getActivityContext().getString(R.string.center_evaluation_err_school),
                    2000).show();
            return;
        }
        if (mGradeName == null || mGradeName.equals("")) {
            CloudToast.create(getActivityContext(),
                    getActivityContext().getString(R.string.center_evaluation_not_grade),
                    2000).show();
            return;
        }
        // Converts back to the one-based grade the server receives; index 0 becomes "1".
        String grade = String.valueOf(mGradePos+1);
        String resultsJson = mCallback.getKnowledgeResultsJson();
        // Any earlier progress dialog is closed so only one is tracked in mCloudPushDialog.
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null, getString(R.string.on_submiting), null, null);
        mCloudPushDialog.show();
        mCloudPushDialog.setCancelable(false);
        // The request is stored as it is queued so this listener and onFragmentPause can cancel
        // it.
        Requests.add(mRequestSubmit = Requests.getInstance().saveAndSubmitEvaluation(uid, stuName, age,gender, phone,
                school, grade, mGradeName, resultsJson, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Also reached from onResponse with a null error when the server returns a failure
                // code, so that case ends with the same generic toast and onNetWorkError handling.
                mRequestSubmit.cancel();
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
                CloudToast.create(getActivityContext(),
                        getString(R.string.error_on_submit), 3500).show();
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
                // optInt yields 0 when "code" is absent, which falls through to the failure path.
                int code = response.optInt("code");
                // Codes 1 and 2 both count as success; 2 also toasts the server's message. Any
                // other code, for example 0, toasts a non-empty msg and then runs the error path,
                // so the user sees both toasts.
                if (code == 1 || code == 2) {
                    if(code == 2){
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(),
                                msg, 3500).show();
                    }
                    onSuccess();
                    return;
                }
                String msg = response.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    CloudToast.create(getActivityContext(),
                            msg, 3500).show();
                }
                onErrorResponse(null);
            }
        }));
    }

    /**
     * List position 0 maps to gender "1" (male) and any other position to "2" (female), matching
     * the order the two labels are added.
     */
    private void displaySexDialog(){
        List<String> list = Lists.newArrayList();
        list.add(com.zendeza.cloud.util.Utils.getGenderByNum(1));
        list.add(com.zendeza.cloud.util.Utils.getGenderByNum(2));
        new CloudListDialog.Builder(getActivityContext()).setList(list)
                .setOnItemClickListener(new CloudListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        if(position == 0){
                            mGender = String.valueOf(1);
                            sexView.setText(getActivityContext().getString(R.string.male));
                        }else{
                            mGender = String.valueOf(2);
                            sexView.setText(getActivityContext().getString(R.string.female));
                        }
                        sexView.setTextColor(getActivityContext().getResources().getColor(R.color.text_quaternary));
                    }
                }).show();
    }


    /**
     * Replaces any open grade dialog with a new one starting at mGradePos; type is passed through
     * as given. OK copies the chosen position and its Utils.gradeStr name into the fields and
     * view, and cancel changes nothing.
     */
    private void showGradeSubjectDialog(int type) {
        if (mCloudGradeSubjectDialog != null) {
            mCloudGradeSubjectDialog.cancel();
        }
        mCloudGradeSubjectDialog = new CloudGradeSubjectDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL,
                mGradePos, type, new CloudDialog.OnButtonClickListener() {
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
     * Replaces any open age picker with a new one built from fixed arguments and the remembered
     * agePosition. OK stores the picked score as the age text and remembers the picker position;
     * cancel leaves the previous age intact.
     */
    private void displayAgeDialog() {
        if (mCloudScoreChooseDialog != null) {
            mCloudScoreChooseDialog.cancel();
        }
        mCloudScoreChooseDialog = new CloudScoreChooseDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL,
                8, 18, 1, agePosition, 2, new CloudDialog.OnButtonClickListener() {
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

    private void onSuccess(){
        showSuccessDialog();
    }

    /**
     * The dialog is made non-cancelable, so its button is the only way out: it writes
     * "evaluation_position" 2 to the "com.zendeza.cloud" preferences and then finishes the host
     * activity.
     */
    private void showSuccessDialog() {
        if (mCloudDialog != null) {
            mCloudDialog.cancel();
        }
        mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
                getString(R.string.assignment_message_success),
                null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.zendeza.cloud",
                        Activity.MODE_PRIVATE);
                sharedPreferences.edit().putInt("evaluation_position", 2).apply();
                getActivity().finish();
            }

            @Override
            public void negativeClicked() {

            }
        });
        mCloudDialog.show();
        mCloudDialog.setCancelable(false);
    }
    @Override
    public void onLeftViewClick(TextView view) {
        getActivity().finish();
    }

    /**
     * Contract the host activity must implement. getGrade must return one-based grade text;
     * getEvaluation may be null and is used only when getIsSaveUserInfo is true;
     * getKnowledgeResultsJson is sent as-is with the form.
     */
    public interface Callback {
        String getCurrentUserId();

        User getCurrentUser();

        String getGrade();

        EvaluationEntity getEvaluation();
        boolean getIsSaveUserInfo();
        String getKnowledgeResultsJson();
    }
}
