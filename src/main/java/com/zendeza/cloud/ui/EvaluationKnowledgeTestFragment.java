/*
 * Runs a web-based knowledge test inside a WebView and reports the answers and the time taken to
 * the host activity through Callback. The page URL is built from the Callback's user id, grade and
 * subject, plus a timestamp and a signature from Utils.sign. The fragment registers itself as the
 * JavaScript object cloudApp so the page can call goBack or finish. Each completed page load
 * starts a once-per-second CountTimeTask that counts elapsed seconds up and a five-minute limit
 * down. finish turns the page's per-question strings into a sections JSON document and asks the
 * host to show the submit screen.
 */
package com.zendeza.cloud.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.NetUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.common.util.Maps;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationKnowledgeTestFragment extends CloudFragment implements ContentView.ContentListener, CloudWebView.WebListener {
    public static final String TAG = "EvaluationKnowledgeTestFragment";
    private ContentView mContentView;
    private CloudWebView mWebView;
    private LinearLayout mContainer;
    private Callback mCallback;
    private String type = "200";
    /**
     * Countdown in seconds, reset to 300 on every completed page load; counting stops when it
     * reaches zero.
     */
    private long mTimeCount = 5 * 60;
    /**
     * Seconds elapsed since the current timing started; closeTimerTask hands it to the Callback
     * and zeroes it.
     */
    private long mCostTime = 0;

    CountTimeTask timerTask;
    Timer timer;
    /**
     * Set to false by onTimeout or onError so the next progress-100 event shows the error view;
     * reset to true after each such event.
     */
    private boolean mLoadSuccess = true;


    public static EvaluationKnowledgeTestFragment newInstance() {
        EvaluationKnowledgeTestFragment fragment = new EvaluationKnowledgeTestFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unlike the grade and subject screen, this fragment requires the activity itself to be
        // the Callback.
        if (!(activity instanceof Callback))
            throw new IllegalArgumentException();

        mCallback = (Callback) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_single_question, container, false);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);

        mWebView = findView(R.id.content_content);
        mWebView.setJavaScriptEnabled(true).setWebListener(this).setSupportZoom(false).setDefaultTextEncodingName("UTF-8");
        // Exposes goBack and finish to page scripts as window.cloudApp; only methods marked
        // @JavascriptInterface are reachable from the page.
        mWebView.addJavascriptInterface(this, "cloudApp");
        mWebView.getSettings().setJavaScriptEnabled(true);
        //js控制window.open打开新窗口
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= 21) {
            //加载http与https混合页面
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {
        });
        mWebView.setWebChromeClient(new CloudWebView.CloudWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A finished load picks content or error view from mLoadSuccess, then restarts
                // timing from zero.
                if (newProgress == 100) {
                    if (mLoadSuccess) {
                        mContentView.showContentView();
                    } else {
                        mContentView.showErrorView();
                    }
                    mLoadSuccess = true;
                    // Closing first saves the previous task's elapsed seconds to the Callback and
                    // stops that task, so only one counting task runs; the new task ticks every
                    // second after a one-second delay.
                    closeTimerTask();
                    mTimeCount = 5 * 60;
                    timer = new Timer();
                    timerTask = new CountTimeTask();
                    timer.schedule(timerTask, 1000, 1000);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Shows the message in an app dialog and confirms the JavaScript result at once,
                // so the page's alert() returns without waiting; returning true suppresses the
                // WebView's own alert.
                showDialog(message);
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });

        // Without a network the load is skipped and the error view is shown; onErrorClick retries
        // with the same check.
        if (NetUtils.isNetworkAvailable(getActivityContext()))
            initUrl();
        else
            mContentView.showErrorView();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Stops counting while the fragment is paused and stores the seconds counted so far.
        closeTimerTask();
    }

    private void initUrl() {
        mContentView.showLoadingView();
        long currentTimes = System.currentTimeMillis();
        // The signed map holds every query parameter except sign itself, with emptyConverter
        // applied to each value.
        Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                .put("uid", Utils.emptyConverter(mCallback.getCurrentUserId()))
                .put("type", Utils.emptyConverter(type))
                .put("grade", Utils.emptyConverter(mCallback.getGrade()))
                .put("subject", Utils.emptyConverter(mCallback.getSubjectCode()))
                .put("ts", Utils.emptyConverter(currentTimes + ""))
                .put("key", "YOUR_APP_KEY")
                .build();
        // The same currentTimes value goes into both the map and the query string, so the ts the
        // server receives matches the one that was signed.
        String sign = Utils.sign(maps);
        String url = Requests.getInstance().getServer(false) + "/app/page/evaluation/do?uid=" + mCallback.getCurrentUserId()
                + "&type=" + type + "&grade=" + mCallback.getGrade() + "&subject=" + mCallback.getSubjectCode() + "&ts=" + currentTimes + "&key=YOUR_APP_KEY&sign=" + sign;
        // Sends the application's shared headers along with the page request.
        mWebView.loadUrl(url, ((CloudApplication) CloudApplication.getInstance()).getHeaders());
    }

    @JavascriptInterface
    public void goBack() {
        // JavaScript interface methods run on a WebView background thread, so the work is posted
        // to the UI thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                closeTimerTask();
                onFragmentBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void finish(final String[] results) {
        //提交检测调用
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // closeTimerTask must run before getJson, because it stores the elapsed seconds
                // that getJson reads back as "seconds".
                closeTimerTask();
                String json = getJson(results);
                mCallback.setKnowledgeResultsJson(json);
                mCallback.showEvalutationKnowledgeTestSubmitFragment(EvaluationKnowledgeTestFragment.this);
            }
        });
    }

    private String getJson(String[] results) {
        JSONObject json = new JSONObject();
        Gson gson = new Gson();
        // Gson turns the String[] into a JSON array of strings; each string must itself be a JSON
        // object, because the loop below parses it with new JSONObject.
        String resultsJson = gson.toJson(results);

        try {
            JSONArray sections = new JSONArray();
            JSONObject section = new JSONObject();
            // Builds a single section with type "200" and a fixed question count of 20.
            section.put("type", type);
            section.put("subject", mCallback.getSubjectCode());
            section.put("count", 20);
            section.put("seconds", mCallback.getCostTime());

            JSONArray questions = new JSONArray();
            JSONArray jsonArray = new JSONArray(resultsJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                // For example, a results entry {"id":1} is parsed and appended, giving questions
                // [{"id":1}].
                JSONObject question = new JSONObject(jsonArray.get(i).toString());
                questions.put(question);
            }
            section.put("questions", questions);
            sections.put(section);
            json.put("sections", sections);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private void closeTimerTask() {
        // Does nothing when no task is running, so repeated calls, such as pause followed by
        // finish, don't overwrite the saved time with 0.
        if (timerTask != null) {
            mCallback.setCostTime(mCostTime);
            mCostTime = 0;
            //一旦关闭就归零
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 监控返回
     */
    @Override
    public boolean onFragmentBackPressed() {
        // Returns true so the back press counts as handled.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onErrorClick(View view) {
        if (NetUtils.isNetworkAvailable(getActivityContext()))
            initUrl();
        else
            mContentView.showErrorView();
    }

    @Override
    public void onTimeout(CloudWebView webView) {
        // Only marks the load as failed and shows the error view; the progress callback then keeps
        // the error view instead of switching to content.
        mLoadSuccess = false;
        mContentView.showErrorView();
    }

    @Override
    public void onError(CloudWebView webView) {
        mLoadSuccess = false;
        mContentView.showErrorView();
    }

    private void showDialog(String message) {
        CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE, message, null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
            }

            @Override
            public void negativeClicked() {
            }
        });
        dialog.show();
    }

    public interface Callback {
        String getCurrentUserId();
        User getCurrentUser();
        String getSubjectCode();

        void setKnowledgeResultsJson(String json);

        void setCostTime(long costTime);

        long getCostTime();

        String getGrade();

        /**
         * 提交检测页
         *
         * @param evalutationKnowledgeTestFragment
         */
        void showEvalutationKnowledgeTestSubmitFragment(EvaluationKnowledgeTestFragment evalutationKnowledgeTestFragment);
    }

    class CountTimeTask extends TimerTask {
        @Override
        public void run() {
            // Both counters change on the Timer thread, while the zero check and the stop are
            // posted to the UI thread; starting from 300, counting stops after the 300th tick, so
            // mCostTime reaches at most 300 per load.
            mTimeCount--;
            mCostTime++;
            if (mUiHandler != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mTimeCount <= 0) {
                            closeTimerTask();
                        }
                    }
                });
            }
        }
    }
}
