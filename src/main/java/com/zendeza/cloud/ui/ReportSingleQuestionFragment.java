/*
 * Shows a question report page in a WebView. Setters configure the fragment before its view
 * exists; onViewCreated then turns on JavaScript, registers this object as the script bridge named
 * cloudApp and calls requestQuestionDetail. That method chooses one of four page URLs by
 * mReportType, signs a map of the same query parameters with Utils.sign, appends the signature,
 * and loads the URL with the application's headers. The loading view stays until page progress
 * reaches 100, and a tap on the error view repeats the same request.
 */
package com.zendeza.cloud.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.ycl.volley.image.Image;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.common.util.Maps;

import java.util.Map;

/**
 * 单次作业题目报告
 *
 * 1. 教师在“单次作业报告”的题目详情的WebView h5做
 * 2. 学生在“学生做题报告”的题目详情的WebView h5做
 * 3. 教师在“校本作业的题目详情”的WebView h5做
 */
@SuppressLint("SetJavaScriptEnabled")
public class ReportSingleQuestionFragment extends CloudFragment implements ContentView.ContentListener{
    public static final String TAG = "ReportSingleQuestionFragment";

    public static final String TYPE_TEACHER_QUES_REPORT_DETAIL = "teacher_question_report_detail";// 教师:单次作业的题目详情
    public static final String TYPE_TEACHER_PAPER_DETAIL = "teacher_paper_detail";// 教师:校本作业的题目详情

    private Callback mCallback;

    private ContentView mContentView;

    private CloudWebView mWebView;

    /**
     * mIndexId holds the value given to setQuestionId; it is sent as qid for teacher question
     * detail and as idx for the student and default pages.
     */
    private String mAssignmentId;
    private String mIndexId;
    /**
     * 报告类型
     */
    private String mReportType;

    /**
     * 练习类型
     */
    private String mExerciseType;

    /**
     * Defaults to 1. It, mJson and mExerciseId are used only for the teacher paper detail page.
     */
    private int mIndex = 1;
    private String mJson;

    private String mExerciseId;

