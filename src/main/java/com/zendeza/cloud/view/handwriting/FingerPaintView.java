/*
 * Keeps every stroke in one Path that onDraw strokes with the paint, and records each point in
 * parallel in pathPoints as a flat x, y list. onTouchEvent turns single-finger down, move and up
 * into startStroke, addPoint and finishStroke, which subclasses can override. getFingerPathData
 * copies the recorded points out together with the current pen colour.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zendeza.cloud.view.handwriting.data.FingerPathData;

import java.util.ArrayList;

/**
 * Draws finger strokes as one path and records their points as x,y pairs; subclasses change how
 * points are joined through the stroke hooks.
 */
public class FingerPaintView extends View {

    /**
     * Told when a stroke starts and ends.
     */
    public interface StrokeListener {
        void onStartStroke();

        void onFinishStroke();
    }

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Path path = new Path();
    /**
     * A flat list, x0, y0, x1, y1, …, kept across strokes until clear().
     */
    protected ArrayList<Float> pathPoints = new ArrayList<Float>();
    protected StrokeListener listener;
    protected float lastX;
    protected float lastY;
    /**
     * True from a down until an up or a cancel finishes the stroke.
     */
    protected boolean fingerMoving;
    private boolean changed;

    public FingerPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FingerPaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setupPaint(int width, int height) {
        // Replaces the paint object, so a pen colour set earlier goes back to black; call this
        // before setPenColor.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The pen is 4 dp wide, with round caps and joins.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.BLACK);
    }

    protected void startStroke(float x, float y) {
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        recordPoint(x, y);
        if (listener != null) {
            listener.onStartStroke();
        }
    }

    protected void addPoint(float x, float y) {
        path.lineTo(x, y);
        recordPoint(x, y);
        lastX = x;
        lastY = y;
    }

    protected void finishStroke() {
        // A stroke with no moves is a zero-length segment, which the round cap draws as a dot.
        path.lineTo(lastX, lastY);
        if (listener != null) {
            listener.onFinishStroke();
        }
        setChanged(true);
    }

    protected void recordPoint(float x, float y) {
        pathPoints.add(x);
        pathPoints.add(y);
    }

    /**
     * All points recorded so far, or null when there are none.
     */
    public FingerPathData getFingerPathData() {
        // Fewer than one x, y pair means nothing has been drawn.
        if (pathPoints.size() < 2) {
            return null;
        }
        FingerPathData data = new FingerPathData();
        data.fingerPath = new float[pathPoints.size()];
        for (int i = 0; i < data.fingerPath.length; i++) {
            data.fingerPath[i] = pathPoints.get(i);
        }
        // One colour, the current one, stands for all the recorded strokes.
        data.penColor = getPenColor();
        return data;
    }

    public void clear() {
        path.reset();
        pathPoints.clear();
        // The listener is not told about a clear.
        setChanged(false);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    public int getPenColor() {
        return paint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A second finger neither starts nor extends a stroke.
        if (event.getPointerCount() > 1) {
            // Returning false leaves the event unconsumed; a stroke in progress is not finished
            // here.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fingerMoving = true;
                startStroke(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last move are added first, in order, so fast strokes
                // keep every sample.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishStroke();
                fingerMoving = false;
                break;
            default:
                // Other actions are consumed without a redraw.
                return true;
        }
        invalidate();
        return true;
    }
}
