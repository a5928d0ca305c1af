/*
 * Uploads a local file in two chained requests: it first asks the backend for an upload key and
 * token for the given file name, then posts the file as a multipart request to the upload host
 * with that key and token. Results reach the caller only through UploadListener, which separates a
 * failed token step from a failed or successful upload. Both requests go through Requests.add, so
 * every callback arrives asynchronously, and the upload is queued only from inside the token
 * response. One lazily created instance is shared by all callers.
 */
package com.zendeza.cloud.util;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.android.ycl.volley.toolbox.MultipartRequest;
import com.zendeza.cloud.model.QiNiuEntity;
import com.zendeza.cloud.request.Requests;
import com.zendeza.common.util.Maps;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class UploadHelper {
    private static final String TAG = "UploadHelper";

    private static UploadHelper sInstance;
    /**
     * Creates the shared instance on first use; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static UploadHelper getInstance() {
        if (sInstance == null) {
            synchronized (UploadHelper.class) {
                if (sInstance == null) {
                    sInstance = new UploadHelper();
                }
            }
        }
        return sInstance;
    }

    private UploadHelper() {}

    /**
     * The token step and the upload step report failure through different methods, so a caller can
     * tell which stage went wrong.
     */
    public static interface UploadListener {
        void onUploadResponse(JSONObject response);
        void onUploadErrorResponse();
        void onGet7niuTokenErrorResponse();
    }

    public void uploadFile(final String path, String fileName, boolean keepFileName, final UploadListener uploadListener) {
        Request request = Requests.getInstance().get7niuToken("jyhomework", fileName, String.valueOf(keepFileName), new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (uploadListener != null) {
                    uploadListener.onGet7niuTokenErrorResponse();
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                QiNiuEntity mQiNiuEntity = Utils.jsonToolGetObject(response.toString(), QiNiuEntity.class);
                // Only codes 1 and 2 mean a usable key and token; any other code is sent to this
                // listener's own error path.
                if (mQiNiuEntity.code == 1 || mQiNiuEntity.code == 2) {
                    Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                            .put("key", Utils.emptyConverter(mQiNiuEntity.file))
                            .put("token", Utils.emptyConverter(mQiNiuEntity.result))
                            .build();
                    // The upload host can be replaced through the cloud.upload system property and
                    // otherwise falls back to the default. Progress callbacks are received and
                    // ignored, and the shared post retry policy is applied.
                    Requests.add(new MultipartRequest(1, System.getProperty("cloud.upload", "https://upload.qiniu.com"), new File(path), maps, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (uploadListener != null) {
                                uploadListener.onUploadErrorResponse();
                            }
                        }
                    }, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (uploadListener != null) {
                                uploadListener.onUploadResponse(response);
                            }
                        }
                    }, new MultipartRequest.MultipartProgressListener() {
                        @Override
                        public void transferred(long transfered, int progress) {
                        }
                    }).setRetryPolicy(Requests.sPostRetryPolicy));
                } else {
                    // Reusing the error callback with a null error means the caller sees a
                    // rejected token code exactly like a failed token request.
                    onErrorResponse(null);
                }
            }
        });
        // Only the token request is queued here; the upload is queued later, from its response.
        Requests.add(request);
    }
}
