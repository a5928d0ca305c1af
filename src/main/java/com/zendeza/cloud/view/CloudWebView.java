/*
 * Wires a WebView to its own clients so that each page load runs a 20 s timer. onPageStarted
 * restarts the timer; progress reaching 100, onPageFinished, a main-frame error, clear or destroy
 * removes it. The view and its clients share the timer and the mTimeout flag. The clients cast the
 * WebView they get to CloudWebView, so they work only on this class. The settings setters return
 * this for chaining.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendeza.cloud.CloudApplication;

import java.util.Map;

/**
 * WebView of the app's pages. JavaScript is on from the start, since screens add their bridges
 * ("cloudApp", "zytApp") with addJavascriptInterface. A page that is still loading after
 * TIMEOUT_MILLIS, or whose main frame fails, is reported to the WebListener; CloudWebViewClient
 * hands each finished page on with its progress and whether it timed out.
 */
public class CloudWebView extends WebView {

    public interface WebListener {
        void onTimeout(CloudWebView webView);

        void onError(CloudWebView webView);
    }

    private static final long TIMEOUT_MILLIS = 20000;

    private WebListener mWebListener;
    private boolean mTouchEnable = true;
    /**
     * Set only by the timer and cleared when the next page starts, so onPageFinished reports
     * whether this page's timer fired first.
     */
    private boolean mTimeout;

    /**
     * Posted on the view's thread with postDelayed; removeCallbacks with this same instance is
     * what cancels it.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mTimeout = true;
            if (mWebListener != null) {
                mWebListener.onTimeout(CloudWebView.this);
            }
        }
    };

    public CloudWebView(Context context) {
        super(context);
        init();
    }

    public CloudWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CloudWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new CloudWebViewClient());
        setWebChromeClient(new CloudWebChromeClient());
    }

    public CloudWebView setJavaScriptEnabled(boolean enabled) {
        getSettings().setJavaScriptEnabled(enabled);
        return this;
    }

    public CloudWebView setDefaultTextEncodingName(String encoding) {
        getSettings().setDefaultTextEncodingName(encoding);
        return this;
    }

    /**
     * Built-in controls give pinch zoom; the on-screen zoom buttons stay hidden whatever support
     * is.
     */
    public CloudWebView setSupportZoom(boolean support) {
        getSettings().setSupportZoom(support);
        getSettings().setBuiltInZoomControls(support);
        getSettings().setDisplayZoomControls(false);
        return this;
    }

    public CloudWebView setWebListener(WebListener listener) {
        mWebListener = listener;
        return this;
    }

    /**
     * Loads the url with the signed-in user's auth cookies set for it.
     */
    public void loadUrlWithCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Each entry becomes a name=value cookie for this url; an empty map sets no cookies and
        // the page loads without them.
        Map<String, String> cookies = ((CloudApplication) CloudApplication.getInstance()).getCookies();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            cookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
        }
        // flush writes the cookie store out to persistent storage before the page loads.
        cookieManager.flush();
        loadUrl(url);
    }

    /**
     * withCookie true loads as loadUrlWithCookie does.
     */
    public void loadUrl(String url, boolean withCookie) {
        if (withCookie) {
            loadUrlWithCookie(url);
        } else {
            loadUrl(url);
        }
    }

    /**
     * false lets touches pass to the parent (a web page shown inside a list row).
     */
    public void setOnTouchEnable(boolean enable) {
        mTouchEnable = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the event never reaches the WebView and false is returned, so the page
        // neither scrolls nor clicks and the parent gets the gesture.
        return mTouchEnable && super.onTouchEvent(event);
    }

    /**
     * Stops the page and drops its history and cache, so nothing goes on playing or loading.
     */
    public void clear() {
        // The timer is removed first, so a stopped page cannot report a timeout later.
        stopTimeout();
        stopLoading();
        clearHistory();
        clearCache(true);
    }

    private void startTimeout() {
        // A new page starts clean: the flag is reset, and any timer still pending from an earlier
        // page is removed before the new one is posted.
        mTimeout = false;
        removeCallbacks(mTimeoutRunnable);
        postDelayed(mTimeoutRunnable, TIMEOUT_MILLIS);
    }

    private void stopTimeout() {
        removeCallbacks(mTimeoutRunnable);
    }

    @Override
    public void destroy() {
        // Removing the pending runnable keeps onTimeout from firing on a destroyed view.
        stopTimeout();
        super.destroy();
    }

    public static class CloudWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Full progress can arrive before onPageFinished; stopping here keeps a finished page
            // from timing out in between.
            if (newProgress == 100) {
                ((CloudWebView) view).stopTimeout();
            }
        }
    }

    public static class CloudWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            ((CloudWebView) view).startTimeout();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CloudWebView webView = (CloudWebView) view;
            // Stopped before the hook runs, so the timeout value handed on cannot change during
            // it.
            webView.stopTimeout();
            onPageFinished(webView, url, view.getProgress(), webView.mTimeout);
        }

        /**
         * A page has finished: progress is the view's load progress, timeout tells whether it
         * ran past TIMEOUT_MILLIS first.
         */
        public void onPageFinished(CloudWebView view, String url, int progress, boolean timeout) {
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures count; a failed image or script leaves the timer running
            // and does not reach the listener.
            if (request.isForMainFrame()) {
                CloudWebView webView = (CloudWebView) view;
                webView.stopTimeout();
                if (webView.mWebListener != null) {
                    webView.mWebListener.onError(webView);
                }
            }
        }
    }
}
