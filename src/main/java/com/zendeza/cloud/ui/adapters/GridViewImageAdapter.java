/*
 * Supplies image cells for a grid. Each cell is a plain ImageView that is built once and then
 * recycled, and Universal Image Loader fetches its picture from the server's image path followed
 * by the file id at that position. Every cell shares one set of display options built in the
 * constructor. Those options hand the application's headers to the downloader as its extra object,
 * and show the same default drawable while loading, for an empty address and on failure.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;

import java.util.List;

/**
 * The images of a home news item, in a grid of three per row (each row 89dp high, spacing
 * included); each image is loaded by its file id, like the single-image view of the item.
 */
public class GridViewImageAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Kept as given, not copied, so changes the caller makes show up at the next redraw; a null
     * list gives an empty grid.
     */
    private final List<String> mImageIds;
    private final DisplayImageOptions mOptions;

    public GridViewImageAdapter(Context context, List<String> imageIds) {
        mContext = context;
        mImageIds = imageIds;
        // RGB_565 uses half the bytes per pixel of ARGB_8888, and IN_SAMPLE_INT downsamples by
        // whole factors. Together they keep many grid thumbnails small enough for the memory
        // cache.
        mOptions = new DisplayImageOptions.Builder().cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.ic_cache_img_default_large)
                .showImageForEmptyUri(R.drawable.ic_cache_img_default_large)
                .showImageOnFail(R.drawable.ic_cache_img_default_large)
                .cacheInMemory(true)
                .extraForDownloader(((CloudApplication) CloudApplication.getInstance()).getHeaders())
                .build();
    }

    @Override
    public int getCount() {
        return mImageIds != null ? mImageIds.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mImageIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mContext);
            // Every cell gets a fixed height of 85dp whatever the image's own size; CENTER_CROP
            // fills the cell and cuts off what overflows.
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Utils.dip2px(mContext, 85)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Runs on every getView, recycled cells included, so a reused view is pointed at the image
        // of its new position instead of keeping the old one.
        ImageLoader.getInstance().displayImage(Requests.getInstance().getServer(false) + "/extimg/file/"
                + mImageIds.get(position), imageView, mOptions);
        return imageView;
    }
}
