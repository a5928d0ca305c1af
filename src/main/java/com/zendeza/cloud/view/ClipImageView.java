/*
 * Image view for cropping a picture to a centred square box, sized from ClipView's circle radius
 * and border width. All placement lives in mScaleMatrix. The first global layout with a drawable
 * scales the image to cover the box and centres it. After that, touches drag it with moves clamped
 * to the box edges, pinch it through ScaleGestureDetector, or step the zoom on double tap through
 * AutoScaleRunnable. Every zoom goes through the private onScale, which clamps to
 * SCALE_MIN..SCALE_MAX and shifts the zoom centre to keep the box edges covered. onClip renders
 * the box area of the current view into a circular bitmap.
 */
package com.zendeza.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ClipImageView extends ImageView implements View.OnTouchListener,
        ScaleGestureDetector.OnScaleGestureListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = ClipImageView.class.getSimpleName();

    private static final int DEFAULT_WIDTH = ClipView.CIRCLE_RADIUS * 2
            + ClipView.CIRCLE_BODER_WIDTH * 2;
    private static final int DEFAULT_HEIGHT = ClipView.CIRCLE_RADIUS * 2
            + ClipView.CIRCLE_BODER_WIDTH * 2;
    /**
     * SCALE_MIN, SCALE_MID and SCALE_MAX are static and are rewritten in onGlobalLayout, so the
     * last image laid out sets the limits for every instance; the defaults apply until then.
     */
    public static float SCALE_MAX = 4.0f;
    private static float SCALE_MID = 2.0f;
    private static float SCALE_MIN = 1.0f;

    // load
    private boolean once = true;

    // scale
    private final float[] matrixValues = new float[9];

    /**
     * Holds the image's whole translation and scale. Every change is posted onto it and pushed
     * with setImageMatrix, which takes effect because the constructors set ScaleType.MATRIX.
     */
    private final Matrix mScaleMatrix = new Matrix();

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * True while an AutoScaleRunnable is running; double taps are ignored during that time.
     */
    private boolean isAutoScale = false;

    // drag
    private float mLastX;
    private float mLastY;
    /**
     * Pointer count of the previous touch event. When it changes, the last position is reset, so
     * adding or lifting a finger doesn't make the image jump.
     */
    private int lastPointerCount;

    private boolean isCanDrag = true;

    // gesture
    private float mScale = 1.0f;
    private Context mContext;
    private GestureDetector mGestureDetector;

    public ClipImageView(Context context) {
        super(context);
        super.setScaleType(ScaleType.MATRIX);
        mContext = context;
        init();
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        mContext = context;
        init();
    }

    public ClipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        mContext = context;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClipImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        super.setScaleType(ScaleType.MATRIX);
        mContext = context;
        init();
    }

    private void init() {

        setWillNotDraw(false);
        setOnTouchListener(this);
        mGestureDetector = new GestureDetector(mContext,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {

                        if (isAutoScale == true) {
                            return true;
                        }

                        // Below the minimum scale, a double tap does nothing.
                        if (getScale() < SCALE_MIN) {
                            return true;
                        }

                        float x = e.getX();
                        float y = e.getY();
                        // Steps the zoom around the tap point: below mid it goes to mid, from mid
                        // up to max it goes to max, and at max or beyond it goes back to min.
                        if (getScale() < SCALE_MID) {
                            postDelayed(new AutoScaleRunnable(SCALE_MID, x, y), 16);
                            isAutoScale = true;

                        } else if (getScale() >= SCALE_MID && getScale() < SCALE_MAX) {
                            postDelayed(new AutoScaleRunnable(SCALE_MAX, x, y), 16);
                            isAutoScale = true;

                        } else {
                            postDelayed(new AutoScaleRunnable(SCALE_MIN, x, y), 16);
                            isAutoScale = true;
                        }

                        return true;
                    }
                });
        mScaleGestureDetector = new ScaleGestureDetector(mContext, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A consumed event, such as a double tap, skips scaling and dragging for that event.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        mScaleGestureDetector.onTouchEvent(event);

        // The position is the average of all pointers, so a two-finger drag moves by the midpoint.
        float x = 0;
        float y = 0;
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }

        x = x / pointerCount;
        y = y / pointerCount;

        if (pointerCount != lastPointerCount) {
            mLastX = x;
            mLastY = y;
        }

        lastPointerCount = pointerCount;
        RectF rect = getMatrixRectF();
        Rect boderRect = getBoderRect();
        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:

                float dx = x - mLastX;
                float dy = y - mLastY;

                if (isCanDrag && getDrawable() != null) {

                    // Each delta is clamped so the image edge stops at the box edge: with the box
                    // top at 100 and the image top at 90, a downward dy of 15 becomes 10.
                    if (dy > 0 && dy >= boderRect.top - rect.top) {
                        dy = boderRect.top - rect.top;
                    }

                    if (dy < 0 && dy <= boderRect.bottom - rect.bottom) {
                        dy = boderRect.bottom - rect.bottom;
                    }

                    if (dx > 0 && dx >= boderRect.left - rect.left) {
                        dx = boderRect.left - rect.left;
                    }

                    if (dx < 0 && dx <= boderRect.right - rect.right) {
                        dx = boderRect.right - rect.right;
                    }

                    mScaleMatrix.postTranslate(dx, dy);
                    setImageMatrix(mScaleMatrix);
                }

                mLastX = x;
                mLastY = y;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting the count makes the next touch take its first position as the starting
                // point.
                lastPointerCount = 0;
                break;

        }

        return true;
    }

    @Override
    public void onGlobalLayout() {

        // Runs once, on the first layout where a drawable is set; with no drawable it returns and
        // tries again on a later layout.
        if (once) {
            Drawable d = getDrawable();

            if (d == null) {
                return;
            }

            int width = getWidth();
            int height = getHeight();

            // 拿到图片的宽和高
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();

            // tmpW > tmph exactly when the image is relatively narrower than the box, so the
            // larger of scaleW and scaleH is chosen and the image covers the box in both
            // directions. With a 300×300 box and a 600×400 image, scaleW is 0.5 and scaleH is
            // 0.75, so SCALE_MIN becomes 0.75 and the image shows at 450×300.
            float scaleW = (DEFAULT_WIDTH + 0f) / dw;
            float scaleH = (DEFAULT_HEIGHT + 0f) / dh;

            float tmpW = (DEFAULT_WIDTH - dw + 0f) / (DEFAULT_WIDTH + 0f);
            float tmph = (DEFAULT_HEIGHT - dh + 0f) / (DEFAULT_HEIGHT + 0f);

            if (tmpW > tmph) {
                SCALE_MIN = scaleW;
            } else {
                SCALE_MIN = scaleH;
            }

            SCALE_MAX = SCALE_MIN * 4;
            SCALE_MID = SCALE_MIN * 2;

            // 将图片移动至屏幕正中间
            int dx = (width - dw) / 2;
            int dy = (height - dh) / 2;

            mScaleMatrix.postTranslate(dx, dy);
            mScaleMatrix.postScale(SCALE_MIN, SCALE_MIN, getWidth() / 2, getHeight() / 2);
            setImageMatrix(mScaleMatrix);

            once = false;

        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        // Returning false keeps the detector's factor cumulative since onScaleBegin, so the factor
        // is applied to mScale (the scale when the pinch began) rather than to the current scale.
        float scaleFactor = detector.getScaleFactor();
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();
        onScale(mScale, scaleFactor, focusX, focusY);
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

        mScale = getScale();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public final float getScale() {

        // Reads only the x scale; every scale applied here uses equal x and y factors.
        mScaleMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private RectF getMatrixRectF() {

        // Maps the drawable's intrinsic bounds through the matrix to get its on-screen rectangle;
        // with no drawable, an empty rect at the origin is returned.
        Matrix matrix = mScaleMatrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    private Rect getBoderRect() {

        // A DEFAULT_WIDTH × DEFAULT_HEIGHT box centred in the view, in view coordinates.
        return new Rect((getWidth() - DEFAULT_WIDTH) / 2, (getHeight() - DEFAULT_HEIGHT) / 2,
                (getWidth() - DEFAULT_WIDTH) / 2 + DEFAULT_WIDTH, (getHeight() - DEFAULT_HEIGHT)
                        / 2
                        + DEFAULT_HEIGHT);
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Registered on attach and removed on detach, so the listener exists only while the view
        // is attached.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    public Bitmap onClip() {

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The drawable must be a BitmapDrawable; any other type fails this cast.
            Bitmap oldBmp = ((BitmapDrawable) drawable).getBitmap();

            if (oldBmp == null) {
                return null;
            }

            RectF rect = getMatrixRectF();
            Rect boderRect = getBoderRect();
            float scale = getScale();

            Matrix matrix = new Matrix();
            // Scales the source bitmap to its on-screen size so that distances in view pixels
            // match bitmap pixels.
            matrix.postScale(scale, scale);

            int cutTop = 0;
            int cutBottom = 0;
            int cutLeft = 0;
            int cutRight = 0;

            // Cut positions are measured from the image's on-screen left and top. With the image's
            // left edge at 50 and a box spanning 100 to 400, cutLeft is 50 and cutRight is 350, a
            // width of 300 px.
            if (rect.left < boderRect.left) {
                cutLeft = (int) (boderRect.left - rect.left);
            }

            if (rect.top < boderRect.top) {
                cutTop = (int) (boderRect.top - rect.top);
            }

            if (rect.right > boderRect.right) {
                cutRight = (int) (boderRect.right - rect.left);
            } else {
                cutRight = (int) (rect.right - rect.left);
            }

            if (rect.bottom > boderRect.bottom) {
                cutBottom = (int) (boderRect.bottom - rect.top);
            } else {
                cutBottom = (int) (rect.bottom - rect.top);
            }

            Bitmap scaledBmp = Bitmap.createBitmap(oldBmp, 0, 0, oldBmp.getWidth(),
                    oldBmp.getHeight(), matrix, true);
            // The side is the smaller of the cut width and the cut height, which gives a square.
            Bitmap clipBmp = Bitmap.createBitmap(scaledBmp, cutLeft, cutTop, (cutRight - cutLeft < cutBottom
                    - cutTop) ? (cutRight - cutLeft) : (cutBottom - cutTop), (cutRight - cutLeft < cutBottom
                    - cutTop) ? (cutRight - cutLeft) : (cutBottom - cutTop), null, false);
            // createBitmap may return the source object itself, so the scaled bitmap is recycled
            // only when a separate copy was made.
            if (scaledBmp != null && !scaledBmp.equals(clipBmp)) {
                scaledBmp.recycle();
            }

            Bitmap outlinedBitmap = Bitmap.createBitmap(clipBmp.getWidth(),
                    clipBmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outlinedBitmap);
            Paint paint = new Paint();
            Rect rect1 = new Rect(0, 0, clipBmp.getWidth(),
                    clipBmp.getHeight());
            Rect rect2 = new Rect(0, 0, outlinedBitmap.getWidth(),
                    outlinedBitmap.getHeight());
            RectF rectf = new RectF(rect2);
            paint.setAntiAlias(true);
            // Clears to transparent and draws a white circle as a mask, using a round rect with
            // half-size radii; SRC_IN then keeps the clipped pixels only inside that circle.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rectf, clipBmp.getWidth() / 2,
                    clipBmp.getHeight() / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(clipBmp, rect1, rect2, paint);

            return outlinedBitmap;
        }
        return null;
    }

    /**
     * Translates the image back so none of the box is left uncovered; when both opposite edges
     * fall short, the later check (bottom, then right) wins.
     */
    public void checkImageBoder() {

        float deltaX = 0f;
        float deltaY = 0f;

        RectF rect = getMatrixRectF();
        Rect boderRect = getBoderRect();

        if (rect.top > boderRect.top) {
            deltaY = boderRect.top - rect.top;
        }

        if (rect.bottom < boderRect.bottom) {
            deltaY = boderRect.bottom - rect.bottom;
        }

        if (rect.left > boderRect.left) {
            deltaX = boderRect.left - rect.left;
        }

        if (rect.right < boderRect.right) {
            deltaX = boderRect.right - rect.right;
        }

        if (deltaX != 0 || deltaY != 0) {
            mScaleMatrix.postTranslate(deltaX, deltaY);
            setImageMatrix(mScaleMatrix);
        }
    }

    private class AutoScaleRunnable implements Runnable {

        /**
         * Per-frame factors. Going from scale 1.0 to a target of 2.0, ten steps of 1.07 reach
         * about 1.97 and an eleventh about 2.10, after which the final step corrects to exactly
         * 2.0.
         */
        static final float BIGGER = 1.07f;
        static final float SMALLER = 0.93f;
        private float mTargetScale;
        private float tmpScale;

        /**
         * 缩放的中心
         */
        private float x;
        private float y;

        public AutoScaleRunnable(float targetScale, float x, float y) {

            this.mTargetScale = targetScale;
            this.x = x;
            this.y = y;

            // The direction is fixed when the runnable is created, from the scale at that moment.
            if (getScale() < mTargetScale) {
                tmpScale = BIGGER;

            } else {
                tmpScale = SMALLER;

            }

        }

        @Override
        public void run() {

            // 进行缩放
            onScale(getScale(), tmpScale, x, y);
            float currentScale = getScale();

            // Keeps stepping every 16 ms until the scale reaches or passes the target.
            if ((tmpScale > 1.0f && currentScale < mTargetScale)
                    || (tmpScale < 1.0f && mTargetScale < currentScale)) {
                // 如果值在合法范围内，继续缩放
                ClipImageView.this.postDelayed(this, 16);

            } else {
                // 设置为目标的缩放比例
                float deltaScale = mTargetScale / currentScale;
                onScale(currentScale, deltaScale, x, y);
                // Clearing the flag lets the next double tap start a new animation.
                isAutoScale = false;

            }
        }
    }

    private void onScale(float preScale, float scaleFactor, float focusX, float focusY) {

        if (getDrawable() == null) {
            return;
        }

        // Zooming in at or above the maximum is ignored, but zooming out is still allowed.
        if (preScale >= SCALE_MAX && scaleFactor > 1.0f) {
            return;
        }

        // The target scale, preScale × scaleFactor, is clamped into SCALE_MIN..SCALE_MAX.
        if (scaleFactor * preScale < SCALE_MIN) {
            scaleFactor = SCALE_MIN / preScale;
        }

        if (scaleFactor * preScale > SCALE_MAX) {
            scaleFactor = SCALE_MAX / preScale;
        }

        // Turns the target absolute scale into a factor relative to the current matrix, because
        // preScale may be the scale at the start of the pinch. If the pinch began at 1.0, the
        // factor so far is 1.5 and the current scale is 1.2, the result is 1.25.
        scaleFactor = preScale * scaleFactor / getScale();

        if (getDrawable() != null && scaleFactor != 1.0f) {
            RectF rect = getMatrixRectF();
            Rect boderRect = getBoderRect();

            // Distances from the focus to each edge of the box.
            float focusDeltaTop = focusY - boderRect.top;
            float focusDeltaBottom = boderRect.bottom - focusY;
            float focusDeltaLeft = focusX - boderRect.left;
            float focusDeltaRight = boderRect.right - focusX;

            // Distances from the focus to each image edge after scaling; one shorter than its box
            // distance means that edge would move inside the box.
            float topDelta = (focusY - rect.top) * scaleFactor;
            float bottomDelta = (rect.bottom - focusY) * scaleFactor;
            float leftDelta = (focusX - rect.left) * scaleFactor;
            float rightDelta = (rect.right - focusX) * scaleFactor;

            // Moves the zoom center so this image edge lands exactly on the crop box edge: solving
            // f + (edge - f)·s = box edge for f. A factor of exactly 1 skips this (1 - s = 0).
            if (topDelta < focusDeltaTop) {
                focusY = (boderRect.top - rect.top * scaleFactor)
                        / (1 - scaleFactor);
            }

            if (bottomDelta < focusDeltaBottom) {
                focusY = (boderRect.bottom - rect.bottom * scaleFactor)
                        / (1 - scaleFactor);
            }

            if (leftDelta < focusDeltaLeft) {
                focusX = (boderRect.left - rect.left * scaleFactor)
                        / (1 - scaleFactor);
            }

            if (rightDelta < focusDeltaRight) {
                focusX = (boderRect.right - rect.right * scaleFactor)
                        / (1 - scaleFactor);
            }

        }

        // When the factor is exactly 1, the focus is left unchanged and this post leaves the
        // matrix as it was.
        mScaleMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        setImageMatrix(mScaleMatrix);
    }

}
