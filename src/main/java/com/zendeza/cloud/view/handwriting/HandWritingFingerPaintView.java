/*
 * Builds one smoothed Path from a single finger's moves, records the points it passes through with
 * recordPoint, and tracks the bounding box of accepted touch points. startStroke opens a subpath,
 * addPoint appends quadratic segments, and finishStroke ends the stroke with a straight line and
 * notifies the listener. getFingerPathData hands out only the recorded coordinates not yet
 * returned, so repeated calls deliver each point once. setupPaint, run from the first onDraw, and
 * clear both put the bounds back to their empty values.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zendeza.cloud.view.handwriting.data.FingerPathData;

import java.util.ArrayList;

public class HandWritingFingerPaintView extends FingerPaintView {

    /**
     * Bounds start inverted (left and top 100000, right and bottom 0) so the first accepted point
     * sets all four; until then left exceeds right.
     */
    private float drawLeft;
    private float drawTop;
    private float drawRight;
    private float drawBottom;

    /**
     * Count of pathPoints entries already returned by getFingerPathData; clear sets it back to 0.
     */
    private int sentPointCount;
    /**
     * Non-null once setupPaint has run; onDraw only tests it for null and draws with paint itself.
     */
    private Paint blurPaint;

    public HandWritingFingerPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);// 使得控件的onDraw方法生效
    }

    public HandWritingFingerPaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);// 使得控件的onDraw方法生效
    }

    @Override
    protected void finishStroke() {
        // The last quadratic segment ends at a midpoint, so this straight line reaches the final
        // accepted point, which is then recorded too.
        path.lineTo(lastX, lastY);
        recordPoint(lastX, lastY);
        if (null != listener) {
            listener.onFinishStroke();
        }
        setChanged(true);
    }

    @Override
    protected void startStroke(float x, float y) {
        // The start point is neither recorded nor added to the bounds; it only seeds lastX and
        // lastY for the first distance test in addPoint.
        path.moveTo(x, y);

        lastX = x;
        lastY = y;
        if (null != listener) {
            listener.onStartStroke();
        }
    }

    @Override
    public void setupPaint(int width, int height) {
        super.setupPaint(width, height);
        // Copies paint's settings as they are now; later changes to paint do not reach this copy.
        blurPaint = new Paint(paint);
        blurPaint.setMaskFilter(new BlurMaskFilter(3f, BlurMaskFilter.Blur.NORMAL));
        setPenColor(Color.BLACK);
        drawLeft = 100000;
        drawTop = 100000;
        drawBottom = 0;
        drawRight = 0;
    }

    @Override
    public void clear() {
        super.clear();
        if (path != null) {
            path.reset();
        }
        sentPointCount = 0;
        drawLeft = 100000;
        drawTop = 100000;
        drawBottom = 0;
        drawRight = 0;
    }

    @Override
    protected void addPoint(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // Only moves of at least 4 on either axis are accepted; smaller moves add nothing to
        // the path or the bounds.
        if (dx >= 4.0F || dy >= 4.0F) {
            // The previous point becomes the control point and the midpoint to the new point
            // becomes the end, giving a smooth curve. Example: last (10,10), new (20,14): dx is
            // 10, so quadTo uses control (10,10) and end (15,12), and both pairs are recorded.
            float endX = (lastX + x) / 2;
            float endY = (lastY + y) / 2;
            path.quadTo(lastX, lastY, endX, endY);

            recordPoint(lastX, lastY);
            recordPoint(endX, endY);

            lastX = x;
            lastY = y;

            // Bounds use the raw touch point, not the midpoint, so in the example above they widen
            // to x 20 and y 14.
            if (x < drawLeft) {
                drawLeft = x;
            }
            if (x > drawRight) {
                drawRight = x;
            }
            if (y < drawTop) {
                drawTop = y;
            }
            if (y > drawBottom) {
                drawBottom = y;
            }
        }
    }

    public float getDrawBottom() {
        return drawBottom;
    }

    public float getDrawLeft() {
        return drawLeft;
    }

    public float getDrawRight() {
        return drawRight;
    }

    public float getDrawTop() {
        return drawTop;
    }

    public int getFingerColor() {
        // Returns 0 before setupPaint has created paint.
        if (paint != null) {
            return paint.getColor();
        } else {
            return 0;
        }
    }

    @Override
    public FingerPathData getFingerPathData() {
        // Returns null when fewer than two entries exist or none are new. Example: 10 entries with
        // 6 already sent gives an array of indices 6 to 9 and sets the count to 10; an immediate
        // second call returns null.
        ArrayList<Float> points = pathPoints;
        FingerPathData data = null;
        int pointCount = points.size();
        if (pointCount > 1) {
            if (sentPointCount < pointCount) {
                float[] allPoints = new float[pointCount - sentPointCount];
                for (int i = 0; i < allPoints.length; i++) {
                    allPoints[i] = points.get(sentPointCount + i);
                }

                sentPointCount = pointCount;

                data = new FingerPathData();
                data.fingerPath = allPoints;
                data.penColor = getPenColor();
            }
        }

        return data;
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first draw only creates the paints and shows nothing.
        if (blurPaint == null) {
            setupPaint(getWidth(), getHeight());
        } else {
            if (paint != null && path != null) {
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private long lastDownTime;
    private long lastUpTime;
    /**
     * A release counts as a tap when it comes within 250 ms of the press and the path's bounding
     * area is at most 45 square pixels.
     */
    private final long tapTimeoutMs = 250L;
    private final int tapAreaLimit = 45;
    private TouchEventListener touchListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            lastDownTime = System.currentTimeMillis();
        }

        // Action 1 is ACTION_UP. A tap is consumed here: the listener gets the event, the drawing
        // is wiped and redrawn, and super never sees this release.
        if (1 == event.getAction()) {
            lastUpTime = System.currentTimeMillis();
            if(touchListener != null && isTapGesture()) {
                touchListener.onTouchEvent(event);
                clear();
                invalidate();
                setFingerMoving(false);
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    private boolean isTapGesture() {
        boolean isTap = false;
        // Area is width times height, truncated: a 5 by 8 box gives 40 and is a tap, 7 by 7 gives
        // 49 and is not; a quick straight horizontal line has height 0 and so also passes.
        long tapTime = lastUpTime - lastDownTime;

        if (tapTime <= tapTimeoutMs) {
            RectF rect = new RectF();
            path.computeBounds(rect, true);
            float width = rect.width();
            float height = rect.height();
            int area = (int) (width * height);
            if (area <= tapAreaLimit) {
                isTap = true;
            }
        }
        return isTap;
    }

    public void setFingerMoving(boolean fingerMoving) {
        // Writes the inherited fingerMoving field directly.
        this.fingerMoving = fingerMoving;
    }

    // The given listener is not stored.
    public void setOnTouchEventLitsener(TouchEventListener fingerListener) {
    }
}
