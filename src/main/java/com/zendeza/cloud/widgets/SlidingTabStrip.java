/*
 * Tab container that draws, beneath its children, a full-width bottom border and an indicator bar
 * with rounded ends under the selected tab. Thickness, colours and margin come from styleable
 * attributes with pixel defaults. onViewPagerPageChanged stores the selected position and an
 * offset toward the next tab and triggers a redraw, and onDraw uses both to interpolate the
 * indicator between the two tabs.
 */
package com.zendeza.cloud.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zendeza.cloud.R;

public class SlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_BORDER_COLOR = 0xCCCCCC;

    private static final int DEFAULT_SELECT_INDICATOR_COLOR = 0x4f90ff;

    //下划线大小
    private static final int DEFAULT_BOTTOM_INDICATOR_THICKNESS_PIX = 6;
    //下划线边距
    private static final int DEFAULT_BOTTOM_INDICATOR_MARGIN = 30;
    //弧形宽度
    private static final int DEFAULT_BOTTOM_INDICATOR_RADIUS = 4;

    private int mBottomBorderThickness;
    private int mSelectedIndictorThickness;

    private Paint mBottomBorderPaint;
    private Paint mSelectedIndictorPaint;

    private int mSelectedIndictorColor;
    private int mBorderColor;
    private float mMargin;
    private float mRadius;

    private Context mContext;

    private int mSelectdPosition;

    private float mSelectedOffset;


    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext =context;
        // LinearLayout skips onDraw by default; without this the border and indicator would never
        // be drawn.
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTabStrip);
        // Attributes are read by styleable index; the defaults are raw pixel counts, so a 1-pixel
        // border and a 6-pixel indicator are used when unset.
        mBottomBorderThickness = a.getDimensionPixelSize(3, 1);
        mSelectedIndictorThickness = a.getDimensionPixelSize(2, DEFAULT_BOTTOM_INDICATOR_THICKNESS_PIX);
        mSelectedIndictorColor = a.getColor(0, DEFAULT_SELECT_INDICATOR_COLOR);
        mBorderColor = a.getColor(1, DEFAULT_BORDER_COLOR);
        mRadius = a.getDimensionPixelSize(4, DEFAULT_BOTTOM_INDICATOR_RADIUS);
        mMargin = a.getDimensionPixelSize(5, DEFAULT_BOTTOM_INDICATOR_MARGIN);
        a.recycle();

        mBottomBorderPaint =new Paint();
        mBottomBorderPaint.setAntiAlias(true);
        mBottomBorderPaint.setColor(mBorderColor);

        mSelectedIndictorPaint = new Paint();
        mSelectedIndictorPaint.setAntiAlias(true);
        mSelectedIndictorPaint.setColor(mSelectedIndictorColor);
    }
    /**
     * The position must name an existing child by the time onDraw runs, since onDraw reads it with
     * getChildAt and has no null check.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectdPosition = position;
        mSelectedOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        final int childCount = getChildCount();

        // The border is drawn first, and even with no tabs, so the indicator overlaps it.
        canvas.drawRect(0, height-mBottomBorderThickness, getWidth(), height, mBottomBorderPaint);
        if(childCount<=0) {
            return;
        }

        View selectedTitle = getChildAt(mSelectdPosition);
        int left = selectedTitle.getLeft();
        int right = selectedTitle.getRight();

        // With offset 0.25, a current tab spanning 0-200 and a next tab spanning 200-400, the
        // indicator spans 50-250.
        if(mSelectedOffset>0&&mSelectdPosition<getChildCount()-1) {
            View nextTitle = getChildAt(mSelectdPosition+1);
            left = (int) (mSelectedOffset*nextTitle.getLeft()+(1.0f-mSelectedOffset)*left);
            right = (int) (mSelectedOffset*nextTitle.getRight()+(1.0f-mSelectedOffset)*right);
        }

        mSelectedIndictorPaint.setStyle(Paint.Style.FILL);
        mSelectedIndictorPaint.setColor(mSelectedIndictorColor);

        // Draw the selection indicator
        Path path = new Path();
        // The bar sits on the bottom edge, inset mMargin on each side, with its height equal to
        // the indicator thickness; each cubic bulges outward by that thickness to round one end.
        path.moveTo(left+mMargin,height-mSelectedIndictorThickness);
        path.lineTo(right-mMargin,height-mSelectedIndictorThickness);
        path.cubicTo(right-mMargin + mSelectedIndictorThickness,height-mSelectedIndictorThickness,right-mMargin + mSelectedIndictorThickness,height,right-mMargin,height);
        path.lineTo(left+mMargin,height);
        path.cubicTo(left+mMargin-mSelectedIndictorThickness,height,left+mMargin - mSelectedIndictorThickness,height-mSelectedIndictorThickness,left+mMargin,height-mSelectedIndictorThickness);
        path.close();
        canvas.drawPath(path,mSelectedIndictorPaint);
    }
}