    /**
     * The setters, setReportType above all, must be called before the view is created, because
     * onViewCreated requests the page at once.
     */
    public static ReportSingleQuestionFragment newInstance() {
        ReportSingleQuestionFragment fragment = new ReportSingleQuestionFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The activity that user this fragment should implements its Callback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_single_question, container, false);
    }

    @TargetApi(21)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);

        mWebView = findView(R.id.content_content);
        mWebView.setJavaScriptEnabled(true).setSupportZoom(false).setDefaultTextEncodingName("UTF-8");
        // Renders the WebView into a hardware layer.
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // android和h5交互
        mWebView.addJavascriptInterface(this, "cloudApp");

        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {

        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // https pages may load http images, but no http scripts. The method exists only from
            // API 21.
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Shows the content only when the page reports 100 percent; until then the loading view
        // set in requestQuestionDetail stays up.
        mWebView.setWebChromeClient(new CloudWebView.CloudWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    mContentView.showContentView();
                }
            }
        });
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {});

        requestQuestionDetail(mAssignmentId, mIndexId);
    }

    /**
     * Methods exposed to page script run on a WebView thread, so the back navigation is posted to
     * the UI thread through mUiHandler.
     */
    @JavascriptInterface
    public void goBack() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                onFragmentBackPressed();
            }
        });
    }

    /**
     * In each branch the signed map holds the same names and values the URL carries, except sign
     * itself. ts is the current time in milliseconds, so every load gets a new signature.
     */
    private void requestQuestionDetail(String assignmentId, String indexId) {
        mContentView.showLoadingView();

        String url;

        String userId = mCallback.getUserID();
        long currentTimes = System.currentTimeMillis();

        // mReportType must be non-null here, since equals is called on it.
        if (mReportType.equals(TYPE_TEACHER_QUES_REPORT_DETAIL)) {
            Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                    .put("eid", Utils.emptyConverter(assignmentId))
                    .put("qid", Utils.emptyConverter(indexId))
                    .put("ts",Utils.emptyConverter(currentTimes+""))
                    .put("key","op_guangdong_android")
                    .put("userId",userId)
                    .put("exerciseType",mExerciseType)
                    .build();

            String sign = Utils.sign(maps);
            // For example, eid A and qid 3 give
            // /app/page/report/question/teacher?eid=A&qid=3&ts=…&key=…&sign=…&userId=…&exerciseType=…,
            // appended to the server address.
            url = Requests.getInstance().getServer(false)+"/app/page/report/question/teacher?eid="+assignmentId+"&qid="+indexId+"&ts="+currentTimes+"&key=op_guangdong_android&sign="+sign+"&userId="+userId+"&exerciseType="+mExerciseType;
        } else if (mReportType.equals(TYPE_TEACHER_PAPER_DETAIL)) {
            Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                    .put("eid", Utils.emptyConverter(mExerciseId))
                    .put("idx", Utils.emptyConverter(mIndex+""))
                    .put("json",Utils.emptyConverter(mJson))
                    .put("ts",Utils.emptyConverter(currentTimes+""))
                    .put("key","op_guangdong_android")
                    .put("userId",userId)
                    .build();
            String sign = Utils.sign(maps);
            // The json value is URL-encoded in the query string so that, once decoded, it matches
            // the signed string exactly.
            url = Requests.getInstance().getServer(false)+"/app/page/report/assignment/teacher?eid="+mExerciseId+"&idx="+mIndex+"&json="+Uri.encode(mJson)+"&ts="+currentTimes+"&key=op_guangdong_android&sign="+sign+"&userId="+userId;
        } else if (mReportType.equals("student")){
            // An empty qids value from the Callback leaves qids out of both the signed map and the
            // URL; a non-empty value is added to both.
            if (TextUtils.isEmpty(mCallback.getQids())) {
                Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                        .put("aid", Utils.emptyConverter(assignmentId))
                        .put("idx", Utils.emptyConverter(indexId))
                        .put("ts",Utils.emptyConverter(currentTimes+""))
                        .put("key","op_guangdong_android")
                        .put("userId",userId)
                        .build();

                String sign = Utils.sign(maps);
                url = Requests.getInstance().getServer(false)+"/app/page/report/assignment?aid="+assignmentId+"&idx="+indexId+"&ts="+currentTimes+"&key=op_guangdong_android&sign="+sign+"&userId="+userId;
            } else {
                Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                        .put("aid", Utils.emptyConverter(assignmentId))
                        .put("idx", Utils.emptyConverter(indexId))
                        .put("qids", Utils.emptyConverter(mCallback.getQids()))
                        .put("ts",Utils.emptyConverter(currentTimes+""))
                        .put("key","op_guangdong_android")
                        .put("userId",userId)
                        .build();
                String sign = Utils.sign(maps);
                url = Requests.getInstance().getServer(false)+"/app/page/report/assignment?aid="+assignmentId+"&idx="+indexId+"&qids="+mCallback.getQids()+"&ts="+currentTimes+"&key=op_guangdong_android&sign="+sign+"&userId="+userId;
            }

        } else {
            // Any other report type loads the teacher assignment page with eid and idx taken from
            // the arguments.
            Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                    .put("eid", Utils.emptyConverter(assignmentId))
                    .put("idx", Utils.emptyConverter(indexId))
                    .put("ts",Utils.emptyConverter(currentTimes+""))
                    .put("key","op_guangdong_android")
                    .put("userId",userId)
                    .build();
            String sign = Utils.sign(maps);
            url = Requests.getInstance().getServer(false)+"/app/page/report/assignment/teacher?eid="+assignmentId+"&idx="+indexId+"&ts="+currentTimes+"&key=op_guangdong_android&sign="+sign+"&userId="+userId;
        }
        // The page request carries the application's headers.
        mWebView.loadUrl(url,((CloudApplication)(CloudApplication.getInstance())).getHeaders());
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back, including a goBack call from page script, is handed to the activity's back
        // handling.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with TAG on the shared Image request queue.
        Image.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    public void onErrorClick(View view) {
        // A retry reads the current fields, so values changed through the setters after creation
        // apply to the next attempt.
        requestQuestionDetail(mAssignmentId, mIndexId);
    }

    public void setAssignmentId(String assignmentId) {
        this.mAssignmentId = assignmentId;
    }

    public void setQuestionId(String questionId) {
        this.mIndexId = questionId;
    }

    public void setReportType(String reportType) {
        this.mReportType = reportType;
    }

    public void setExerciseType(String mExerciseType) {
        this.mExerciseType = mExerciseType;
    }

    public void setIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    public void setJson(String mJson) {
        this.mJson = mJson;
    }

    public void setExerciseId(String mExerciseId) {
        this.mExerciseId = mExerciseId;
    }

    /**
     * The host activity must implement this; onAttach throws IllegalArgumentException otherwise.
     * getQids decides which student URL is built.
     */
    public interface Callback {
        String getUserID();
        String getQids();
    }
}
