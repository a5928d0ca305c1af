/*
 * Shows a web page, whose address comes from the intent's url extra, in a WebView under a fixed
 * title; the back control returns through the base class.
 */
package com.zendeza.cloud.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;

public class CompositionHtmlActivity extends CloudActivity  {
    public WebView webView;
    public TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition_html);
        if (getIntent() != null) {
            mUser = getIntent().getParcelableExtra("extra-args-user");
        }
        initView();
    }

    private void initView() {
        webView = findView(R.id.webView);
        tvTitle = findView(R.id.tvTitleCenter);
        String requestUrl = getIntent().getStringExtra("args-html-req-url");
        tvTitle.setText(getString(R.string.composition_fine));
        // LOAD_NO_CACHE makes every visit fetch the page from the network rather than from the
        // WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Setting a WebViewClient keeps link taps inside this WebView rather than handing them to
        // an external browser.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        webView.loadUrl(requestUrl);
    }

    public void onBack(View view) {
        onActivityBackPressed();
    }
}
