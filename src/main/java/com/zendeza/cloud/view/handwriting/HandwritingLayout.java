/*
 * Builds the whole view tree in code. A RelativeLayout holds the web view, the toggle bar below it
 * and the scroll view below the bar. The scroll view wraps a FrameLayout holding the comment view,
 * with the score view in its top end corner. onlyShowWebView switches between the question alone
 * and the question with the answer area, and the getters give the screen the parts to fill.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zendeza.cloud.view.CloudWebView;

/**
 * Correction screen body: the question in a web view at the top, a toggle bar, and below it the
 * answer image with the teacher's doodle ({@link CommentView}) and mark ({@link ScoreView}) in a
 * scroll view. At first only the answer area shows.
 */
public class HandwritingLayout extends FrameLayout {

    private final CloudWebView mWebView;
    private final ToggleView mToggleView;
    private final ScrollView mScrollView;
    private final CommentView mCommentView;
    private final ScoreView mScoreView;

    public HandwritingLayout(Context context) {
        this(context, null);
    }

    public HandwritingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HandwritingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        RelativeLayout container = new RelativeLayout(context);

        mWebView = new CloudWebView(context);
        // Generated ids are needed for the BELOW rules that place the bar and the scroll view.
        mWebView.setId(View.generateViewId());
        mWebView.setVisibility(GONE);
        container.addView(mWebView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mToggleView = new ToggleView(context);
        mToggleView.setId(View.generateViewId());
        mToggleView.setVisibility(GONE);
        RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        toggleParams.addRule(RelativeLayout.BELOW, mWebView.getId());
        container.addView(mToggleView, toggleParams);

        mScrollView = new ScrollView(context);
        FrameLayout answer = new FrameLayout(context);
        mCommentView = new CommentView(context);
        // Wrap content lets the comment view set its own height from the image, so the scroll view
        // can scroll it.
        answer.addView(mCommentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mScoreView = new ScoreView(context);
        // Added after the comment view, so the mark is drawn over the answer image.
        answer.addView(mScoreView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        mScrollView.addView(answer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollParams.addRule(RelativeLayout.BELOW, mToggleView.getId());
        container.addView(mScrollView, scrollParams);

        // Index 0 puts the container beneath any other child of this layout.
        addView(container, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * True shows the question alone, over the whole layout; false shows the answer area below it
     * too, the question keeping half the height if it had all of it.
     */
    public void onlyShowWebView(boolean onlyWebView) {
        // The web view is shown in both modes; only the bar and the answer area change.
        mWebView.setVisibility(VISIBLE);
        mToggleView.setVisibility(onlyWebView ? GONE : VISIBLE);
        mScrollView.setVisibility(onlyWebView ? GONE : VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        if (onlyWebView) {
            params.height = LayoutParams.MATCH_PARENT;
        } else if (params.height == LayoutParams.MATCH_PARENT) {
            // Uses the current height, for example 800 px on a 1600 px layout; a height set
            // earlier that is not MATCH_PARENT is kept.
            params.height = getHeight() / 2;
        }
        mWebView.setLayoutParams(params);
    }

    public CloudWebView getScrollableWebView() {
        return mWebView;
    }

    public ToggleView getToggleView() {
        return mToggleView;
    }

    public CommentView getCommentView() {
        return mCommentView;
    }

    public ScoreView getScoreView() {
        return mScoreView;
    }

    public void scrollToTop() {
        // Jumps to the top without animation.
        mScrollView.scrollTo(0, 0);
    }

    /**
     * Scrolls the answer image by about a page, up or down.
     */
    public void scroll(boolean up) {
        // Integer four-fifths of the visible height, for example 800 px of 1000, so part of the
        // previous page stays in view.
        int page = mScrollView.getHeight() * 4 / 5;
        mScrollView.smoothScrollBy(0, up ? -page : page);
    }
}
