package com.android.ycl.volley.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.RequestQueue;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Maps;

import java.util.LinkedList;
import java.util.Map;

/**
 * Helper that handles loading and caching images from remote URLs, resources and files.
 * <p>
 * All function calls to this class must be made from the main thread, and all responses
 * will be delivered to the main thread as well.
 */
public final class ImageLoader {
    private final ImageCache mCache;

    /**
     * At most one request per cache key is in flight; later callers for that key join it here.
     */
    private final Map<String, BatchedImageRequest> mInFlightRequests = Maps.newHashMap();

    /**
     * Finished requests waiting for the delayed batch; emptied each time the batch runnable runs.
     */
    private final Map<String, BatchedImageRequest> mBatchedResponses = Maps.newHashMap();

    private final RequestQueue mImageQueue;

    /**
     * Bound to the main looper, so batched delivery runs on the same thread that callers must use.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only while a batch delivery is posted; keeps a second runnable from being posted.
     */
    private Runnable mRunnable;

    /** Amount of time to wait after first response arrives before delivering all responses. */
    private int mBatchResponseDelayMs = 100;

    /**
     * Interface for the response handlers on image requests.
     * <p>
     * The call flow is this:
     * <ol>
     * <li>
     * Upon being attached to a request, onResponse(response, true) will be invoked to reference the
     * current cache drawable, if it exists.</li>
     * <li>
     * After a response returns, one of the following cases will happen:
     * <ul>
     * <li>onResponse(response,false) will be called for the new bitmap that was received.</li>
     * <li>onErrorResponse will be called if there was an error loading the image.</li>
     * </ul>
     * </li>
     * </ol>
     */
    public interface ImageListener extends Response.ErrorListener {
        /**
         * Listens on a cache drawable managed by the ImageLoader.
         * @param container The container holding the request data and drawable.
         * @param isImmediate True if this was called during the request call itself
         *        (e.g., it would be true if it's a cache hit).
         */
        public void onResponse(ImageContainer container, boolean isImmediate);
    }

