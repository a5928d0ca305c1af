/*
 * Shows the student's wrong-answer notebook as a web page inside a CloudWebView and links its back
 * navigation to the page's script. The host activity must implement Callback, which supplies the
 * subject, user, child and term for the signed page address built in loadData. ContentView
 * switches between loading, content and error states, driven by the page-finish, timeout and error
 * callbacks, and a click on the error view reloads. A back press, from the hardware key or the
 * header button, asks the page through javascript whether it can go back. The page answers through
 * onData, which either steps back inside the page or leaves the notebook.
 */
package com.zendeza.cloud.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Maps;

import java.util.Map;

public class StudentWrongNoteFragment extends CloudFragment implements ContentView.ContentListener,
        CloudWebView.WebListener, HeadView.HeadLeftViewClickListener {

    public static final String TAG = "StudentWrongNoteFragment";

    private Callback mCallback;

    /**
     * Evaluated once when the class loads, so the address is fixed for the life of the process.
     */
    public static final String BASE_URL = Requests.getInstance().getServer(false) + "/app/page/wrongNote?";

    private ContentView mContentView;

    private CloudWebView mWebView;

    private HeadView mHeadView;

    public static StudentWrongNoteFragment newInstance() {
        return new StudentWrongNoteFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejects a host without Callback at attach time, since loadData and getUrl call it
        // without checks.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException();
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_student_wrong_note, container, false);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);

        mWebView = findView(R.id.content_content);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        // The chained setters return the web view, so all settings apply in one statement.
        mWebView.setJavaScriptEnabled(true)
                .setWebListener(this)
                .setSupportZoom(false)
                .setDefaultTextEncodingName("UTF-8");
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {
            @Override
            public void onPageFinished(CloudWebView view, String url, int progress, boolean timeout) {
                super.onPageFinished(view, url, progress, timeout);
                // A load that finishes with the timeout flag set shows the error view instead of
                // the page.
                if (timeout) {
                    mContentView.showErrorView();
                } else {
                    mContentView.showContentView();
                }
            }
        });
        // Exposes this fragment to page script under the name cloudApp, and onData is the method
        // annotated for that here.
        mWebView.addJavascriptInterface(this, "cloudApp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, allows mixed http and https content in compatibility mode, because
            // older versions lack this setting.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (mWebView != null) {
            // The web view needs focus to receive the key events handled below.
            mWebView.setFocusableInTouchMode(true);
            mWebView.requestFocus();
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Consumes the back key only on release, so the key-down passes through, and
                    // because onFragmentBackPressed returns true, onActivityBackPressed is not
                    // reached here.
                    return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && (onFragmentBackPressed() || onActivityBackPressed());
                }
            });
        }
        // Runs last, after every listener is set, so the load callbacks have somewhere to report.
        loadData();
    }

    /**
     * 加载错题集数据
     */
    private void loadData() {
        // The loading view stays until onPageFinished, onTimeout or onError replaces it.
        mContentView.showLoadingView();
        // The numeric user id becomes text through string concatenation, and an empty child id
        // makes getUrl leave cid out.
        String url = getUrl(mCallback.getReportSubjectId(), "" + mCallback.getCurrentUser().mId, mCallback.getSelectChildID(), mCallback.getReportTerm());
        mWebView.loadUrl(url, ((CloudApplication) CloudApplication.getInstance()).getHeaders());
    }

    /**
     * 生成带签名的错题集页面地址
     */
    private String getUrl(String sid, String uid, String cid, String term) {
        String s;
        // One timestamp is read here and used in both the signed map and the query, so the two
        // always agree.
        long currentTimes = System.currentTimeMillis();
        if (TextUtils.isEmpty(cid)) {
            Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                    .put("sid", Utils.emptyConverter(sid))
                    .put("uid", Utils.emptyConverter(uid))
                    .put("term", Utils.emptyConverter(term))
                    .put("ts", Utils.emptyConverter("" + currentTimes))
                    .put("key", "YOUR_APP_KEY")
                    .build();
            String sign = Utils.sign(maps);
            s = BASE_URL
                    + "sid=" + sid + "&"
                    + "uid=" + uid + "&"
                    + "term=" + term + "&"
                    + "ts=" + currentTimes + "&"
                    + "key=YOUR_APP_KEY&"
                    + "sign=" + sign;
        } else {
            Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                    .put("sid", Utils.emptyConverter(sid))
                    .put("uid", Utils.emptyConverter(uid))
                    .put("cid", Utils.emptyConverter(cid))
                    .put("term", Utils.emptyConverter(term))
                    .put("ts", Utils.emptyConverter("" + currentTimes))
                    .put("key", "YOUR_APP_KEY")
                    .build();
            String sign = Utils.sign(maps);
            s = BASE_URL
                    + "sid=" + sid + "&"
                    + "uid=" + uid + "&"
                    + "cid=" + cid + "&"
                    + "term=" + term + "&"
                    + "ts=" + currentTimes + "&"
                    + "key=YOUR_APP_KEY&"
                    + "sign=" + sign;
        }
        return s;
    }

    /**
     * Page script calls this on a background thread, so the work is posted to mUiHandler before it
     * touches the web view.
     */
    @JavascriptInterface
    public void onData(final boolean value) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (value) { // 切换到综合错题集页面
                    mWebView.loadUrl("javascript:goBack()");
                } else { // 退出错题集
                    onActivityBackPressed();
                }
            }
        });
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Asks the page for checkGoBack() and passes its result to onData. Returning true marks
        // the press as handled even though the outcome arrives later.
        mWebView.loadUrl("javascript:cloudApp.onData(" + "checkGoBack())");
        return true;
    }

    @Override
    public void onErrorClick(View view) { // ContentView 错误处理
        loadData();
    }

    @Override
    public void onTimeout(CloudWebView webView) {
        // Stops the pending load before showing the error view.
        mWebView.stopLoading();
        mContentView.showErrorView();
    }

    @Override
    public void onError(CloudWebView webView) {
        mContentView.showErrorView();
    }

    /**
     * 错题集左侧点击事件
     */
    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * Implemented by the host activity and checked in onAttach. Every loadData call reads all four
     * values again.
     */
    public interface Callback {

        User getCurrentUser();

        String getReportSubjectId();

        String getReportTerm();

        String getSelectChildID(); // 监护人的时候传孩子id
    }
}
