/*
 * onDraw fills one even-odd path, the whole view plus a circle, so the dim paint covers everything
 * but the circle. It then strokes the white ring on top. The static sizes are read at each draw,
 * except the stroke width, which the constructor copies once.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay of the avatar crop screen, laid over a ClipImageView: it dims everything outside a
 * centered circle of CIRCLE_RADIUS pixels and rings the circle with a white border of
 * CIRCLE_BODER_WIDTH pixels. ClipImageView's crop box is that circle with its border.
 */
public class ClipView extends View {
    /**
     * Public and static, so one value holds for every ClipView.
     */
    public static int CIRCLE_RADIUS = 240;
    public static int CIRCLE_BODER_WIDTH = 2;

    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDimPaint.setColor(Color.parseColor("#aa000000"));
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(CIRCLE_BODER_WIDTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The hole spans the border too: 240 + 2 gives 242, so the dimming starts just outside the
        // ring.
        float outer = CIRCLE_RADIUS + CIRCLE_BODER_WIDTH;
        // The dimmed area is the view less the circle (even-odd fill leaves the circle clear).
        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mPath.addCircle(cx, cy, outer, Path.Direction.CW);
        canvas.drawPath(mPath, mDimPaint);
        // A stroke is centered on its path, so radius 241 with width 2 paints the band from 240 to
        // 242.
        canvas.drawCircle(cx, cy, CIRCLE_RADIUS + CIRCLE_BODER_WIDTH / 2f, mBorderPaint);
    }
}
