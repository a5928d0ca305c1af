/*
 * Tab item that implements TabHostView.TabView by returning itself as the view and keeping an
 * index set through setIndex. After inflation it looks up its text and image children by id and
 * hands them out through getters. init converts the dp tip constants to pixels once and prepares a
 * filled, antialiased paint. setTips sets a flag and invalidates, and onDraw then paints a small
 * dot just right of the image child's right edge.
 */
package com.zendeza.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.TabHostView;

public class CheckedTabView extends CheckedLinearLayout implements TabHostView.TabView {

    public static final int TIP_COLOR = Color.parseColor("#ffff6f6f");

    public static final float TIP_MARGIN_LEFT_DP = 9; 
    public static final float TIP_MARGIN_TOP_DP = 10;
    public static final float TIP_MARGIN_RIGHT_DP = 0;
    public static final float TIP_MARGIN_BOTTOM_DP = 0;
    public static final float TIP_RADIUS_DP = 3;

    private TextView mTextView;

    private ImageView mImageView;

    private boolean mHasTip = false;
    private int mTabIndex;

    private float mTipMarginLeft;
    private float mTipMarginTop;
    private float mTipMarginRight;
    private float mTipMarginBottom;

    private float mTipRadius;

    private Paint mPaint;

    public CheckedTabView(Context context) {

        super(context);

        init();
    }

    public CheckedTabView(Context context, AttributeSet attrs) {

        super(context, attrs);

        init();
    }

    public CheckedTabView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckedTabView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    @Override
    public View getView() {

        return this;
    }

    @Override
    public int getIndex() {

        return mTabIndex;
    }

    @Override
    public void setIndex(int index) {

        mTabIndex = index;
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        mTextView = (TextView) findViewById(R.id.text_view);
        mImageView = (ImageView) findViewById(R.id.image_view);
    }

    public TextView getTextView() {

        return mTextView;
    }

    public ImageView getImageView() {

        return mImageView;
    }

    private void init() {

        // A LinearLayout skips onDraw by default, so without this the tip dot would never be
        // drawn.
        setWillNotDraw(false);

        // Margins and radius are kept in pixels; at density 2 the left margin is 18 px and the
        // radius 6 px.
        mTipMarginLeft = TIP_MARGIN_LEFT_DP * getResources().getDisplayMetrics().density;
        mTipMarginTop = TIP_MARGIN_TOP_DP * getResources().getDisplayMetrics().density;
        mTipMarginRight = TIP_MARGIN_RIGHT_DP * getResources().getDisplayMetrics().density;
        mTipMarginBottom = TIP_MARGIN_BOTTOM_DP * getResources().getDisplayMetrics().density;
        mTipRadius = TIP_RADIUS_DP * getResources().getDisplayMetrics().density;

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(TIP_COLOR);
        mPaint.setAntiAlias(true);
    }

    public void setTips(boolean hasTip) {
        mHasTip = hasTip;
        // The flag is read only in onDraw, so a redraw is requested for the change to appear.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Drawing the dot uses mImageView, which is found in onFinishInflate. The centre sits one
        // radius past the left margin, measured from the image's right edge, and one radius below
        // the top margin. At density 2, with the image's right edge at 100 px, the centre is (124,
        // 26) and the radius is 6.
        if (mHasTip) {
            canvas.drawCircle(mImageView.getRight() + mTipMarginLeft + mTipRadius,
                    mTipMarginTop + mTipRadius, mTipRadius, mPaint);
        }
    }

}
