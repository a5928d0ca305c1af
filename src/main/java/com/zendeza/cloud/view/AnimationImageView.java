/*
 * Image view that grows while pressed and shrinks after release, with the shrink delayed until at
 * least the magnify duration has passed since the press so the grow animation is not cut short.
 * When the shrink animation ends, the registered listener is told which view finished. Touch
 * events are still passed to ImageView, so normal click handling keeps working.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zendeza.cloud.R;
import com.zendeza.common.util.SimpleAnimationListener;

public class AnimationImageView extends ImageView {
    /**
     * Used both as the magnify animation's length and as the minimum time between press and
     * shrink.
     */
    public static final long DEFAULT_MAGNIFY_DURATION = 500;
    private long mTouchTime;
    
    private float mDownX;
    private float mDownY;
    
    private Animation mMagnifyAnim;
    private Animation mShrinkAnim;

    public interface OnShrinkAnimListener {
        public void onShrinkAnimEnd(AnimationImageView view);
    }

    private OnShrinkAnimListener mOnShrinkAnimListener;


    public AnimationImageView(Context context) {
        super(context);
        init(context);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MainIconView, defStyle, 0);
        ta.recycle();
        init(context);
    }

    private void init(Context context) {
        mMagnifyAnim = AnimationUtils.loadAnimation(context, R.anim.image_magnify);
        // Overrides whatever duration the animation resource sets, so it matches the timing check
        // in onTouchEvent.
        mMagnifyAnim.setDuration(DEFAULT_MAGNIFY_DURATION);
        mShrinkAnim = AnimationUtils.loadAnimation(context, R.anim.image_shrink);
        // The shrink end is the point at which callers are notified, for example to act after the
        // press feedback has finished.
        mShrinkAnim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                if (mOnShrinkAnimListener != null) {
                    mOnShrinkAnimListener.onShrinkAnimEnd(AnimationImageView.this);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTouchTime = System.currentTimeMillis();
            mDownX = event.getX();
            mDownY = event.getY();
            startAnimation(mMagnifyAnim);
            break;

        case MotionEvent.ACTION_UP:
            // Example: released 200 ms after the press, the shrink is posted 300 ms later;
            // released after 700 ms, it starts at once.
            final long duration = System.currentTimeMillis() - mTouchTime;
            if (duration >= DEFAULT_MAGNIFY_DURATION) {
                startAnimation(mShrinkAnim);
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAnimation(mShrinkAnim);
                    }
                }, DEFAULT_MAGNIFY_DURATION - duration);
            }
            break;

        default:
            break;
        }
        // Returns ImageView's own result, so whether the gesture is consumed depends on the view
        // being clickable.
        return super.onTouchEvent(event);
    }

    public void setOnShrinkAnimListener(OnShrinkAnimListener listener) {
        mOnShrinkAnimListener = listener;
    }
}
