/*
 * Loads one evaluation report for the id the host activity supplies, then fills in the student
 * details, a text result per ability section, a combined summary sentence and a radar chart.
 * onViewCreated shows a loading view, sends the request and loads the result texts; a successful
 * response parses the report and calls showDeatilReport and initRadarView before showing the
 * content. The export button renders the title bar and the scroll view into one bitmap, which
 * SavePictureTask saves as a JPEG in the background before a share intent opens. The saved path is
 * kept in mPicPath, so later clicks share the same file again. Pausing cancels the request, and
 * resuming reissues it if the report had not arrived yet.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationDetailReportEntity;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.model.SectionEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.PictureUtil;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.DemoView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.RadarChart01View;
import com.zendeza.common.log.LogUtils;
import com.zendeza.common.util.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * 学习能力报告详情
 */
public class EvaluationLearnAbilityReportFragment extends CloudFragment
        implements View.OnClickListener, HeadView.HeadLeftViewClickListener{

    /**
     * Log tag used when saving the exported picture fails.
     */
    public static final String TAG = "EvaluationLearnAbilityReportFragment";
    TextView mNameView;
    TextView mAgeView;
    TextView mTimeView;
    TextView mPhoneView;
    TextView mGradeView;
    TextView mResultContentView;
    TextView mPositivityResultView;
    TextView mAttentionResultView;
    TextView mReadingResultView;
    TextView mMemoryResultView;
    TextView mLogicalResultView;

    private RelativeLayout mRadarRelativeLayout;
    private RelativeLayout mTitleRelativeLayout;
    private ScrollView mScrollView;
    /**
     * Each array holds five texts, one per score band; showDeatilReport reads entry band minus
     * one, so band 1 (0–20) maps to index 0 and band 5 (81–100) to index 4.
     */
    private String[] mPositivityResultStr;
    private String[] mAttentionResultStr;
    private String[] mReadingResultStr;
    private String[] mMemoryResultStr;
    private String[] mLogicalResultStr;

    /**
     * Progress dialog shown while an export is being saved; it is cancelled in onPostExecute or
     * replaced on the next export click.
     */
    private CloudDialog mCloudPushDialog;

    private TextView mExportReport;

    private HeadView headView;
    private ContentView mContentView;

    /**
     * Stays null until a response with code 1 or 2 has been parsed; onFragmentPause uses this to
     * tell whether loading is still pending, and systemSend reads the student name from it.
     */
    private EvaluationDetailReportEntity mEvaluationDetailReportEntity;

    private Callback mCallback;

    private Request mRequestReportDetail;

    /**
     * Set on pause when a request was still loading, so onResume knows to show the loading view
     * and send it again.
     */
    private boolean mReportRequestPaused;

    private SavePictureTask mSavePictureTask;

    /**
     * Empty until the first export has saved a file; after that, clicks on the export button skip
     * rendering and share this file directly.
     */
    private String mPicPath = "";

    public static EvaluationLearnAbilityReportFragment newInstance(){
        return new EvaluationLearnAbilityReportFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The fragment reads the evaluation id from the host activity, so attaching to any other
        // activity fails at once rather than later inside the request.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the EvaluationLearnAbilityReportFragment#Callback.");
        }

        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_evaluation_learnability_report, container, false
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        mContentView.setOnClickListener(this);
        mNameView = findView(R.id.tv_name);
        mAgeView = findView(R.id.tv_age);
        mTimeView = findView(R.id.tv_time);
        mPhoneView = findView(R.id.tv_phone);
        mGradeView = findView(R.id.tv_grade);
        mResultContentView = findView(R.id.tv_result_content);
        mPositivityResultView = findView(R.id.tv_positivity_result);
        mAttentionResultView = findView(R.id.tv_attention_result);
        mReadingResultView = findView(R.id.tv_reading_result);
        mMemoryResultView = findView(R.id.tv_memory_result);
        mLogicalResultView = findView(R.id.tv_logical_result);
        mExportReport = findView(R.id.export_report);
        mRadarRelativeLayout = findView(R.id.radar_chart_layout);
        mScrollView = findView(R.id.scrollview);
        mTitleRelativeLayout = findView(R.id.title_layout);
        mExportReport.setOnClickListener(this);

        // The loading view stays until the response handler switches to the content view or the
        // error view.
        mContentView.showLoadingView();
        requestEvaluationReportDetail();
        // showDeatilReport indexes these arrays, so they must be filled before a successful
        // response is handled.
        initResultStr();
    }

    private void initResultStr() {

        mPositivityResultStr = new String[] {
                getActivityContext().getString(R.string.positivity_score_0up),
                getActivityContext().getString(R.string.positivity_score_21up),
                getActivityContext().getString(R.string.positivity_score_41up),
                getActivityContext().getString(R.string.positivity_score_61up),
                getActivityContext().getString(R.string.positivity_score_81up)
        };
        mAttentionResultStr = new String[] {
                getActivityContext().getString(R.string.attention_score_0up),
                getActivityContext().getString(R.string.attention_score_21up),
                getActivityContext().getString(R.string.attention_score_41up),
                getActivityContext().getString(R.string.attention_score_61up),
                getActivityContext().getString(R.string.attention_score_81up)
        };
        mReadingResultStr = new String[] {
                getActivityContext().getString(R.string.reading_score_0up),
                getActivityContext().getString(R.string.reading_score_21up),
                getActivityContext().getString(R.string.reading_score_41up),
                getActivityContext().getString(R.string.reading_score_61up),
                getActivityContext().getString(R.string.reading_score_81up)
        };
        mMemoryResultStr = new String[] {
                getActivityContext().getString(R.string.memory_score_0up),
                getActivityContext().getString(R.string.memory_score_21up),
                getActivityContext().getString(R.string.memory_score_41up),
                getActivityContext().getString(R.string.memory_score_61up),
                getActivityContext().getString(R.string.memory_score_81up)
        };
        mLogicalResultStr = new String[] {
                getActivityContext().getString(R.string.logical_score_0up),
                getActivityContext().getString(R.string.logical_score_21up),
                getActivityContext().getString(R.string.logical_score_41up),
                getActivityContext().getString(R.string.logical_score_61up),
                getActivityContext().getString(R.string.logical_score_81up)
        };
    }

    /**
     * 获得测评报告
     */
    private void requestEvaluationReportDetail(){
        // Cancels any request still running so only one report request is live; the retry click
        // and onResume both come back through this method.
        if(mRequestReportDetail != null){
            mRequestReportDetail.cancel();
        }
        Requests.add(mRequestReportDetail = Requests.getInstance().getEvaluationReportDetail(mCallback.getEvaluationId(), new Response.ResponseListener<JSONObject>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Marking the request cancelled here means onFragmentPause will not flag it for
                // reissue, so after an error the error view stays until the user taps retry.
                mRequestReportDetail.cancel();
                mContentView.showErrorView();
                // The retry listener shows the loading view and sends a fresh request through this
                // same method.
                mContentView.setContentListener(new ContentView.ContentListener() {
                    @Override
                    public void onErrorClick(View view) {
                        mContentView.showLoadingView();
                        requestEvaluationReportDetail();
                    }
                });
                onNetWorkError(error, EvaluationLearnAbilityReportFragment.this.getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                // Codes 1 and 2 both render the report; code 2 also shows the server's msg text in
                // a 3.5 second toast first.
                if(code == 1 || code == 2){
                    if (code == 2) {
                        String tip = response.optString("msg");
                        CloudToast.create(getActivityContext(),tip,3500).show();
                    }
                    mEvaluationDetailReportEntity = Utils.jsonToolGetObject(response.toString(), EvaluationDetailReportEntity.class);
                    EvaluationEntity mEvaluation = mEvaluationDetailReportEntity.evaluation;
                    mNameView.setText(getActivityContext().getString(R.string.center_evaluation_report_item_name,mEvaluation.studentName));
                    mAgeView.setText(getActivityContext().getString(R.string.center_evaluation_report_item_age,mEvaluation.age));
                    mPhoneView.setText(getActivityContext().getString(R.string.center_evaluation_report_item_phone,mEvaluation.phoneNumber));
                    mGradeView.setText(getActivityContext().getString(R.string.center_evaluation_report_item_grade,mEvaluation.gradeName));
                    // The test time comes from evaluation.evalueTime.time, a long that
                    // Utils.transferLongToDate turns into the shown date text.
                    mTimeView.setText(getActivityContext().getString(R.string.center_evaluation_report_item_testtime,Utils.transferLongToDate(mEvaluation.evalueTime.time)));
                    showDeatilReport(mEvaluationDetailReportEntity.sections);
                    initRadarView(mEvaluationDetailReportEntity.sections);
                    mContentView.showContentView();
                }else{
                    String msg = response.optString("msg");
                    if(!TextUtils.isEmpty(msg)){
                        CloudToast.create(EvaluationLearnAbilityReportFragment.this.getActivityContext(),msg,3500).show();
                    }
                    // Any other code uses the error path with a null error, so the user gets the
                    // same error view and retry option as for a network failure.
                    onErrorResponse(null);
                }
            }
        }));
    }

    /**
     * 显示文字结果
     * @param sections
     */
    private void showDeatilReport(List<SectionEntity> sections) {
        // Holds the 1–5 band for each ability type; only the current section's band, in mResult,
        // feeds the summary below.
        int mLogicalAbilityResult = 0;
        int mMemoryAbilityResult = 0;
        int mPositivityAbilityResult = 0;
        int mAttentionAbilityResult = 0;
        int mWordAbilityResult = 0;
        //最后的综合结果详细描述字段
        String studyGood = "";
        String rwGood = "";
        String intention = "";

        for(SectionEntity sectionEntity: sections){
            String mResultStr = "";
            int mResult = 0;
            int mScore = sectionEntity.score;
            int mType = sectionEntity.type;
            // Types 1 to 5 are logical, memory, positivity, attention and reading; any other type
            // leaves mResult at 0 and mResultStr empty, so it sets no text and joins no summary
            // group.
            if(mType == 1){
                mResult = showTextResult(mScore);
                mLogicalAbilityResult = mResult;
                // showTextResult only returns 1 to 5, so the index always falls in 0 to 4.
                mResultStr = mLogicalResultStr[mLogicalAbilityResult - 1];

                mLogicalResultView.setText("    "+mResultStr);
                // After its own text view is set, mResultStr is reused for the section's display
                // name, which is what the summary groups collect.
                mResultStr = getActivityContext().getString(R.string.center_evaluation_logical);
            }else if(mType == 2){
                mResult = showTextResult(mScore);
                mMemoryAbilityResult = mResult;
                mResultStr = mMemoryResultStr[mMemoryAbilityResult - 1];

                mMemoryResultView.setText("    "+mResultStr);
                mResultStr = getActivityContext().getString(R.string.center_evaluation_memory);
            }else if(mType == 3){
                mResult = showTextResult(mScore);
                mPositivityAbilityResult = mResult;
                mResultStr = mPositivityResultStr[mPositivityAbilityResult - 1];

                mPositivityResultView.setText("    "+mResultStr);
                mResultStr = getActivityContext().getString(R.string.center_evaluation_positivity);
            }else if(mType == 4){
                mResult = showTextResult(mScore);
                mAttentionAbilityResult = mResult;
                mResultStr = mAttentionResultStr[mAttentionAbilityResult - 1];

                mAttentionResultView.setText("    "+mResultStr);
                mResultStr = getActivityContext().getString(R.string.center_evaluation_attention);
            }else if(mType == 5){
                mResult = showTextResult(mScore);
                mWordAbilityResult = mResult;
                mResultStr = mReadingResultStr[mWordAbilityResult - 1];

                mReadingResultView.setText("    "+mResultStr);
                mResultStr = getActivityContext().getString(R.string.center_evaluation_reading);
            }

            //大于80
            if(mResult == 5){
                if(studyGood == null || studyGood.equals("")){
                    studyGood = mResultStr+studyGood;
                }else{
                    studyGood = mResultStr+"、"+studyGood;
                }
            }else if(mResult == 4 || mResult == 3){
                if(rwGood == null || rwGood.equals("")){
                    rwGood = mResultStr+rwGood;
                }else{
                    rwGood = mResultStr+"、"+rwGood;
                }
            }else if(mResult == 1 || mResult == 2){
                if(intention == null || intention.equals("")){
                    intention = mResultStr+intention;
                }else{
                    intention = mResultStr+"、"+intention;
                }
            }
        }

        // The summary starts with the login_student text, then each non-empty group followed by
        // its own closing text; empty groups add nothing, so a report with every band at 5 has
        // only the first part.
        String result = getActivityContext().getString(R.string.login_student)
                +(studyGood.equals("")?"":studyGood+getActivityContext().getString(R.string.result_fine))
                +(rwGood.equals("")?"":rwGood+getActivityContext().getString(R.string.result_good_but))
                +(intention.equals("")?"":intention+getActivityContext().getString(R.string.result_bad));
        mResultContentView.setText(result);
    }

    /**
     * 显示文字
     * @param mScore
     * @return 返回档次
     */
    private int showTextResult(int mScore) {
        // Bands are 81–100 → 5, 61–80 → 4, 41–60 → 3, 21–40 → 2 and 0–20 → 1; for example 75 gives
        // 4. A score below 0 or above 100 shows an error toast and still returns 1.
        int result = 1;
        if(mScore<=100 && mScore > 80){
            result = 5;
        }else if(mScore<=80 && mScore > 60){
            result = 4;
        }else if(mScore<=60 && mScore > 40){
            result = 3;
        }else if(mScore<=40 && mScore > 20){
            result = 2;
        }else if(mScore<=20 && mScore>=0){
            result = 1;
        }else{
            CloudToast.create(getActivityContext(), getString(R.string.center_evaluation_result_error), 2000).show();
        }
        return result;
    }

    /**
     * 初始化雷达图
     * @param sections
     */
    private void initRadarView(List<SectionEntity> sections) {
        // Clearing first keeps a reload or retry from stacking a second chart on top of the old
        // one.
        mRadarRelativeLayout.removeAllViews();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The chart is 90% of the screen width and a fixed 800 pixels high, centred in its layout.
        int scrWidth = (int)(dm.widthPixels*0.9);
        int scrHeight = (int)(dm.heightPixels*0.9);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scrWidth, 800);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        DemoView demoView = new RadarChart01View(getActivityContext(), sections);
        mRadarRelativeLayout.addView(demoView, layoutParams);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        // The first click renders and saves the picture; once mPicPath is set, clicks go straight
        // to sharing.
        if(v == mExportReport){
            if (mPicPath == null || mPicPath.equals("")) {
                // A dialog left from an earlier export is cancelled before the new one replaces
                // the reference.
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
                mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.center_evaluation_export_reporting), null, null);
                mCloudPushDialog.show();
                // The dialog cannot be dismissed by the user, so it stays until the save finishes
                // and onPostExecute cancels it.
                mCloudPushDialog.setCancelable(false);
                List<Bitmap> bitmaps = Lists.newArrayList();
                // The title bar and the scroll view are captured separately and stacked
                // vertically, so the picture has the header above the full scroll content; a null
                // capture is left out of the list.
                Bitmap reBitmap = PictureUtil.getViewBitmap(mTitleRelativeLayout);
                if(reBitmap != null){
                    bitmaps.add(reBitmap);
                }
                Bitmap scrBitmap = PictureUtil.getBitmapByView(mScrollView);
                if(scrBitmap != null){
                    bitmaps.add(scrBitmap);
                }
                Bitmap bitmap = PictureUtil.generateVerticalBitmap(bitmaps);
                // Only one save runs at a time; a task still running is cancelled before a new one
                // starts.
                if (mSavePictureTask != null) {
                    mSavePictureTask.cancel(true);
                }
                mSavePictureTask = new SavePictureTask();
                mSavePictureTask.execute(bitmap);
            } else {
                systemSend();
            }
        }
    }

    /**
     * Shares the file at mPicPath with the student's name; it reads the parsed report, so it runs
     * only after a report has loaded.
     */
    private void systemSend(){
        Intent mIntent = Utils.shareMsg("报告", mEvaluationDetailReportEntity.evaluation.studentName, "测试报告", mPicPath);
        startActivity(mIntent);
    }

    /**
     * Writes the export bitmap to a JPEG file off the main thread, adds it to the device's images,
     * and hands the path back to the fragment on the main thread.
     */
    private class SavePictureTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            //文件名是时间戳
            String fileName = System.currentTimeMillis() + ".jpg";
            File file = new File(Utils.getPictureReport(), fileName);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // JPEG quality 100 keeps the report text as sharp as the format allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } catch (IOException e) {
                LogUtils.e(TAG,"save photo failure");
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {

                    }
                }
            }
            try {
                // Copies the saved file into the MediaStore images collection; a missing file is
                // ignored here.
                MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), file.getAbsolutePath(), fileName, null);
            } catch (FileNotFoundException e) {
            }
            // The scan broadcast lets gallery apps see the new file in the report folder.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            getApplicationContext().sendBroadcast(mediaScanIntent);
            //回收位图
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return file.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String picPath) {
            super.onPostExecute(picPath);
            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
            mPicPath = picPath;
            systemSend();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mSavePictureTask = null;
        }
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Cancels the report request when the fragment pauses, so its callbacks do not touch views
        // after the fragment has left the screen. A request still loading is reissued on resume.
        if (mRequestReportDetail != null) {
            // A request that has already been cancelled, for example after an error, or one whose
            // report has arrived is not flagged, so resume does not send it again.
            if (!mRequestReportDetail.isCanceled() && mEvaluationDetailReportEntity == null) {
                mReportRequestPaused = true;
            }
            mRequestReportDetail.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reissuing, so only one extra request follows each pause.
        if (mReportRequestPaused) {
            mReportRequestPaused = false;
            mContentView.showLoadingView();
            requestEvaluationReportDetail();
        }
    }

    /**
     * The host activity must implement this; getEvaluationId supplies the id sent with the report
     * request.
     */
    public interface Callback {
        public User getCurrentUser();
        public String getEvaluationId();
    }
}
