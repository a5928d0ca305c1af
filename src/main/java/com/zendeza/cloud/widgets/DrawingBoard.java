/*
 * Keeps one white bitmap the size of the pen's window and draws every pen point into it through
 * mCanvas. onDraw blits that bitmap at the origin, so the view's scroll offset decides which slice
 * is seen. The bitmap is created lazily: by setSize, by the first layout when no window size was
 * given, or by the first draw or setBitmap. In follow mode, a Scroller animates the scroll, and
 * computeScroll reports each run's end.
 */
package com.zendeza.cloud.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

/**
 * White board that draws the smart pen's strokes: each point comes in window coordinates and is
 * joined to the last one while the pen stays on the paper. The window (the pen's page on screen)
 * may be taller than the board; in {@link #MODE_FOLLOW_PEN} the board then scrolls to keep the pen
 * in sight, telling the listener when a scroll starts and stops.
 */
public class DrawingBoard extends View {

    public static final int MODE_FIXED = 0;
    public static final int MODE_FOLLOW_PEN = 1;

    public interface OnScrollListener {
        void onStartScroll();

        void onStopScroll();
    }

    private int mMode = MODE_FIXED;
    private int mWindowWidth;
    private int mWindowHeight;
    private int mCustomerHeight;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * mPenDown and the last point link one draw call to the next. A point with isRoute false
     * clears mPenDown, so the next on-paper point starts a new stroke.
     */
    private boolean mPenDown;
    private int mLastX;
    private int mLastY;
    /**
     * mDirty tracks ink added since setBitmap, while mNotEmpty also counts a stored page. Neither
     * is set by points drawn in a fully transparent colour.
     */
    private boolean mDirty;
    private boolean mNotEmpty;
    private OnScrollListener mOnScrollListener;
    private final Scroller mScroller;
    /**
     * True from the first scroll of a run until computeScroll sees the Scroller finish, so
     * onStartScroll and onStopScroll come in pairs.
     */
    private boolean mScrolling;

    public DrawingBoard(Context context) {
        this(context, null);
    }

    public DrawingBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingBoard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * Ink colour; Color.TRANSPARENT draws nothing.
     */
    public void setPenColor(int color) {
        mPaint.setColor(color);
    }

    public void setPenWidth(int width) {
        mPaint.setStrokeWidth(width);
    }

    /**
     * Size of the pen's page on screen; the strokes drawn so far are kept, scaled to the new size.
     */
    public void setSize(int windowWidth, int windowHeight) {
        // Non-positive sizes are ignored. Once a bitmap exists, repeating the current size is
        // ignored too, so the page is not rebuilt.
        if (windowWidth <= 0 || windowHeight <= 0
                || (windowWidth == mWindowWidth && windowHeight == mWindowHeight && mBitmap != null)) {
            return;
        }
        mWindowWidth = windowWidth;
        mWindowHeight = windowHeight;
        Bitmap old = mBitmap;
        createBoard();
        if (old != null) {
            // The old page is stretched over the whole new bitmap. For example, a 100x200 page
            // grows to 200x400 when the window doubles, so strokes keep their relative place.
            mCanvas.drawBitmap(old, null, new Rect(0, 0, windowWidth, windowHeight), mBitmapPaint);
        }
        requestLayout();
        invalidate();
    }

    /**
     * How far the board may scroll down to follow the pen; 0 lets it scroll to the window's end.
     */
    public void setCustomerHeight(int height) {
        mCustomerHeight = Math.max(0, height);
    }

    public int getWindowWidth() {
        return mWindowWidth > 0 ? mWindowWidth : getWidth();
    }

    public int getWindowHeight() {
        return mWindowHeight > 0 ? mWindowHeight : getHeight();
    }

