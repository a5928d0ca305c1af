/*
 * Stacks an ImageView and a TuyaFingerPaintView at full size, with the doodle layer on top.
 * onMeasure sets this view's height from the image's aspect ratio, so both layers take the image's
 * shape. getBitmap scales the doodle's bitmap onto a copy of the image. The doodle layer draws
 * only when the mode is DOODLE and writing is enabled, and its stroke counts are passed on to the
 * registered callback.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * A student's answer image at the full width of the view, with a doodle layer on top for the
 * teacher's corrections. Strokes can be undone ({@link #back()}) and redone ({@link #forward()});
 * {@link #getBitmap()} gives the image with the strokes on it, at the image's own size.
 */
public class CommentView extends RelativeLayout {

    public enum WritingMode {NONE, DOODLE}

    /**
     * Told how many strokes are drawn and how many undone ones can be redone.
     */
    public interface HandWritingCallback extends com.zendeza.cloud.view.handwriting.HandWritingCallback {
    }

    private final ImageView mImageView;
    private final TuyaFingerPaintView mDoodleView;
    /**
     * Null when no image is shown; a recycled bitmap passed in is stored as null.
     */
    private Bitmap mImage;
    private WritingMode mMode = WritingMode.NONE;
    private boolean mEnableWriting;
    private HandWritingCallback mCallback;

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.WHITE);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDoodleView = new TuyaFingerPaintView(context);
        mDoodleView.setListener(new DoodleListener() {
            @Override
            public void onPathChanged(int drawPathCount, int undonePathCount) {
                // mCallback is read at each change, so a callback set later, or the removal of
                // one, takes effect at once.
                if (mCallback != null) {
                    mCallback.onPathChanged(drawPathCount, undonePathCount);
                }
            }
        });
        // Added after the image, so it is drawn over the image and gets touches first.
        addView(mDoodleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts with the doodle layer hidden and disabled, since writing is off by default.
        setMode(WritingMode.NONE);
    }

    public void setHandWritingCallback(HandWritingCallback callback) {
        mCallback = callback;
    }

    /**
     * DOODLE shows the doodle layer, NONE hides it.
     */
    public void setMode(WritingMode mode) {
        mMode = mode;
        mDoodleView.setVisibility(mode == WritingMode.DOODLE ? VISIBLE : GONE);
        // Enabled only when the mode is DOODLE and writing is on; setEnableWriting applies the
        // same rule, so either call order ends in the same state.
        mDoodleView.setEnabled(mEnableWriting && mode == WritingMode.DOODLE);
    }

    /**
     * While writing is enabled, touches draw; otherwise they go to the views around (e.g. to
     * scroll).
     */
    public void setEnableWriting(boolean enableWriting) {
        mEnableWriting = enableWriting;
        mDoodleView.setEnabled(enableWriting && mMode == WritingMode.DOODLE);
    }

    public boolean isWritingable() {
        return mEnableWriting;
    }

    /**
     * Shows a new image (null shows none) and drops the strokes of the previous one.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mImage = bitmap != null && !bitmap.isRecycled() ? bitmap : null;
        mImageView.setImageBitmap(mImage);
        mDoodleView.clear();
        // A new layout is needed because onMeasure derives the height from the image.
        requestLayout();
    }

    /**
     * Removes the image and every stroke.
     */
    public void empty() {
        setImageBitmap(null);
    }

    public void back() {
        mDoodleView.back();
    }

    public void forward() {
        mDoodleView.forward();
    }

    /**
     * The image with the strokes drawn on it, as a new bitmap of the image's size; null without an
     * image.
     */
    public Bitmap getBitmap() {
        if (mImage == null || mImage.isRecycled()) {
            return null;
        }
        // The output has the image's own pixel size, not the view's; the white fill shows through
        // any transparent image pixels.
        Bitmap result = Bitmap.createBitmap(mImage.getWidth(), mImage.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(mImage, 0, 0, paint);
        Bitmap strokes = mDoodleView.getBitmap();
        if (strokes != null) {
            // The doodle bitmap is stretched to the image size, so strokes land where they were
            // drawn over the scaled image; it is recycled once drawn.
            canvas.drawBitmap(strokes, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
            strokes.recycle();
        }
        return result;
    }

    /**
     * Whether the image is taller than the scroll view it is shown in, so that it is seen
     * completely only by scrolling it up and down.
     */
    public boolean canImgShowCompletely() {
        // Walks up the ancestors and lets the first ScrollView decide; with no ScrollView ancestor
        // the answer is false.
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof ScrollView) {
                return mImage != null && getHeight() > ((View) parent).getHeight();
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no image, or with a zero-width one, the parent's spec is used unchanged.
        if (mImage != null && mImage.getWidth() > 0) {
            // The image fills the width, its height in proportion.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Computed in long so that width × image height cannot overflow an int; for example,
            // width 1080 and a 4000×3000 image give 1080 × 3000 / 4000 = 810.
            int height = (int) ((long) width * mImage.getHeight() / mImage.getWidth());
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While drawing, the scroll view around must not take the move as a scroll.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mDoodleView.isEnabled() && getParent() != null) {
            // The request goes up the whole parent chain and holds only for this gesture, so it is
            // made again at each new down.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }
}
