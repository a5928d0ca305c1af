/*
 * Lays out a star map of seven subject images and eight decorative stars, placed at fixed
 * fractions of the view's size and joined by lines. Points 0–6 are ImageView children and points
 * 7–14 are painted only in onDraw; one index is shared across mRatioList, mRatio, mCoordinateList,
 * mCircleBeans and mLineTo. Each measure pass rebuilds radii, pixel centres and beans from the new
 * size, and onLayout centres each child on its point. setIndex picks which subjects keep their own
 * image and get a click animation; a click pulls the other subjects into the clicked one, hides
 * lines and stars, then reports the index.
 */
package com.zendeza.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.StarBean;
import com.zendeza.cloud.util.ImageUtils;
import com.zendeza.cloud.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class StarView extends FrameLayout {
    private static final float DEFAULT_WIDTH = 720f;
    private static final float DEFAULT_HEIGHT = 1280f;
    /**
     * Points below this index are the subject children; from it on, points are drawn with the star
     * bitmap.
     */
    private static final int SECTION_COUNT = 7;
    private static final int DEFAULT_LINE_COLOR = Color.parseColor("#9b9aa6");
    // For each point, the indices of the points it is connected to; "0" means no lines
    private static String[] mLineTo = {"4,2,3,1,6", "4,6,8", "3,4,9", "5,10,11", "13,14", "6,8,11", "8", "8", "0", "0", "0", "12", "0", "0", "0"};
    /**
     * Seven subject images followed by the star image; code using length - 1 relies on the star
     * being last.
     */
    private static final int[] mResource = {R.drawable.bg_selfstudy_math, R.drawable.bg_selfstudy_physics, R
            .drawable.bg_selfstudy_chemistry, R.drawable.bg_selfstudy_biology, R.drawable.bg_selfstudy_chinese, R
            .drawable.bg_selfstudy_geography, R.drawable.bg_selfstudy_english, R.drawable.bg_selfstudy_star};
    private Paint mCirclePaint;
    private Paint mLinePaint;
    /**
     * One radius per point, 15 in all: seven half bitmap widths, then eight star radii taken from
     * the view width.
     */
    private List<Float> mRatio = new ArrayList<>();
    private List<PointF> mRatioList = new ArrayList<>();
    private List<PointF> mCoordinateList = new ArrayList<>();
    private List<StarBean> mCircleBeans = new ArrayList<>();
    private Bitmap[] mBitmap = new Bitmap[mResource.length];
    private Bitmap mBitmapDefault;
    private int mHeight;
    private int mWidth;
    /**
     * Lines and stars are drawn only while this is true; a click sets it false and only setIndex
     * sets it back.
     */
    private boolean isShow = true;
    private Context mContext;
    private String mIndex;
    private StarOnClickListener mListener;

    public StarView(Context context) {
        super(context);
        mContext = context;
        init();
        // Children exist before any size is known and show no image until setIndex calls
        // setBitmap.
        initChildViews();
        setRatio();
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        initChildViews();
        setRatio();
    }

    private void init() {
        // A FrameLayout without a background skips onDraw, which paints the lines and stars.
        setWillNotDraw(false);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(Color.YELLOW);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(DEFAULT_LINE_COLOR);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(1);

        mBitmapDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable
                .bg_selfstudy_subject_default);

        // Every image is decoded here so setRadius can read widths at the first measure, even
        // before setIndex runs.
        for (int i = 0; i < mResource.length; i++) {
            mBitmap[i] = BitmapFactory.decodeResource(mContext.getResources(), mResource[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // Runs on every measure pass, so radii, centres and beans match the latest measured size.
        initData();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int childCount = getChildCount();
        // Child i becomes a square of side 2 * mRatio(i) centred on point i. At width 720, point 0
        // has x = 0.46666667 * 720 = 336, so a 200 px wide bitmap spans 236 to 436. onMeasure must
        // have filled both lists first.
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            view.layout((int) (mCoordinateList.get(i).x - mRatio.get(i)), (int) (mCoordinateList.get(i).y - mRatio
                    .get(i)), (int) (mCoordinateList.get(i).x + mRatio.get(i)), (int) (mCoordinateList.get(i).y + mRatio
                    .get(i)));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isShow) {
            drawLines(canvas);

            for (int i = 0; i < mRatioList.size(); i++) {
                // Subject points are child views that draw themselves, so only the stars are
                // painted here.
                if (i >= StarView.SECTION_COUNT) {
                    float radius = mCircleBeans.get(i).mRadius;
                    // The star image is scaled to twice the radius on every draw, e.g. a 13 px
                    // square for a 6.5 px radius.
                    Bitmap b = getBitmap(mBitmap[mBitmap.length - 1], 2 * radius);
                    canvas.drawBitmap(b, mCoordinateList.get(i).x - radius, mCoordinateList.get(i).y - radius,
                            mCirclePaint);
                }
            }
        }
    }

    /**
     * A null or empty index does nothing.
     */
    public void setIndex(String index) {
        if (!TextUtils.isEmpty(index)) {
            // Reloads every image first, because an earlier call may have swapped some entries for
            // the default image.
            for (int i = 0; i < mResource.length; i++) {
                mBitmap[i] = BitmapFactory.decodeResource(mContext.getResources(), mResource[i]);
            }
            mIndex = index;
            int[] arr = Utils.getLineToIndex(index);

            // Stops before the last entry, so the star image is never replaced; subject i keeps
            // its own image only if i is in the array from Utils.getLineToIndex.
            for (int i = 0; i < mResource.length - 1; i++) {
                boolean isExist = false;
                for (int item : arr) {
                    if (i == item) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mBitmap[i] = mBitmapDefault;
                }
            }

            // Rebuilding the children drops old listeners and transforms; data, images and
            // animations are then set again, and requestLayout makes onLayout place the new
            // children.
            initChildViews();
            isShow = true;
            initData();
            setBitmap();
            setAnimation();
            requestLayout();
            invalidate();
        }
    }

    public void setStarListener(StarOnClickListener l) {
        mListener = l;
    }

    private void initChildViews() {
        removeAllViews();
        // One child per subject point; onLayout and setAnimation pair child i with point i.
        for (int i = 0; i < 7; i++) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView view = new ImageView(mContext);
            view.setLayoutParams(params);
            addView(view);
        }
    }

    private void setBitmap() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageView view = (ImageView) getChildAt(i);
            view.setImageBitmap(mBitmap[i]);
        }
    }

    private void setAnimation() {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            ImageView view = (ImageView) getChildAt(i);
            final int finalI = i;

            // A child whose index is not in the array gets no click listener, and as a fresh view
            // it has none left over.
            if (!TextUtils.isEmpty(mIndex)) {
                int[] arr = Utils.getLineToIndex(mIndex);
                boolean hasSubject = false;
                for (int item : arr) {
                    if (i == item) {
                        hasSubject = true;
                        break;
                    }
                }
                if (!hasSubject) {
                    continue;
                }
            }

            // A 700 ms pulse growing the image to 1.3 times its size and back.
            final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.1f, 1.2f, 1.3f, 1.2f, 1.1f, 1f);
            final ObjectAnimator animator2 = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.1f, 1.2f, 1.3f, 1.2f, 1.1f, 1f);
            animator.setInterpolator(new AccelerateInterpolator());
            animator2.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(700);
            animator2.setDuration(700);

            view.setOnClickListener(new OnClickListener() {
                @TargetApi(11)
                @Override
                public void onClick(View v) {

                    animator.start();
                    animator2.start();
                    isShow = false;
                    StarView.this.invalidate();
                    AnimatorSet set = new AnimatorSet();
                    int total = StarView.this.getChildCount();
                    // Each playTogether call adds to the same set, so every child starts moving at
                    // once. The clicked child stays put, its translation running from 0 to 0,
                    // while each other child moves onto the clicked centre, spins once and fades
                    // out.
                    for (int j = 0; j < total; j++) {
                        View child = StarView.this.getChildAt(j);

                        if (j == finalI) {
                            set.playTogether(ObjectAnimator.ofFloat(child, "translationX", 0f, mCoordinateList.get(j)
                                    .x - mCoordinateList.get(j).x), ObjectAnimator.ofFloat(child, "translationY", 0f,
                                    mCoordinateList.get(j).y - mCoordinateList.get(j).y));
                        } else {
                            set.playTogether(ObjectAnimator.ofFloat(child, "translationX", 0f, mCoordinateList.get
                                    (finalI).x - mCoordinateList.get(j).x), ObjectAnimator.ofFloat(child, "translationY",
                                    0f, mCoordinateList.get(finalI).y - mCoordinateList.get(j).y), ObjectAnimator
                                    .ofFloat(child, "rotation", 0f, 360f), ObjectAnimator.ofFloat(child, "alpha", 1.f,
                                    0.f));
                        }
                    }

                    set.setInterpolator(new AccelerateInterpolator());
                    set.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The listener hears of the click only after the 700 ms move ends.
                            if (mListener != null) {
                                mListener.onClick(finalI);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    set.setDuration(700).start();
                }
            });
        }
    }

    private void drawLines(Canvas canvas) {
        for (int i = 0; i < mCircleBeans.size(); i++) {
            final StarBean bean = mCircleBeans.get(i);
            final PointF point = bean.mCircleCenter;
            // A bean whose index array is null, empty or starts with 0 draws no lines, matching
            // the "0" entries in mLineTo; otherwise a line goes from its centre to each listed
            // point.
            if (bean.mLineToPointIndex != null && bean.mLineToPointIndex.length > 0 && bean.mLineToPointIndex[0] != 0) {
                for (int j = 0; j < bean.mLineToPointIndex.length; j++) {
                    canvas.drawLine(point.x, point.y, mCoordinateList.get(bean.mLineToPointIndex[j]).x, mCoordinateList
                            .get(bean.mLineToPointIndex[j]).y, mLinePaint);
                }
            }
        }
    }

    /**
     * setBean reads both mCoordinateList and mRatio, so the two calls before it must run first.
     */
    private void initData() {
        setRadius();
        setCoordinates();
        setBean();
    }

    /**
     * Seven subject centres, then eight stars. At 720 by 1280, point 0 lands at (336, 569).
     */
    private void setRatio() {
        mRatioList.clear();
        mRatioList.add(new PointF(0.46666667f, 0.44453126f));
        mRatioList.add(new PointF(0.8333333f, 0.4671875f));
        mRatioList.add(new PointF(0.30555555f, 0.278125f));
        mRatioList.add(new PointF(0.15416667f, 0.49453124f));
        mRatioList.add(new PointF(0.68194443f, 0.24140625f));
        mRatioList.add(new PointF(0.625f, 0.7757813f));
        mRatioList.add(new PointF(0.5847222f, 0.59296876f));

        mRatioList.add(new PointF(0.9166667f, 0.5726563f));
        mRatioList.add(new PointF(0.87222224f, 0.58515626f));
        mRatioList.add(new PointF(0.33333334f, 0.1953125f));
        mRatioList.add(new PointF(0.08055556f, 0.4203125f));
        mRatioList.add(new PointF(0.34166667f, 0.78046876f));
        mRatioList.add(new PointF(0.38472223f, 0.809375f));
        mRatioList.add(new PointF(0.6097222f, 0.1578125f));
        mRatioList.add(new PointF(0.81805557f, 0.24296875f));
    }

    private void setRadius() {
        mRatio.clear();
        for (int i = 0; i < mBitmap.length - 1; i++) {
            // Reads mBitmap widths, so a subject swapped to the default image takes that image's
            // radius.
            mRatio.add(mBitmap[i].getWidth() / 2f);
        }

        // At width 720 the first star gets 720 * 0.018055556 / 2 = 6.5 px.
        mRatio.add(mWidth * 0.018055556f / 2);//对应星星
        mRatio.add(mWidth * 0.029166667f / 2);
        mRatio.add(mWidth * 0.027777778f / 2);
        mRatio.add(mWidth * 0.043055557f / 2);
        mRatio.add(mWidth * 0.043055557f / 2);
        mRatio.add(mWidth * 0.027777778f / 2);
        mRatio.add(mWidth * 0.043055557f / 2);
        mRatio.add(mWidth * 0.023611112f / 2);
    }

    public void setCoordinates() {
        mCoordinateList.clear();
        for (int i = 0; i < mRatioList.size(); i++) {
            float x = mWidth * mRatioList.get(i).x;
            float y = mHeight * mRatioList.get(i).y;

            PointF point = new PointF(x, y);
            mCoordinateList.add(point);
        }
    }

    private void setBean() {
        mCircleBeans.clear();
        for (int i = 0; i < mCoordinateList.size(); i++) {
            StarBean bean;
            // mLineTo needs at least as many entries as there are points, since every point reads
            // one.
            if (i < mBitmap.length - 1) {
                bean = new StarBean(mCoordinateList.get(i), mRatio.get(i), mBitmap[i], mLineTo[i]);
            } else {
                bean = new StarBean(mCoordinateList.get(i), mRatio.get(i), mBitmap[mBitmap.length - 1], mLineTo[i]);
            }
            mCircleBeans.add(bean);
        }
    }

    /**
     * Returns ImageUtils.zoomImage's result for a size-by-size target; onDraw calls it once per
     * star on each draw.
     */
    public Bitmap getBitmap(Bitmap bmp, float size) {
        AtomicReference<Bitmap> compressBitmap = new AtomicReference<>(ImageUtils.zoomImage(bmp, size, size));
        return compressBitmap.get();
    }

    public interface StarOnClickListener {
        void onClick(int index);
    }
}
