/*
 * Keeps three state views of its own plus a list of the content children it has hidden. showState
 * is the single path that changes which state shows: it hides visible content children into the
 * list, and later restores exactly those. The state views are added in init, before the XML
 * children, and moved on top after inflation, so they cover the content and catch its touches.
 * mState remembers the current state so that setEmptyView can reapply it.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame for a screen's content with three more states laid over it: loading, empty and error.
 * The children given in the layout are the content; exactly one state shows at a time, and the
 * content starts shown. While another state shows the content is only invisible, so it keeps its
 * size (a WebView goes on loading and measuring). A tap on the error view is handed to the
 * ContentListener, which retries.
 */
public class ContentView extends FrameLayout {

    public interface ContentListener {
        void onErrorClick(View view);
    }

    private static final int STATE_CONTENT = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_EMPTY = 2;
    private static final int STATE_ERROR = 3;

    private View mLoadingView;
    private View mEmptyView;
    private TextView mErrorView;
    private int mState = STATE_CONTENT;
    private ContentListener mContentListener;
    /**
     * Content children made INVISIBLE by showState; filled when leaving the content state and
     * emptied when returning to it.
     */
    private final List<View> mHiddenContent = new ArrayList<>();

    public ContentView(Context context) {
        super(context);
        init();
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Context context = getContext();
        LinearLayout loading = new LinearLayout(context);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER);
        loading.addView(new ProgressBar(context));
        loading.addView(createTipView("加载中..."));
        mLoadingView = loading;
        mEmptyView = createTipView("暂无数据");
        mErrorView = createTipView("加载失败，点击重试");
        mErrorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContentListener != null) {
                    // v is the error view itself.
                    mContentListener.onErrorClick(v);
                }
            }
        });
        // The state views cover the content and take its touches while they show.
        for (View view : new View[]{mLoadingView, mEmptyView, mErrorView}) {
            view.setClickable(true);
            view.setVisibility(GONE);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private TextView createTipView(String text) {
        TextView tip = new TextView(getContext());
        tip.setGravity(Gravity.CENTER);
        tip.setTextColor(Color.GRAY);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tip.setText(text);
        return tip;
    }

    /**
     * Views inflated from XML are added before the state views: they go to the back, under them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (View view : new View[]{mLoadingView, mEmptyView, mErrorView}) {
            view.bringToFront();
        }
    }

    private boolean isStateView(View view) {
        // Compared by identity, so after setEmptyView only the current empty view counts as a
        // state view.
        return view == mLoadingView || view == mEmptyView || view == mErrorView;
    }

    /**
     * Only content children that are visible get hidden, and only those are shown again, so a
     * child the screen keeps gone stays gone.
     */
    private void showState(int state) {
        mState = state;
        if (state == STATE_CONTENT) {
            for (View child : mHiddenContent) {
                // A child that the screen made GONE in the meantime is left GONE.
                if (child.getVisibility() == INVISIBLE) {
                    child.setVisibility(VISIBLE);
                }
            }
            mHiddenContent.clear();
        } else {
            // Going from one non-content state to another finds the content already invisible, so
            // no child is listed twice; loading then error keeps the same hidden list.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!isStateView(child) && child.getVisibility() == VISIBLE) {
                    child.setVisibility(INVISIBLE);
                    mHiddenContent.add(child);
                }
            }
        }
        // All three are set each time, so exactly one state view is visible, or none while the
        // content shows.
        mLoadingView.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
        mEmptyView.setVisibility(state == STATE_EMPTY ? VISIBLE : GONE);
        mErrorView.setVisibility(state == STATE_ERROR ? VISIBLE : GONE);
    }

    public void showContentView() {
        showState(STATE_CONTENT);
    }

    public void showLoadingView() {
        showState(STATE_LOADING);
    }

    public void showEmptyView() {
        showState(STATE_EMPTY);
    }

    public void showErrorView() {
        showState(STATE_ERROR);
    }

    public boolean isContentShown() {
        return mState == STATE_CONTENT;
    }

    public void setContentListener(ContentListener listener) {
        mContentListener = listener;
    }

    public void setErrorViewTips(String tips) {
        mErrorView.setText(tips);
    }

    /**
     * Replaces the built-in empty view with the given layout.
     */
    public void setEmptyView(int layoutResId) {
        removeView(mEmptyView);
        // Inflating with this as parent but not attached lets the layout root's params apply; the
        // old view is removed first, so only one empty view stays a child.
        mEmptyView = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        mEmptyView.setClickable(true);
        // Added last, so it is drawn over the content.
        addView(mEmptyView);
        // Reapplies the current state, so the new view is VISIBLE only while the empty state shows
        // and GONE otherwise.
        showState(mState);
    }
}
