/*
 * Shows either a page loaded from an address or an HTML snippet in a CloudWebView, with a progress
 * bar above it. onCreate reads url and site from the launching intent, sets up the web view and
 * its clients, and then initUrl chooses how to load based on site. Activity pause and resume are
 * forwarded to the web view, which is cleared on stop and destroyed on destroy. Timeout and error
 * callbacks only stop loading.
 */
package com.zendeza.cloud.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.HeadView;

public class VideoPreviewActivity extends CloudActivity implements View.OnClickListener, HeadView.HeadLeftViewClickListener, CloudWebView.WebListener {

    private String url;
    /**
     * Source id from the intent extra, 0 when absent. Only KUAXUN_SITE_ID changes how url is
     * treated.
     */
    private int site;
    private static final int KUAXUN_SITE_ID = 13;

    private ProgressBar mProgressBar;
    private CloudWebView mWebView;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        site = intent.getIntExtra("site", 0);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mWebView = findView(R.id.web_view);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mProgressBar = findView(R.id.pb_loading);

        /** WebView settings */
        mWebView.setJavaScriptEnabled(true)
                .setWebListener(this)
                .setSupportZoom(false)
                .setDefaultTextEncodingName("UTF-8");
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {});
        //开启DOM存储
        mWebView.getSettings().setDomStorageEnabled(true);
        //兼容模式下允许https页面加载部分http内容（不加载http脚本）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebView.setWebChromeClient(new CloudWebView.CloudWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The 0 to 100 progress value feeds the bar directly.
                mProgressBar.setProgress(newProgress);
            }

        });
        // Runs only here, so content is loaded once per activity instance and not again on resume.
        initUrl();

    }

    private void initUrl() {
        if (this.site == KUAXUN_SITE_ID) {//快讯传入html片段
            // For this site, url holds markup rather than an address, so it is wrapped in a
            // minimal document and loaded as data with no base URL.
            String html = "<html><head></head><body>" + url + "</body></html>";
            WebSettings ws = mWebView.getSettings();
            // Wide viewport with overview mode scales the snippet to fit the screen width.
            ws.setUseWideViewPort(true);
            ws.setLoadWithOverviewMode(true);
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else {
            // Every other site loads url as an address, sending the application's extra headers.
            mWebView.loadUrl(url, ((CloudApplication) CloudApplication.getInstance()).getHeaders());
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onLeftViewClick(TextView headLeftView) {
        finish();
    }

    @Override
    public void onTimeout(CloudWebView cloudWebView) {
        mWebView.stopLoading();
    }

    @Override
    public void onError(CloudWebView cloudWebView) {
        mWebView.stopLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, while initUrl does not run again when the activity returns to the
        // foreground.
        mWebView.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }
}
