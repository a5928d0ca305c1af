/*
 * Wraps an icon layout in a touch-reactive tile: pressing enlarges the background image, lifting
 * shrinks it again, and a listener is told when the shrink ends after a plain tap. The
 * constructors read the icon, background, bottom image and bottom text resource ids from XML into
 * fields, and onFinishInflate copies them into the inflated children. onTouchEvent records when
 * and where the press began and times the shrink so it never starts before the 500 ms magnify has
 * finished. A cancel, or movement beyond the touch slop, clears mNeedGo so that the shrink-end
 * callback skips the listener for that gesture.
 */
package com.zendeza.cloud.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.common.util.SimpleAnimationListener;

public class MainIconView extends RelativeLayout {
    public static final long DEFAULT_MAGNIFY_DURATION = 500;

    private Animation mMagnifyAnim;
    private Animation mShrinkAnim;

    private ImageView mBgView;

    private OnShrinkAnimListener mOnShrinkAnimListener;

    private int mIcon;
    private int mBottomBg;
    private int mBgRes;
    private int mBottomText;

    /**
     * Where the press began, compared against each move to tell a drag from a tap.
     */
    private float mDownX;
    private float mDownY;

    private long mTouchTime;

    private int mTouchSlop;
    /**
     * Cleared by a cancel or by a drag past mTouchSlop; the next shrink end consumes it, resetting
     * it to true instead of notifying the listener.
     */
    private boolean mNeedGo = true;


    public MainIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MainIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_main_icon, this, true);

        // Styleable indices 0, 1, 3 and 2 map to icon, background, bottom image and bottom text;
        // the setters only store ids, so nothing is shown until onFinishInflate.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MainIconView, defStyle, 0);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == 0) {
                setIcon(a.getResourceId(attr, 0));
            } else if (attr == 1) {
                setBgRes(a.getResourceId(attr, 0));
            } else if (attr == 3) {
                setBottomBg(a.getResourceId(attr, 0));
            } else if (attr == 2) {
                setBottomText(a.getResourceId(attr, 0));
            }
        }
        a.recycle();

        loadMagnityAnim(context);

        loadShrinkAnim(context);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void loadMagnityAnim(Context context) {
        mMagnifyAnim = AnimationUtils.loadAnimation(context, R.anim.image_magnify);
        // This fixed duration is what the shrink timing in onTouchEvent waits out.
        mMagnifyAnim.setDuration(DEFAULT_MAGNIFY_DURATION);
    }

    private void loadShrinkAnim(Context context) {
        mShrinkAnim = AnimationUtils.loadAnimation(context, R.anim.image_shrink);
        mShrinkAnim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mNeedGo) {
                    mNeedGo = true;
                    return;
                }
                if (mOnShrinkAnimListener != null) mOnShrinkAnimListener.onShrinkAnimEnd(MainIconView.this);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageView icon = (ImageView) findViewById(R.id.icon);
        mBgView = (ImageView) findViewById(R.id.bg);
        TextView bottomTxt = (TextView) findViewById(R.id.bottom_text);
        ImageView bottomImg = (ImageView) findViewById(R.id.bottom_img);

        mBgView.setBackgroundResource(mBgRes);
        icon.setImageResource(mIcon);
        bottomTxt.setText(mBottomText);
        bottomImg.setImageResource(mBottomBg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //判断滑动还是点击


        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mTouchTime = System.currentTimeMillis();

                mDownX = event.getX();
                mDownY = event.getY();

                mBgView.startAnimation(mMagnifyAnim);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mNeedGo = false;
                }

                // Elapsed press time decides when to shrink: a release at 200 ms posts the shrink
                // 300 ms later, so the magnify runs to its end first.
                long duration = System.currentTimeMillis() - mTouchTime;
                if (duration >= DEFAULT_MAGNIFY_DURATION) {
                    mBgView.startAnimation(mShrinkAnim);
                } else {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBgView.startAnimation(mShrinkAnim);
                        }
                    }, DEFAULT_MAGNIFY_DURATION - duration);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX() - mDownX;
                float moveY = event.getY() - mDownY;
                if (Math.abs(moveX) > mTouchSlop || Math.abs(moveY) > mTouchSlop) {
                    mNeedGo = false;
                }
                break;
        }

        // Later events of the gesture reach this method only if the down event returned true,
        // which the superclass does when the view is clickable.
        return super.onTouchEvent(event);
    }

    /**
     * Setters only store the id; once onFinishInflate has run, changing them does not update the
     * children.
     */
    public void setBgRes(int bgRes) {
        mBgRes = bgRes;
    }

    public void setIcon(int icon) {
        mIcon = icon;
    }


    public void setBottomBg(int bottomBg) {
        this.mBottomBg = bottomBg;
    }

    public void setBottomText(int bottomText) {
        this.mBottomText = bottomText;
    }


    public void setOnShrinkAnimListener(OnShrinkAnimListener onShrinkAnimListener) {
        mOnShrinkAnimListener = onShrinkAnimListener;
    }

    public interface OnShrinkAnimListener {
        public void onShrinkAnimEnd(View v);
    }

}