    /**
     * One pen point; isRoute tells that the pen is on the paper, so the point is joined to the
     * last one. A point with the pen lifted ends the stroke.
     */
    public void draw(int x, int y, boolean isRoute) {
        if (mBitmap == null) {
            // Before any window size is set, the view's own size is used. If the view is not laid
            // out yet either, the point is dropped.
            setSize(getWindowWidth(), getWindowHeight());
            if (mBitmap == null) {
                return;
            }
        }
        if (isRoute) {
            // A point after another on-paper point becomes a segment from the last point; the
            // first point of a stroke is drawn as a single dot.
            if (mPenDown) {
                mCanvas.drawLine(mLastX, mLastY, x, y, mPaint);
            } else {
                mCanvas.drawPoint(x, y, mPaint);
            }
            if (Color.alpha(mPaint.getColor()) != 0) {
                mDirty = true;
                mNotEmpty = true;
            }
            mLastX = x;
            mLastY = y;
        }
        mPenDown = isRoute;
        if (mMode == MODE_FOLLOW_PEN) {
            followPen(y);
        }
        invalidate();
    }

    /**
     * A copy of the page drawn so far, or null before the board has a size.
     */
    public Bitmap getBitmap() {
        return mBitmap == null ? null : mBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Shows a stored page, scaled to the window, or a blank page for null. The board is clean
     * afterwards.
     */
    public void setBitmap(Bitmap bitmap) {
        if (mBitmap == null) {
            setSize(getWindowWidth(), getWindowHeight());
        }
        if (mBitmap != null) {
            // The page is wiped to white first, so a smaller or partly transparent stored page
            // shows no leftover strokes.
            mBitmap.eraseColor(Color.WHITE);
            if (bitmap != null && !bitmap.isRecycled()) {
                mCanvas.drawBitmap(bitmap, null, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mBitmapPaint);
            }
        }
        mNotEmpty = bitmap != null;
        mDirty = false;
        mPenDown = false;
        invalidate();
    }

    /**
     * Whether anything was drawn since the page was set.
     */
    public boolean isDirty() {
        return mDirty;
    }

    /**
     * Whether the page holds anything: a stored page or new strokes.
     */
    public boolean isNotEmpty() {
        return mNotEmpty;
    }

    private void createBoard() {
        mBitmap = Bitmap.createBitmap(mWindowWidth, mWindowHeight, Bitmap.Config.ARGB_8888);
        mBitmap.eraseColor(Color.WHITE);
        mCanvas = new Canvas(mBitmap);
    }

    private void followPen(int y) {
        int visible = getHeight();
        if (visible <= 0) {
            return;
        }
        // The scroll limit is the custom height if one is set. Otherwise it is the part of the
        // window below the visible area; for example, a 2000 px window in an 800 px view scrolls
        // at most 1200.
        int maxScroll = mCustomerHeight > 0 ? mCustomerHeight : Math.max(0, getWindowHeight() - visible);
        // While a scroll is running, its end point counts as the current position, so successive
        // points compare against where the board is heading.
        int current = mScroller.isFinished() ? getScrollY() : mScroller.getFinalY();
        int target = current;
        // Only a point outside the visible band from current to current+visible moves the board,
        // and the point is then centred. For example, with visible 800, current 0 and y 1000, the
        // target is 600.
        if (y > current + visible) {
            target = y - visible / 2;
        } else if (y < current) {
            target = y - visible / 2;
        }
        target = Math.max(0, Math.min(maxScroll, target));
        if (target != current) {
            if (!mScrolling) {
                mScrolling = true;
                if (mOnScrollListener != null) {
                    mOnScrollListener.onStartScroll();
                }
            }
            // Starts from the present offset rather than from current, so a scroll in flight is
            // replaced without a jump.
            mScroller.startScroll(0, getScrollY(), 0, target - getScrollY(), 300);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves the view to the Scroller's position and asks for the next frame. The
        // first call after the Scroller finishes reports the stop once.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (mScrolling) {
            mScrolling = false;
            if (mOnScrollListener != null) {
                mOnScrollListener.onStopScroll();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a layout that comes before any setSize picks the window size; later size changes
        // leave the window alone.
        if (mWindowWidth <= 0 && w > 0 && h > 0) {
            setSize(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            // scrollTo shifts this canvas, so drawing at the origin shows the slice starting at
            // getScrollY.
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
    }
}
