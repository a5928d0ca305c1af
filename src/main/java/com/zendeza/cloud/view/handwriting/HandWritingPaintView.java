/*
 * A word-writing pad built on PaintView that mirrors each stroke into a second Path of straight
 * lines and tracks a bounding box widened by the current pen speed. exportPaths appends only the
 * point and speed entries not yet exported to a HandWritingWordData, as one array pair per call. A
 * quick release with a tiny path2 footprint is reported to a WordTouchListener and wipes the pad
 * through reset. initBitmap, run from the first onDraw, links paint2 and resets the bounds, and
 * later draws show the inherited bitmap.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zendeza.cloud.view.handwriting.data.HandWritingWordData;

import java.util.ArrayList;

public class HandWritingPaintView extends PaintView {

    private float drawLeft;
    private float drawTop;
    private float drawRight;
    private float drawBottom;

    /**
     * Gets moveTo at each stroke start and lineTo at each continued raw point; within this class
     * only isTapGesture reads its shape.
     */
    Path path2 = new Path();
    private int sentPointCount;
    /**
     * Same object as paint once initBitmap runs, so style changes made here change paint; null
     * before that, which onDraw treats as not yet set up.
     */
    private Paint paint2;

    public HandWritingPaintView(Context context) {
        super(context);
        setWillNotDraw(false);// 使得控件的onDraw方法生效
    }

    public HandWritingPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);// 使得控件的onDraw方法生效
    }

    public HandWritingPaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);// 使得控件的onDraw方法生效
    }

    @Override
    protected void finishStroke() {
        // startStroke and finishStroke dereference paint2, so initBitmap must have run, normally
        // through the first onDraw, before a touch reaches them.
        paint2.setStyle(Paint.Style.STROKE);

        super.finishStroke();
    }

    @Override
    protected void startStroke(float x, float y) {
        // The style is FILL_AND_STROKE while a stroke is in progress and goes back to STROKE in
        // finishStroke.
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);
        super.startStroke(x, y);
        path2.moveTo(x, y);
    }

    @Override
    public void initBitmap(int width, int height) {
        super.initBitmap(width, height);
        paint2 = paint;
        setPenColor(Color.BLACK);
        drawLeft = 100000;
        drawTop = 100000;
        drawBottom = 0;
        drawRight = 0;
    }

    /**
     * pointsSpeed must hold at least as many entries as pathPoints, since both are read at the
     * same indices. Example: 8 entries with none exported adds one 8-float points array and one
     * 8-float speeds array and sets the count to 8; calling again with nothing new adds nothing.
     * The pen color is overwritten on each export.
     */
    public void exportPaths(HandWritingWordData data) {
        ArrayList<Float> points = pathPoints;
        ArrayList<Float> speed = pointsSpeed;
        int pointCount = points.size();
        if (pointCount > 1) {
            if (sentPointCount < pointCount) {
                float[] allPoints = new float[pointCount - sentPointCount];
                float[] allSpeeds = new float[pointCount - sentPointCount];
                for (int i = 0; i < allPoints.length; i++) {
                    allPoints[i] = points.get(sentPointCount + i);
                    allSpeeds[i] = speed.get(sentPointCount + i);
                }

                sentPointCount = pointCount;

                data.getPathList().add(allPoints);
                data.getSpeedList().add(allSpeeds);
                data.setPenColor(getPenColor());
            }
        }
    }

    @Override
    protected void continueStroke(float x, float y) {
        super.continueStroke(x, y);
        path2.lineTo(x, y);

        // Each bound moves only when the raw point passes it, then stretches by the speed
        // component if that points outward. Example: x 50 below left with speed x -6 gives left
        // 44, with +6 gives 50; for right, x 50 with speed +6 gives 56.
        if (x < drawLeft) {
            if (x < x + getCurrSpeedX()) {
                drawLeft = x;
            } else {
                drawLeft = x + getCurrSpeedX();
            }
        }
        if (x > drawRight) {
            if (x > x + getCurrSpeedX()) {
                drawRight = x;
            } else {
                drawRight = x + getCurrSpeedX();
            }

        }
        if (y < drawTop) {
            if (y < y + getCurrSpeedY()) {
                drawTop = y;
            } else {
                drawTop = y + getCurrSpeedY();
            }
        }
        if (y > drawBottom) {
            if (y > y + getCurrSpeedY()) {
                drawBottom = y;
            } else {
                drawBottom = y + getCurrSpeedY();
            }
        }
    }

    public boolean hasStrokes() {
        // True once more than one coordinate has been recorded.
        return pathPoints != null && pathPoints.size() > 1;
    }

    @Override
    public void reset() {
        super.reset();
        if (path != null) {
            path.reset();
        }
        if (path2 != null) {
            path2.reset();
        }
        // Restarts exporting at index 0 and puts the bounds back to their empty values.
        sentPointCount = 0;
        drawLeft = 100000;
        drawTop = 100000;
        drawBottom = 0;
        drawRight = 0;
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
        if (paint != null) {
            return paint.getColor();
        } else {
            return 0;
        }
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first draw only sets up the bitmap and paint; afterwards the inherited bitmap is
        // drawn at the origin with no Paint.
        if (paint2 == null) {
            initBitmap(getWidth(), getHeight());
        } else {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private long lastDownTime;
    private long lastUpTime;
    /**
     * Tap limits: release within 250 ms of the press and a path2 bounding area of at most 85
     * square pixels.
     */
    private final long tapTimeoutMs = 250L;
    private final int tapAreaLimit = 85;
    private WordTouchListener touchListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            lastDownTime = System.currentTimeMillis();
        }

        //单击间距短，画布接近无内容
        if (1 == event.getAction()) {
            // A tap is consumed: the listener gets the ACTION_UP event, the pad is reset and
            // redrawn, and super never sees this release.
            lastUpTime = System.currentTimeMillis();
            if(touchListener != null && isTapGesture()) {
                touchListener.onTouchEvent(event);
                reset();
                invalidate();
                setFingerMoving(false);
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    private boolean isTapGesture() {
        boolean isTap = false;
        // Uses path2, whose straight lines pass through the raw points. Example: a 9 by 9 box
        // gives 81 and is a tap; 10 by 9 gives 90 and is not.
        long tapTime = lastUpTime - lastDownTime;

        if (tapTime <= tapTimeoutMs) {
            RectF rect = new RectF();
            path2.computeBounds(rect, true);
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
        // Writes the inherited drawing field.
        this.drawing = fingerMoving;
    }

    public void setOnTouchEventLitsener(WordTouchListener fingerListener) {
        // Until a listener is set, no release is treated as a tap and all go to super.
        this.touchListener = fingerListener;
    }

}
