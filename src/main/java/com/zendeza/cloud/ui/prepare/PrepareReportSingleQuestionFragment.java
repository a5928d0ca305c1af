/*
 * Shows one question or paper report as a web page inside a WebView, choosing the page from the
 * report type set before display. The host stores ids, the report type and, for paper reports, an
 * index and JSON through the setters. onViewCreated then configures the WebView, and
 * requestQuestionDetail builds a signed URL and loads it with the application's headers. The
 * loading view stays up until the page reports full progress. The page can call goBack through the
 * cloudApp JavaScript bridge, and the error view's retry reloads with the same ids. The host
 * activity must implement Callback, which supplies the user id, an optional question id list and
 * the student uid.
 */
package com.zendeza.cloud.ui.prepare;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.ycl.volley.image.Image;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.common.util.Maps;

import java.util.Map;

/**
 * Silences the lint warning for enabling JavaScript, which onViewCreated does for the report page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PrepareReportSingleQuestionFragment extends CloudFragment implements ContentView.ContentListener {
    public static final String TAG = "PrepareReportSingleQuestionFragment";

    /**
     * Report type that selects the teacher question-report page, built from the assignment and
     * question ids.
     */
    public final static String TYPE_TEACHER_QUES_REPORT_DETAIL = "teacher_question_report_detail";

    /**
     * Report type that selects the teacher paper page, built from mExerciseId, mIndex and mJson
     * instead of the assignment and question ids.
     */
    public final static String TYPE_TEACHER_PAPER_DETAIL = "teacher_paper_detail";

    private ContentView mContentView;

    private CloudWebView mWebView;

    private Callback mCallback;

    private String mAssignmentId;

    /**
     * Set through setQuestionId and passed as the question argument of every request.
     */
    private String mIndexId;

    /**
     * Must be set before the view is created, because requestQuestionDetail calls equals on it and
     * would throw on null.
     */
    private String mReportType;

    /**
     * Paper index; it stays 1 unless setIndex changes it, and only the paper-detail URL uses it.
     */
    private int mIndex = 1;

    /**
     * Used only by the paper-detail branch, both in the signed map and in the query.
     */
    private String mJson;

    /**
     * Used only by the paper-detail branch as its eid.
     */
    private String mExerciseId;

    /**
     * Supplied by the host activity. getUserID fills userId or teacherId, a non-empty getQids
     * switches the student page to the question-list URL, and getUid fills studentId.
     */
    public interface Callback {
        String getUserID();

        String getQids();

        String getUid();
    }

    public static PrepareReportSingleQuestionFragment newInstance() {
        return new PrepareReportSingleQuestionFragment();
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        // Throws IllegalArgumentException if the host activity lacks Callback.
        if (!(pActivity instanceof Callback)) {
            throw new IllegalArgumentException("The activity that user this fragment should implements its Callback.");
        }
        mCallback = (Callback) pActivity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_report_single_question, pContainer, false);
    }

    @TargetApi(21)
    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        mWebView = findView(R.id.content_content);

        // JavaScript must be on for the cloudApp bridge registered next to be callable from the
        // page.
        mWebView.setJavaScriptEnabled(true).setSupportZoom(false)
                .setDefaultTextEncodingName("UTF-8");
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Exposes this fragment's @JavascriptInterface methods, here only goBack, to page scripts
        // under the name cloudApp.
        mWebView.addJavascriptInterface(this, "cloudApp");
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {

        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // pages mix http and https content
            WebSettings web_settings = mWebView.getSettings();
            web_settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.setWebChromeClient(new CloudWebView.CloudWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) { //web页面加载完成，显示内容
                    mContentView.showContentView();
                }
            }
        });
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {

        });
        // Loads at once with whatever the setters stored, so the ids and report type must be set
        // before the fragment's view is created.
        requestQuestionDetail(mAssignmentId, mIndexId);
    }

    /**
     * Called from page JavaScript as cloudApp.goBack(). WebView runs bridge calls off the main
     * thread, so the back navigation is posted to the UI handler rather than run here.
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
     * Builds the page URL for mReportType and loads it. Each branch puts its parameters, with ts
     * and key, into a map, signs that map with Utils.sign, and writes the same parameters plus
     * sign into the query. ts is the current time in milliseconds, so every call yields a fresh
     * signature. The branches, in order, are teacher question report, teacher paper, student in
     * two forms, teacher_preparelist, and otherwise the teacher test report.
     */
    private void requestQuestionDetail(String pAssignmentId, String pQuestionId) {
        mContentView.showLoadingView();
        String url;

        String userId = mCallback.getUserID();
        long currentTimes = System.currentTimeMillis();
        if (mReportType.equals(TYPE_TEACHER_QUES_REPORT_DETAIL)) {
            Map<String, String> maps = com.zendeza.common.util.Maps.<String, String>hashMapBuilder()
                    .put("eid", Utils.emptyConverter(pAssignmentId))
                    .put("qid", Utils.emptyConverter(pQuestionId))
                    .put("ts", Utils.emptyConverter("" + currentTimes))
                    .put("key", "op_guangdong_android")
                    .put("userId", userId).build();
            String sign = Utils.sign(maps);
            url = Requests.getInstance().getServer(false) + "/app/page/report/question/teacher?eid=" + pAssignmentId + "&qid=" + pQuestionId
                    + "&ts=" + currentTimes + "&key=op_guangdong_android&sign=" + sign + "&userId=" + userId;
        } else {
            if (mReportType.equals(TYPE_TEACHER_PAPER_DETAIL)) {
                Map<String, String> maps = com.zendeza.common.util.Maps.<String, String>hashMapBuilder()
                        .put("eid", Utils.emptyConverter(mExerciseId))
                        .put("idx", Utils.emptyConverter(String.valueOf(mIndex)))
                        .put("json", Utils.emptyConverter(mJson))
                        .put("ts", Utils.emptyConverter("" + currentTimes))
                        .put("key", "op_guangdong_android")
                        .put("userId", userId).build();
                String sign = Utils.sign(maps);
                url = Requests.getInstance().getServer(false) + "/app/page/report/assignment/teacher?eid=" + mExerciseId + "&idx=" + mIndex
                        + "&json=" + mJson + "&ts=" + currentTimes + "&key=op_guangdong_android&sign=" + sign + "&userId=" + userId;
            } else {
                // For student reports, an empty question id list selects the class-test page keyed
                // by teacher and student; otherwise the assignment page for the given question id
                // list is used.
                if (mReportType.equals("student")) {
                    if (TextUtils.isEmpty(mCallback.getQids())) {
                        Map<String, String> maps = com.zendeza.common.util.Maps.<String, String>hashMapBuilder()
                                .put("idx", Utils.emptyConverter(pQuestionId))
                                .put("key", "op_guangdong_android")
                                .put("classTestId", Utils.emptyConverter(pAssignmentId))
                                .put("teacherId", mCallback.getUserID()).put("studentId", Utils.emptyConverter(mCallback.getUid()))
                                .put("ts", Utils.emptyConverter("" + currentTimes)).build();
                        String sign = Utils.sign(maps);
                        url = Requests.getInstance().getServer(false) + "/app/page/test/report/assignment?idx=" + pQuestionId
                                + "&key=op_guangdong_android&classTestId=" + pAssignmentId + "&teacherId=" + mCallback.getUserID()
                                + "&studentId=" + mCallback.getUid() + "&sign=" + sign + "&ts=" + currentTimes;
                    } else {
                        Map<String, String> maps = com.zendeza.common.util.Maps.<String, String>hashMapBuilder()
                                .put("aid", Utils.emptyConverter(pAssignmentId))
                                .put("idx", Utils.emptyConverter(pQuestionId))
                                .put("qids", Utils.emptyConverter(mCallback.getQids())).put("ts", Utils.emptyConverter("" + currentTimes))
                                .put("key", "op_guangdong_android").put("userId", userId)
                                .build();
                        String sign = Utils.sign(maps);
                        url = Requests.getInstance().getServer(false) + "/app/page/report/assignment?aid=" + pAssignmentId
                                + "&idx=" + pQuestionId + "&qids=" + mCallback.getQids() + "&ts=" + currentTimes + "&key=op_guangdong_android&sign=" + sign + "&userId=" + userId;
                    }
                } else if (mReportType.equals("teacher_preparelist")) {
                    // teacher_preparelist is the only branch without userId in its map or its URL.
                    Map<String, String> maps = com.zendeza.common.util.Maps.<String, String>hashMapBuilder().put("testId", Utils.emptyConverter(pAssignmentId)).put("idx", Utils.emptyConverter(pQuestionId)).put("ts", Utils.emptyConverter("" + currentTimes)).put("key", "op_guangdong_android").build();
                    String sign = Utils.sign(maps);
                    url = Requests.getInstance().getServer(false) + "/app/page/test/ques?testId=" + pAssignmentId + "&idx=" + pQuestionId + "&ts=" + currentTimes
                            + "&key=op_guangdong_android&sign=" + sign;
                } else {
                    // Any other report type falls through to the teacher test-report page keyed by
                    // eid and idx.
                    Map<String, String> maps = com.zendeza.common.util.Maps.<String, String>hashMapBuilder()
                            .put("eid", Utils.emptyConverter(pAssignmentId))
                            .put("idx", Utils.emptyConverter(pQuestionId))
                            .put("ts", Utils.emptyConverter("" + currentTimes))
                            .put("key", "op_guangdong_android")
                            .put("userId", userId).build();
                    String sign = Utils.sign(maps);
                    url = Requests.getInstance().getServer(false) + "/app/page/test/report/assignment/teacher?eid=" + pAssignmentId + "&idx=" + pQuestionId
                            + "&ts=" + currentTimes + "&key=op_guangdong_android&sign=" + sign + "&userId=" + userId;
                }
            }
        }
        // Loads with the application's shared headers; the loading view shown above stays until
        // the chrome client sees progress 100.
        mWebView.loadUrl(url, ((CloudApplication) CloudApplication.getInstance()).getHeaders());
    }


    @Override
    public boolean onFragmentBackPressed() {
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
        // Cancels whatever the shared image request queue holds under this fragment's TAG.
        Image.getInstance().getRequestQueue().cancelAll(TAG);
    }


    @Override
    public void onErrorClick(View pView) {
        // The retry from the error view reloads with the ids stored by the setters.
        requestQuestionDetail(mAssignmentId, mIndexId);
    }


    public void setAssignmentId(String pAssignmentId) {
        // Stored for requests and sent as eid, aid, classTestId or testId depending on the report
        // type.
        this.mAssignmentId = pAssignmentId;
    }

    public void setQuestionId(String pQuestionId) {
        // Stored as mIndexId and sent as qid or idx depending on the report type.
        this.mIndexId = pQuestionId;
    }

    public void setReportType(String pReportType) {
        this.mReportType = pReportType;
    }

    public void setIndex(int pIdx) {
        this.mIndex = pIdx;
    }

    public void setJson(String pJson) {
        this.mJson = pJson;
    }

    public void setExerciseId(String pExerciseId) {
        this.mExerciseId = pExerciseId;
    }

}
