/*
 * Pages through image URLs in a ViewPager, inflating one page per URL and loading it with
 * Universal Image Loader. URLs that start with "/" get the server address prepended. Each page
 * view is itself the key object that instantiateItem returns and destroyItem removes, so
 * isViewFromObject compares by identity. Tapping any page calls the optional Callback.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;

import java.util.List;

public class ImagePreviewAdapter extends PagerAdapter {

    private Context mContext;
    private List<String> mUrlList;
    private Callback mCallback;

    private DisplayImageOptions mOptions;

    public interface Callback {

        void onItemClick();
    }

    public ImagePreviewAdapter(Context context, List<String> urlList) {
        mContext = context;
        mUrlList = urlList;
        // RGB_565 with IN_SAMPLE_INT scaling lowers bitmap memory per page; the application's
        // headers go to the downloader with every request.
        mOptions = new DisplayImageOptions.Builder()
                .cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.ic_cache_img_default)
                .showImageForEmptyUri(R.drawable.ic_cache_img_default)
                .showImageOnFail(R.drawable.ic_cache_img_default)
                .extraForDownloader(((CloudApplication)CloudApplication.getInstance()).getHeaders())
                .build();
    }

    @Override
    public int getCount() {
        // mUrlList must be non-null, and the page count follows its current size.
        return mUrlList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_image_preview, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        // Each URL must be non-null because startsWith is called on it.
        String url = mUrlList.get(position);

        if (url.startsWith("/")) {
            // 相对路径, 拼上域名
            url = Requests.getInstance().getServer(false) + url;
        }

        // All pages share one options object, so every page shows the same default drawable while
        // loading, for an empty URI, or on failure.
        ImageLoader.getInstance().displayImage(url, imageView, mOptions);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is looked up at tap time, so setCallback still works for pages
                // created earlier.
                if (mCallback != null) {
                    mCallback.onItemClick();
                }
            }
        });
        container.addView(view);
        // The returned view is the object that later comes back to isViewFromObject and
        // destroyItem.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
