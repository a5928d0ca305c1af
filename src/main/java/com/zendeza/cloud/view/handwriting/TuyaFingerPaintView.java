/*
 * Keeps two stacks of paths: finished strokes and undone ones. Touches build mCurrentPath from
 * smoothed quadratic segments. Lifting the finger, a cancel, or pause() moves that path onto the
 * finished stack and empties the redo stack. Every change to either stack is reported to the
 * listener as the two stack sizes. getBitmap renders the same paths off-screen through the same
 * drawPaths used by onDraw.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Doodle layer: free red strokes drawn with a finger, each one undoable and redoable. It draws
 * only while enabled and not paused; other touches pass to the views below.
 */
public class TuyaFingerPaintView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final ArrayList<Path> mPaths = new ArrayList<Path>();
    private final ArrayList<Path> mUndonePaths = new ArrayList<Path>();
    private Path mCurrentPath;
    private float mLastX;
    private float mLastY;
    private boolean mPaused;
    private DoodleListener mListener;

    public TuyaFingerPaintView(Context context) {
        super(context);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // 3 dp, so the width scales with screen density; for example, 6 px at density 2.
        mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setListener(DoodleListener listener) {
        mListener = listener;
    }

    /**
     * Stops taking strokes (a stroke in progress is kept) until {@link #resume()}.
     */
    public void pause() {
        mPaused = true;
        // Closes the stroke in progress into mPaths. Without this, the next ACTION_DOWN after
        // resume would replace it and the stroke would be lost.
        finishStroke();
    }

    public void resume() {
        mPaused = false;
    }

    /**
     * Removes every stroke, undone ones included.
     */
    public void clear() {
        mPaths.clear();
        mUndonePaths.clear();
        // A stroke in progress is dropped as well, without ever becoming a finished stroke.
        mCurrentPath = null;
        invalidate();
        notifyChanged();
    }

    /**
     * Undoes the last stroke.
     */
    public void back() {
        if (!mPaths.isEmpty()) {
            mUndonePaths.add(mPaths.remove(mPaths.size() - 1));
            invalidate();
            notifyChanged();
        }
    }

    /**
     * Redoes the last undone stroke.
     */
    public void forward() {
        if (!mUndonePaths.isEmpty()) {
            mPaths.add(mUndonePaths.remove(mUndonePaths.size() - 1));
            invalidate();
            notifyChanged();
        }
    }

    /**
     * The strokes on a transparent bitmap of the view's size, or null before the view has a size.
     */
    public Bitmap getBitmap() {
        // createBitmap rejects zero sizes, so a view that has not been laid out returns null.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawPaths(new Canvas(bitmap));
        return bitmap;
    }

    private void drawPaths(Canvas canvas) {
        for (Path path : mPaths) {
            canvas.drawPath(path, mPaint);
        }
        // The unfinished stroke is drawn last, so it stays on top while the finger moves.
        if (mCurrentPath != null) {
            canvas.drawPath(mCurrentPath, mPaint);
        }
    }

    private void finishStroke() {
        if (mCurrentPath != null) {
            // The quad segments end at midpoints short of the last touch point, so this line
            // carries the stroke all the way to it.
            mCurrentPath.lineTo(mLastX, mLastY);
            mPaths.add(mCurrentPath);
            mCurrentPath = null;
            // A new stroke ends the redo history.
            mUndonePaths.clear();
            invalidate();
            notifyChanged();
        }
    }

    private void notifyChanged() {
        if (mListener != null) {
            // Reports the finished and undone counts. For example, three strokes give (3, 0), and
            // one back() after that gives (2, 1).
            mListener.onPathChanged(mPaths.size(), mUndonePaths.size());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPaths(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch fall through to the views underneath. Gestures with more
        // than one pointer are never drawn.
        if (!isEnabled() || mPaused || event.getPointerCount() > 1) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentPath = new Path();
                mCurrentPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentPath != null) {
                    // Curves through the midpoints, so the stroke stays smooth.
                    mCurrentPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final point is stored before finishStroke, so its closing line ends exactly
                // where the finger lifted.
                mLastX = x;
                mLastY = y;
                finishStroke();
                break;
            default:
                break;
        }
        // Redraws on every event so the growing stroke shows at once. Returning true keeps the
        // gesture's later events coming here.
        invalidate();
        return true;
    }
}