    /**
     * Constructs a new ImageLoader.
     * @param queue The RequestQueue to use for making image requests.
     * @param imageCache The cache to use as an L1 cache.
     */
    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        mImageQueue = queue;
        mCache = imageCache;
    }

    /**
     * Requests a network image without size limits.
     * @param data The image url.
     * @param tag Tag used by {@link RequestQueue#cancelAll(Object)}
     * @param listener The listener to receive the {@link CacheDrawable} response.
     * @return ImageContainer.
     */
    public ImageContainer request(String data, Object tag, ImageListener listener) {
        return request(data, tag, 0, 0, listener);
    }

    /** 
     * Equivalent to calling {@link #get(int, Object, Object, int, int, ImageListener)} with
     * {@link ImageRequest#REQUEST_NETWORK_IMAGE}
     * @param data The image url.
     * @param tag Tag used by {@link RequestQueue#cancelAll(Object)}
     * @param maxWidth The maxWidth to use in the {@link CacheDrawable} response. 0 means no limit.
     * @param maxHeight The maxHeight to use in the {@link CacheDrawable} response. 0 means no limit.
     * @param listener The listener to receive the {@link CacheDrawable} response.
     * @return ImageContainer.
     */
    public ImageContainer request(String data, Object tag, int maxWidth, 
            int maxHeight, ImageListener listener) {
        // Network type: data is the URL string.
        return get(ImageRequest.REQUEST_NETWORK_IMAGE, data, tag, maxWidth, maxHeight, listener);
    }

    /**
     * Equivalent to calling {@link #get(int, Object, Object, int, int, ImageListener)} with
     * {@link ImageRequest#REQUEST_RESOURCE_IMAGE}
     * @param resId The image resource id.
     * @param tag Tag used by {@link RequestQueue#cancelAll(Object)}
     * @param listener The listener to receive the {@link CacheDrawable} response.
     * @return ImageContainer.
     */
    public ImageContainer decodeResource(int resId, Object tag, ImageListener listener) {
        return decodeResource(resId, tag, 0, 0, listener);
    }

    /** 
     * Equivalent to calling {@link #get(int, Object, Object, int, int, ImageListener)} with
     * {@link ImageRequest#REQUEST_RESOURCE_IMAGE}
     * @param resId The image resource id.
     * @param tag Tag used by {@link RequestQueue#cancelAll(Object)}
     * @param maxWidth The maxWidth to use in the {@link CacheDrawable} response. 0 means no limit.
     * @param maxHeight The maxHeight to use in the {@link CacheDrawable} response. 0 means no limit.
     * @param listener The listener to receive the {@link CacheDrawable} response.
     * @return ImageContainer.
     */
    public ImageContainer decodeResource(int resId, Object tag, int maxWidth, 
            int maxHeight, ImageListener listener) {
        // resId is boxed to Integer here, and ImageRequest casts it back when decoding.
        return get(ImageRequest.REQUEST_RESOURCE_IMAGE, resId, tag, maxWidth, maxHeight, listener);
    }

    /** 
     * Equivalent to calling {@link #get(int, Object, Object, int, int, ImageListener)} with
     * {@link ImageRequest#REQUEST_FILE_IMAGE}
     * @param filePath The file path.
     * @param tag Tag used by {@link RequestQueue#cancelAll(Object)}
     * @param listener The listener to receive the {@link CacheDrawable} response.
     * @return ImageContainer.
     */
    public ImageContainer decodeFile(String filePath, Object tag, ImageListener listener) {
        return decodeFile(filePath, tag, 0, 0, listener);
    }

    /** 
     * Equivalent to calling {@link #get(int, Object, Object, int, int, ImageListener)} with
     * {@link ImageRequest#REQUEST_FILE_IMAGE}
     * @param filePath The file path.
     * @param tag Tag used by {@link RequestQueue#cancelAll(Object)}
     * @param maxWidth The maxWidth to use in the {@link CacheDrawable} response. 0 means no limit.
     * @param maxHeight The maxHeight to use in the {@link CacheDrawable} response. 0 means no limit.
     * @param listener The listener to receive the {@link CacheDrawable} response.
     * @return ImageContainer.
     */
    public ImageContainer decodeFile(String filePath, Object tag, 
            int maxWidth, int maxHeight, ImageListener listener) {
        // The path string also serves as the request URL through toString.
        return get(ImageRequest.REQUEST_FILE_IMAGE, filePath, tag, maxWidth, maxHeight, listener);
    }

    /**
     * Issues an image request for the given data if that image is not available
     * in the memory cache, and returns a container that holds the state of the request.
     * <p>
     * The listener is always called immediately with isImmediate set to true; on a cache miss
     * the container holds no drawable yet and the listener is called again once the request
     * completes.
     * 
     * @param type The image request type. Can be RESOURCE/FILE/NETWORK.
     * @param data The data of image to be loaded. Can be resource id/filePath/url.
     * @param tag Tag used by {@link RequestQueue#cancelAll(Object)}
     * @param maxWidth The maximum width to return, 0 means no limit.
     * @param maxHeight The maximum height to return, 0 means no limit.
     * @param listener The listener to receive the {@link CacheDrawable} response.
     * @return ImageContainer.
     */
    private ImageContainer get(int type, Object data, Object tag, 
            int maxWidth, int maxHeight, ImageListener listener) {
        // only fulfill requests that were initiated from the main thread.
        throwIfNotOnMainThread();

        // The key includes the size bounds, so the same source at different sizes is fetched and
        // cached separately.
        String cacheKey = Image.getCacheKey(data, maxWidth, maxHeight);
        // listener must not be null: it is called directly below with no check.
        ImageContainer imageContainer = new ImageContainer(data, cacheKey, listener, null);

        // check if the item is already in cache.
        CacheDrawable cached = mCache.getFromMemCache(cacheKey);
        // A cached drawable whose bitmap is no longer valid counts as a miss and is fetched again.
        if (cached != null && cached.hasValidBitmap()) {
            imageContainer.mDrawable = cached;
            listener.onResponse(imageContainer, true);
            return imageContainer;
        }

        // The request is not already in cache. Notify the caller first by calling onResponse
        // with empty content.
        listener.onResponse(imageContainer, true);

        // Check to see if a request is already in-flight.
        BatchedImageRequest request = mInFlightRequests.get(cacheKey);
        // Coalescing: a second caller for the same key joins the running request instead of
        // sending another, but still gets its own container and callback.
        if (request != null) {
            // If so, add your new ImageContainer to the list of waiters.
            request.addContainer(imageContainer);
            return imageContainer;
        }

        // The request is not already in flight. Send the new request and track it.
        ImageRequest newRequest = new ImageRequest(type, data, maxWidth, maxHeight, 
                Bitmap.Config.RGB_565, new Response.Listener<CacheDrawable>() {
                    @Override
                    public void onResponse(CacheDrawable response) {
                        onImageRequestSuccess(cacheKey, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onImageRequestError(cacheKey, error);
                    }
                });

        // The tag lets callers cancel through RequestQueue.cancelAll.
        newRequest.setTag(tag);
        mImageQueue.add(newRequest);
        // The issuing container is stored with the request; later callers are added through
        // addContainer.
        mInFlightRequests.put(cacheKey, new BatchedImageRequest(newRequest, imageContainer));

        return imageContainer;
    }

    /**
     * Sets the amount of time to wait after the first response arrives before delivering all
     * responses.
     * @param newBatchedResponseDelayMs The time in milliseconds to wait.
     */
    public ImageLoader setBatchedResponseDelay(int newBatchedResponseDelayMs) {
        // Used as the postDelayed delay; a batch already posted keeps the delay it was posted
        // with.
        mBatchResponseDelayMs = newBatchedResponseDelayMs;
        return this;
    }

    /**
     * Handler for when an image was successfully loaded.
     * @param cacheKey The cache key that is associated with the image request.
     * @param response The drawable response from the image request.
     */
    private void onImageRequestSuccess(String cacheKey, CacheDrawable response) {
        // cache the image that was fetched.
        mCache.addToMemCache(cacheKey, response);

        // remove the request from the list of in-flight requests.
        BatchedImageRequest request = mInFlightRequests.remove(cacheKey);

        // Null when all containers cancelled and the entry was dropped; nothing is delivered then.
        if (request != null) {
            // update the response drawable.
            request.drawable = response;

            // send the batched response
            batchResponse(cacheKey, request);
        }
    }

    /**
     * Handler for when an image failed to load.
     * @param cacheKey The cache key that is associated with the image request.
     */
    private void onImageRequestError(String cacheKey, VolleyError error) {
        // remove the request from the list of in-flight requests.
        BatchedImageRequest request = mInFlightRequests.remove(cacheKey);

        // Errors are not cached, so the next get for this key sends a new request.
        if (request != null) {
            // store the error for delivery.
            request.error = error;

            // send the batched response
            batchResponse(cacheKey, request);
        }
    }

    /**
     * Wrapper class used to map a Request to the set of active ImageContainer objects that are
     * interested in its results.
     */
    private class BatchedImageRequest {

        /** The ImageContainers waiting on this request. */
        final LinkedList<ImageContainer> containers = Lists.newLinkedList();

        /** The request being tracked. */
        final Request<?> request;

        /** The response drawable of the image request. */
        CacheDrawable drawable;

        /** Error if the request failed. */
        VolleyError error;

        /**
         * Always starts with the issuing container, so the list is non-empty until containers
         * cancel.
         */
        BatchedImageRequest(Request<?> request, ImageContainer container) {
            this.request = request;
            containers.add(container);
        }

        /** Adds another container to the list of those interested in the results. */
        void addContainer(ImageContainer container) {
            containers.add(container);
        }

        /**
         * Detaches the container from the request and cancels the request if no one is
         * left listening.
         * @return True if the request was canceled.
         */
        boolean removeContainerAndCancelIfNecessary(ImageContainer container) {
            // The request is cancelled only when the last waiter leaves; the others keep the
            // shared request alive.
            containers.remove(container);
            if (containers.size() == 0) {
                request.cancel();
                return true;
            }
            return false;
        }
    }

    /**
     * Holds all of the data relevant to the request.
     */
    public class ImageContainer {
        /** The drawable response for the data. */
        private CacheDrawable mDrawable;
        
        /** The listener that waits on the response. */
        private final ImageListener mListener;

        /** The data of this image request. */
        private final Object mData;

        /** The cache key that was associated with the request */
        private final String mCacheKey;

        private ImageContainer(Object data, String cacheKey,
                ImageListener listener, CacheDrawable drawable) {
            mData = data;
            mCacheKey = cacheKey;
            mListener = listener;
            mDrawable = drawable;
        }

        /**
         * Releases interest in the in-flight request (and cancels it if no one else is listening).
         */
        public void cancel() {
            // A container without a listener gets no callbacks, so there is nothing to detach.
            if (mListener == null) {
                return;
            }

            // In-flight entries are checked first; once a response is waiting in the batch,
            // leaving that list still stops this container's callback.
            BatchedImageRequest request = mInFlightRequests.get(mCacheKey);
            if (request != null) {
                boolean canceled = request.removeContainerAndCancelIfNecessary(this);
                if (canceled) {
                    mInFlightRequests.remove(mCacheKey);
                }
            } else {
                // check to see if it is already batched for delivery.
                request = mBatchedResponses.get(mCacheKey);
                if (request != null) {
                    boolean canceled = request.removeContainerAndCancelIfNecessary(this);
                    if (canceled) {
                        // Dropping the entry makes the batch runnable skip it.
                        mBatchedResponses.remove(mCacheKey);
                    }
                }
            }
        }

        /** Returns the data this container is associated with. */
        public Object getData() {
            return mData;
        }

        /** Returns the cache key associated with this container. */
        public String getCacheKey() {
            return mCacheKey;
        }

        /** Returns the drawable associated with this container. */
        public CacheDrawable getDrawable() {
            return mDrawable;
        }
    }

    /**
     * Starts the runnable for batched delivery of responses if it is not already started.
     * @param cacheKey The cacheKey of the response being delivered. 
     * @param request The BatchedImageRequest to be delivered.
     */
    private void batchResponse(String cacheKey, BatchedImageRequest request) {
        mBatchedResponses.put(cacheKey, request);
        // If we don't already have a batch delivery runnable in flight, make a new one.
        // Note that this will be used to deliver responses to all callers in mBatchedResponses.
        if (mRunnable == null) {
            // One runnable delivers every response that arrives during the delay: with 100 ms,
            // three images finishing within that window reach their listeners in a single pass.
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    for (BatchedImageRequest bir : mBatchedResponses.values()) {
                        for (ImageContainer container : bir.containers) {
                            // Skip containers that have no listener.
                            if (container.mListener == null) {
                                continue;
                            } else {
                                if (bir.error == null) {
                                    // The drawable is set only on success; on error the container
                                    // keeps whatever it held.
                                    container.mDrawable = bir.drawable;
                                    container.mListener.onResponse(container, false);
                                } else {
                                    container.mListener.onErrorResponse(bir.error);
                                }
                                
                            }
                        }
                    }
                    // Clearing the map and resetting mRunnable lets the next response start a new
                    // batch.
                    mBatchedResponses.clear();
                    mRunnable = null;
                }
            };
            // Post the runnable.
            mHandler.postDelayed(mRunnable, mBatchResponseDelayMs);
        }
    }

    private static void throwIfNotOnMainThread() {
        // myLooper() is null on a thread without a looper, which also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }
}
