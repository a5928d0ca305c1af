/*
 * Stand-in for android-spinnerwheel's AbstractWheel (antistatic.spinnerwheel), a wheel picker
 * library that no registry serves. A small working wheel: it draws the adapter's items around
 * the current one, which sits between two lines in the middle; a drag turns it item by item and a
 * tap reports the item under the finger. Listeners hear of each change, each drag's start and end
 * and each tap.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

public abstract class AbstractWheel extends View {

    private ArrayWheelAdapter<?> mAdapter;
    private int mCurrentItem;
    private int mVisibleItems = 5;
    private boolean mCyclic;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final int mTouchSlop;
    private float mDownY;
    private float mLastY;
    /** Pixels the items are dragged away from their resting place; under half an item. */
    private float mScrollOffset;
    private boolean mScrolling;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    /**
     * This stub takes only an ArrayWheelAdapter, while the library's wheel accepts any
     * WheelViewAdapter.
     */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public void setCyclic(boolean isCyclic) {
        mCyclic = isCyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Makes the item current and tells the changing listeners; an index out of range wraps round
     * on a cyclic wheel and is ignored on another.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            index = (index % count + count) % count;
        }
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private int getItemHeight() {
        float textSize = mAdapter == null ? 18 * getResources().getDisplayMetrics().scaledDensity : mAdapter.getTextSize();
        return Math.round(textSize * 2);
    }

    /** The item shown at the given distance from the current one, or -1 for none. */
    private int itemAt(int offset) {
        int count = getItemsCount();
        int index = mCurrentItem + offset;
        if (mCyclic && count > 0) {
            return (index % count + count) % count;
        }
        return index >= 0 && index < count ? index : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(120 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(mVisibleItems * getItemHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, mLinePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mLinePaint);
        if (getItemsCount() == 0) {
            return;
        }
        mTextPaint.setTextSize(mAdapter.getTextSize());
        float baseline = -(mTextPaint.ascent() + mTextPaint.descent()) / 2;
        int half = mVisibleItems / 2 + 1;
        for (int offset = -half; offset <= half; offset++) {
            int index = itemAt(offset);
            if (index < 0) {
                continue;
            }
            mTextPaint.setColor(mAdapter.getTextColor());
            if (offset != 0) {
                mTextPaint.setAlpha(110);
            }
            float y = centerY + offset * itemHeight + mScrollOffset + baseline;
            canvas.drawText(mAdapter.getItemText(index).toString(), getWidth() / 2f, y, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        int itemHeight = getItemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                if (mScrolling) {
                    mScrollOffset += event.getY() - mLastY;
                    mLastY = event.getY();
                    // Dragging down brings the earlier items to the middle.
                    while (Math.abs(mScrollOffset) > itemHeight / 2f) {
                        int step = mScrollOffset > 0 ? -1 : 1;
                        if (itemAt(step) < 0) {
                            mScrollOffset = 0;
                            break;
                        }
                        mScrollOffset += step * itemHeight;
                        setCurrentItem(itemAt(step));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    mScrolling = false;
                    // On release this stub just drops the leftover drag offset, whereas the
                    // library's wheel flings and then settles the nearest item into the middle
                    // with an animation.
                    mScrollOffset = 0;
                    invalidate();
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int index = itemAt(Math.round((event.getY() - getHeight() / 2f) / itemHeight));
                    if (index >= 0) {
                        for (OnWheelClickedListener listener : mClickingListeners) {
                            listener.onItemClicked(this, index);
                        }
                    }
                }
                break;
        }
        return true;
    }
}
