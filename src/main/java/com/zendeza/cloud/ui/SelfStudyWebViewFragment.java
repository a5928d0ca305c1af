/*
 * Shows a web page in a WebView and lets its script call back into the app through a "cloudApp"
 * bridge. Bridge calls for going back or uploading an image are posted to the UI handler, which
 * then runs back navigation or opens a single-image picker with cropping. onFragmentResume shows
 * the loading view and loads the page, and the chrome client switches to the content view once
 * loading reaches 100. onAttach requires the host activity to implement Callback, and onDestroy
 * cancels image requests tagged with TAG.
 */
package com.zendeza.cloud.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.ycl.volley.image.Image;
import com.zendeza.cloud.R;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

@SuppressLint("SetJavaScriptEnabled")
public class SelfStudyWebViewFragment extends CloudFragment implements ContentView.ContentListener {
    public static final String TAG = "SelfStudyWebViewFragment";
    private ContentView mContentView;
    private CloudWebView mWebView;
    private Callback mCallback;
    private String image = "http://cdn.example/2016-06-20_17-22-04-154186";

    public static SelfStudyWebViewFragment newInstance() {
        return new SelfStudyWebViewFragment();
    }

    public interface Callback {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast below would fail with a ClassCastException anyway; checking first gives a
        // clearer error at attach time.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity that user this fragment should implements its Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to an activity it is no longer
        // attached to.
        mCallback = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_single_question, container, false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);

        mWebView = findView(R.id.content_content);
        // Page script reaches this fragment as window.cloudApp, but only the methods annotated
        // with JavascriptInterface are callable.
        mWebView.addJavascriptInterface(this, "cloudApp");

        // The mixed content setting exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebView.setWebChromeClient(new CloudWebView.CloudWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading view shown in onFragmentResume stays up until the page reports full
                // progress.
                if (newProgress == 100) {
                    mContentView.showContentView();
                }
            }
        });

        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {

        });
    }

    private static final int REQUEST_SHOW_CAMERA = 0x00000001;
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_PHOTO_CUT = 3;

    @JavascriptInterface
    public void goBack() {
        // Bridge methods run on a WebView background thread, so the back action is posted through
        // mUiHandler to touch the UI.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                onFragmentBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void uploadImg() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                openCamera();
            }
        });
    }

    public void openCamera() {
        // The picker is set to return exactly one image in single mode with a camera option, and
        // the result comes back under REQUEST_SHOW_CAMERA.
        Intent intentAlbum = new Intent(getActivityContext(), MultiImageSelectorActivity.class);
        intentAlbum.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        intentAlbum.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
        intentAlbum.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
        intentAlbum.putExtra("open_camera", false);
        intentAlbum.putExtra("open_cut", true);
        startActivityForResult(intentAlbum, REQUEST_SHOW_CAMERA);
    }

    @Override
    public void onErrorClick(View v) {

    }

    @Override
    public boolean onFragmentBackPressed() {
        // Hands off to the activity-level back handling and returns true to mark the event as
        // consumed.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        mContentView.showLoadingView();
        // The page reloads on every resume, and its URL comes from the "cloud.study" system
        // property, with a fixed fallback.
        mWebView.loadUrl(System.getProperty("cloud.study", "https://192.168.100.25:9000/"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending requests tagged TAG in the shared image queue so they cannot finish
        // after this fragment is gone.
        Image.getInstance().getRequestQueue().cancelAll(TAG);
    }
}
