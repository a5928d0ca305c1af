/*
 * instantiateItem builds each intro page on demand as a FrameLayout holding a full-size,
 * center-cropped image from the resource id list. The pager keeps the page view itself as the key
 * object, so isViewFromObject compares by identity and destroyItem removes that same view. Only
 * the page at the last index gets a bottom-centred button, and a click on it goes to the listener
 * set through setListener.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zendeza.cloud.R;

import java.util.List;

/**
 * Pages of the introduction, one image each; the last page carries a button that jumps on to
 * login.
 */
public class GuiderAdapter extends PagerAdapter {

    /**
     * Callback for the button on the last page; the adapter only forwards the click.
     */
    public interface OnJumpListener {
        void onJump();
    }

    private final Context mContext;
    private final List<Integer> mResIds;
    /**
     * May stay null, and clicks are then ignored.
     */
    private OnJumpListener mListener;

    public GuiderAdapter(Context context, List<Integer> resIds) {
        mContext = context;
        mResIds = resIds;
    }

    public void setListener(OnJumpListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mResIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(mContext);
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(mResIds.get(position));
        page.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Decided by index each time a page is built. With a single image the first page is also
        // the last one and shows the button; with an empty list no page is built at all.
        if (position == mResIds.size() - 1) {
            Button jump = new Button(mContext);
            jump.setText(R.string.login_now);
            jump.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onJump();
                    }
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            // Above the page indicator at the bottom of the pager
            params.bottomMargin = (int) (64 * mContext.getResources().getDisplayMetrics().density);
            page.addView(jump, params);
        }
        // The pager needs instantiateItem to add the view to the container itself and return the
        // key; here both are the same page.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
