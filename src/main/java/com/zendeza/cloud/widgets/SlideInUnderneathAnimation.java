/*
 * Runs a 500 ms animation from 0 to 1. Each frame, the remaining share (one minus the fraction)
 * becomes a translation toward the chosen edge plus a clip rect that hides the part beyond that
 * edge. The view therefore appears to come out from under a fixed line. At the end, translation
 * and clip are cleared and isEnd is set again.
 */
package com.zendeza.cloud.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;

/**
 * Slides a view into sight from underneath one of its own edges: with DIRECTION_UP it comes down from
 * behind its top edge. The view is made visible first.
 * {@link #isEnd} is false while it runs.
 */
public class SlideInUnderneathAnimation {

    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_UP = 3;
    public static final int DIRECTION_DOWN = 4;

    public boolean isEnd = true;

    private final View mView;
    /**
     * Any value other than UP, DOWN or RIGHT slides from the left, as apply's last branch shows.
     */
    private int mDirection = DIRECTION_LEFT;
    private static final long DURATION = 500;

    public SlideInUnderneathAnimation(View view) {
        mView = view;
    }

    public SlideInUnderneathAnimation setDirection(int direction) {
        mDirection = direction;
        return this;
    }

    public void animate() {
        isEnd = false;
        mView.setVisibility(View.VISIBLE);
        if (mView.getWidth() == 0 || mView.getHeight() == 0) {
            // not laid out yet: start once it is
            mView.post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
        } else {
            start();
        }
    }

    private void start() {
        // The size is read once at start, so a resize during the run does not change the motion.
        final int w = mView.getWidth();
        final int h = mView.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                apply(w, h, 1 - fraction);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mView.setTranslationX(0);
                mView.setTranslationY(0);
                mView.setClipBounds(null);
                isEnd = true;
            }
        });
        // The fully hidden state is applied before start, so the first frame does not flash the
        // view at rest.
        apply(w, h, 1f);
        animator.start();
    }

    /**
     * Moves the view by the hidden share of its size toward the edge, clipping the part that has
     * passed the edge.
     */
    private void apply(int w, int h, float hidden) {
        int dx = 0;
        int dy = 0;
        Rect clip = new Rect(0, 0, w, h);
        if (mDirection == DIRECTION_UP) {
            // For example, with h 200 and hidden 0.25, the view moves up 50 px and the clip starts
            // at 50. Exactly the rows now above the resting top edge are cut.
            dy = -(int) (h * hidden);
            clip.top = -dy;
        } else if (mDirection == DIRECTION_DOWN) {
            dy = (int) (h * hidden);
            clip.bottom = h - dy;
        } else if (mDirection == DIRECTION_RIGHT) {
            dx = (int) (w * hidden);
            clip.right = w - dx;
        } else {
            dx = -(int) (w * hidden);
            clip.left = -dx;
        }
        mView.setTranslationX(dx);
        mView.setTranslationY(dy);
        mView.setClipBounds(clip);
    }
}
