/*
 * Shows one composition in a web view and lets the user add it to or remove it from a locally
 * stored collection. The composition comes from the host's CompositionDetailCallback. On view
 * creation an AsyncTaskLoader queries the collection content provider for a row matching its URL
 * and the current user id. onLoadComplete then loads the page and sets the favourite flag from
 * whether a row was found. The right-hand action toggles that flag by running a delete or a save
 * task, each of which updates the host's icon when done, and pending requests and tasks are
 * cancelled on pause or destroy.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Composition;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.common.BaseFragment;
import com.zendeza.common.content.TrackAsyncTask;

public class CompositionDetailFragment extends BaseFragment implements Response.ResponseListener<String>,
        Loader.OnLoadCompleteListener<CompositionDetailFragment.ContentLoadResult> {
    public static final String TAG = CompositionDetailFragment.class.getSimpleName();

    public static final int CONTENT_LOADER_ID = 0;

    public ContentView mContentView;
    public CloudWebView mWebView;

    private User mUser;
    private boolean isFavorite;
    private CompositionDetailCallback mCallback;
    /**
     * Created in onViewCreated and registered directly with this fragment as its listener; each
     * load is started by forceLoad in reloadContent.
     */
    private ContentLoader mContentLoader;
    private ContentSaveTask mSaveTask;
    private ContentDeleteTask mDeleteTask;

    private Request request;

    public static CompositionDetailFragment newInstance() {
        return new CompositionDetailFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof CompositionDetailCallback)) {
            throw new IllegalArgumentException("Activity use " + TAG + " should implements CompositionDetailCallback");
        }
        mCallback = (CompositionDetailCallback) activity;
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_composition_detail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentView = findView(R.id.content);
        mWebView = findView(R.id.content_content);

        mWebView.setWebChromeClient(new WebViewChromeClient());
        // The anonymous subclass adds no overrides, so the base client's behaviour applies.
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {
        });

        mUser = mCallback.getCurrentUser();
        mContentLoader = new ContentLoader(getActivityContext());
        mContentLoader.registerListener(CONTENT_LOADER_ID, this);
        mContentView.setContentListener(new ContentView.ContentListener() {
            @Override
            public void onErrorClick(View view) {
                reloadContent();
            }
        });

        // Starts the first lookup as soon as the views exist.
        reloadContent();
    }

    public void reloadContent() {
        mContentLoader.forceLoad();
        // Clears the favourite icon and flag until the loader reports whether a stored row exists.
        mCallback.updateRightImg(false);
        isFavorite = false;
    }

    public void showLoadingView() {
        mContentView.showLoadingView();
    }

    @Override
    public void onLoadComplete(Loader<ContentLoadResult> loader, ContentLoadResult data) {
        // Results from any other loader id are ignored.
        if (loader.getId() != CONTENT_LOADER_ID) {
            return;
        }
        // A stored row means the composition is already collected; its URL equals the callback's
        // URL because the query matched on it.
        if (data.compo != null && !TextUtils.isEmpty(data.compo.url)) {
            requestData(data.compo.url);
            isFavorite = true;
        } else {
            // No stored row: cancels any pending request and loads the callback's URL by passing
            // null to requestData.
            if (request != null) {
                request.cancel();
            }
            isFavorite = false;
            requestData(null);
        }

        mCallback.updateRightImg(isFavorite);
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();

        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the request and both tasks and drops the references so their callbacks do not
        // reach the fragment after it is destroyed.
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
            mSaveTask = null;
        }
        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
            mDeleteTask = null;
        }
        super.onDestroy();
    }

    public void onRightClick() {
        // Acts only once content is shown, so a tap during loading or on the error view does
        // nothing.
        if (mContentView.isContentShown()) {
            // Any task still running is cancelled first so a save and a delete do not overlap.
            if (mSaveTask != null) {
                mSaveTask.cancel(true);
            }
            if (mDeleteTask != null) {
                mDeleteTask.cancel(true);
            }

            Composition compo = mCallback.getCompoData();
            // The current flag picks the action: collected compositions are deleted, all others
            // are saved.
            if (isFavorite) {
                mDeleteTask = new ContentDeleteTask();
                mDeleteTask.executeParallel(compo);
            } else {
                mSaveTask = new ContentSaveTask();
                mSaveTask.executeParallel(compo);
            }
        }
    }

    private void requestData(String requestUrl) {
        // A null URL falls back to the composition supplied by the callback.
        requestUrl = requestUrl == null ? mCallback.getCompoData().url : requestUrl;
        showLoadingView();
        // The loading view stays until the chrome client reports progress.
        mWebView.loadUrl(requestUrl, true);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mContentView.showErrorView();
    }

    @Override
    public void onResponse(String response) {
        // Renders a string response as UTF-8 HTML in the web view.
        mWebView.loadDataWithBaseURL(null, response, "text/html", "UTF-8", null);
    }

    /**
     * Holds the stored composition found by ContentLoader, or null when none matched.
     */
    static class ContentLoadResult {
        Composition compo;
    }

    class ContentLoader extends AsyncTaskLoader<ContentLoadResult> {
        public ContentLoader(Context context) {
            super(context);
        }

        @Override
        public ContentLoadResult loadInBackground() {
            // Without a user the id is the empty string, and the save and delete tasks use the
            // same value, so lookups match rows saved that way.
            String uid = mUser == null ? "" : ("" + mUser.mId);
            String url = mCallback.getCompoData().url;
            ContentLoadResult loadResult = new ContentLoadResult();
            // An empty URL skips the query, leaving compo null so the page is treated as not
            // collected.
            if (!TextUtils.isEmpty(url)) {
                String where = "url=? AND user_id=? ";
                Cursor c = getContext().getContentResolver().query(CloudContact.CompoCollection.CONTENT_URI, null, where,
                        new String[]{url, uid}, "_id DESC limit 1");
                if (c != null) {
                    if (c.getCount() > 0) {
                        while (c.moveToNext()) {
                            loadResult.compo = new Composition(c);
                        }
                    }
                    c.close();
                }
            }
            return loadResult;
        }
    }

    class WebViewChromeClient extends CloudWebView.CloudWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Every progress update switches from the loading view to the content view, so the
            // page shows as soon as loading begins.
            mContentView.showContentView();
        }
    }

    class ContentDeleteTask extends TrackAsyncTask<Object, Void, Boolean> {
        @Override
        protected void onSuccess(Boolean aBoolean) {
            super.onSuccess(aBoolean);
            CloudToast.create(getActivity(), getString(R.string.cancel_collection_ok), Toast.LENGTH_LONG).show();
            // Flips the flag and icon to not collected and clears the task reference.
            isFavorite = false;
            mCallback.updateRightImg(isFavorite);
            mDeleteTask = null;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Expects exactly one Composition argument; anything else returns null without
            // touching the provider.
            if (params != null && params.length == 1) {
                String uid = mUser == null ? "" : ("" + mUser.mId);
                Composition composition = (Composition) params[0];

                String where = "url=? AND user_id=? ";
                // Deletes every collected row for this URL and user.
                getActivityContext().getContentResolver().delete(CloudContact.CompoCollection.CONTENT_URI, where,
                        new String[]{composition.url, uid});

                return true;
            }
            return null;
        }
    }

    class ContentSaveTask extends TrackAsyncTask<Object, Void, Boolean> {
        boolean opResult;
        String url;

        @Override
        protected void onSuccess(Boolean aBoolean) {
            super.onSuccess(aBoolean);

            CloudToast.create(getActivity(), getString(R.string.collection_ok), Toast.LENGTH_LONG).show();
            isFavorite = true;
            mCallback.updateRightImg(isFavorite);
            mSaveTask = null;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            if (params != null && params.length == 1) {
                String uid = mUser == null ? "" : ("" + mUser.mId);
                Composition composition = (Composition) params[0];
                // Stamps the current time and user id on the composition before it is converted to
                // content values.
                composition.setFavoriteTime(System.currentTimeMillis());
                composition.setFavoriteUser(uid);

                String where = "url=? AND user_id=? ";
                // Deleting any existing row first leaves a single row per URL and user after the
                // insert.
                getActivityContext().getContentResolver().delete(CloudContact.CompoCollection.CONTENT_URI, where,
                        new String[]{composition.url, uid});
                getActivityContext().getContentResolver().insert(CloudContact.CompoCollection.CONTENT_URI, composition.contentValues());

                return true;
            }
            return null;
        }
    }

    /**
     * Contract the host activity must implement; it supplies the composition and user and shows
     * the favourite state on its right-hand icon.
     */
    public interface CompositionDetailCallback {
        Composition getCompoData();

        User getCurrentUser();

        void updateRightImg(boolean isFavorite);

        void setNeedRefresh(boolean refresh);
    }

}
