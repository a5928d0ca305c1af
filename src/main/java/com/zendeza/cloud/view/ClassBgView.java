/*
 * Fills its area with a bitmap decoded from a resource, given either as the first attribute of its
 * styleable in layout XML or later through setBackground. onDraw paints white and then stacks
 * copies of the bitmap from top to bottom. Each copy is stretched to the view's full width at the
 * bitmap's own height, and copies are added until the view height is covered, so the last one may
 * run past the bottom.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zendeza.cloud.R;

public class ClassBgView extends View {

    private static final int MAGRIN_TOP = 0;
    private Paint mBitmapPaint;

    private int mMarginTop;

    private Bitmap mBgBitmap;

    public ClassBgView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public ClassBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClassBgView,
                defStyleAttr, 0);

        // Index 0 is the first attribute of R.styleable.ClassBgView; 0 means none was set, which
        // leaves no bitmap and makes onDraw paint nothing.
        int resource = a.getResourceId(0, 0);
        if (resource != 0) {
            mBgBitmap = BitmapFactory.decodeResource(getResources(), resource);
        }

        // The TypedArray must be recycled once its values have been read.
        a.recycle();

        init();
    }

    private void init() {

        setWillNotDraw(false);

        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);
        mBitmapPaint.setDither(true);

        // MAGRIN_TOP is 0, so this offset is 0 px at every density.
        mMarginTop = (int) (MAGRIN_TOP * getResources().getDisplayMetrics().density);
    }

    public void setBackground(int resId) {

        // A resId of 0 is ignored and the current bitmap is kept.
        if (resId != 0) {
            mBgBitmap = BitmapFactory.decodeResource(getResources(), resId);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBgBitmap != null) {
            canvas.drawColor(0xffffffff);

            int num;
            int bitmapHeight = mBgBitmap.getHeight();
            int canvasHeight = getHeight() + mMarginTop;
            // Ceiling division: a 1000 px tall view with a 300 px bitmap gives 3 remainder 100, so
            // 4 tiles are drawn.
            if (canvasHeight % bitmapHeight == 0) {
                num = canvasHeight / bitmapHeight;
            } else {
                num = canvasHeight / bitmapHeight + 1;
            }

            // Tiles start mMarginTop above the view's top, so the first one is shifted up by that
            // offset.
            int top = -mMarginTop;
            int left = 0;
            int right = getWidth();
            int bottom;
            for (int i = 0; i < num; i++) {
                bottom = top + mBgBitmap.getHeight();
                Rect rect = new Rect(left, top, right, bottom);
                canvas.drawBitmap(mBgBitmap, null, rect, mBitmapPaint);
                top += mBgBitmap.getHeight();
            }
        }
    }
}
