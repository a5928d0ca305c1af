/*
 * Draws a two-tab header whose underline follows a pager's scroll. The constructors inflate the
 * tab layout, collect the left and right tab containers and their labels into parallel lists, and
 * wire each tab's click to the listener with index 0 or 1. Clicks only report to the listener;
 * selection moves when a pager calls onViewPagerChanged with a page index and scroll fraction.
 * onDraw then paints a bottom divider, slides the underline between tabs, and at offset 0 moves
 * the selected state and label colour to the current tab.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;

import java.util.ArrayList;
import java.util.List;

public class SlidingTabView extends LinearLayout {
    private OnTabItemClickListener mListener;
    /**
     * Index 0 is the left tab and index 1 the right; mTextList, the click callbacks and mPosition
     * all use the same index.
     */
    private ArrayList<RelativeLayout> mTabList;
    private ArrayList<TextView> mTextList;
    private ImageView mTeacherTips;
    private Paint mUnderlinePaint;
    private int mUnderlineHeight;
    private Paint mDividerPaint;
    private int mDividerHeight;
    /**
     * onDraw and setIndexSelect pass this to get(), so it must stay 0 or 1.
     */
    private int mPosition = 0;
    /**
     * Fraction of the way from mPosition towards the next tab; 0 means the pager is at rest.
     */
    private float mOffset = 0.f;

    public SlidingTabView(Context context) {
        this(context, null);
    }

    public SlidingTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A LinearLayout is skipped for drawing by default, so without this onDraw, which paints
        // the divider and underline, would not run.
        setWillNotDraw(false);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_class_manager_tab, this, true);

        mTeacherTips = (ImageView) findViewById(R.id.right_tips);
        mTabList = new ArrayList<RelativeLayout>();
        mTabList.add((RelativeLayout) findViewById(R.id.left_tab));
        mTabList.add((RelativeLayout) findViewById(R.id.right_tab));

        mTextList = new ArrayList<TextView>();
        mTextList.add((TextView) findViewById(R.id.left_text));
        mTextList.add((TextView) findViewById(R.id.right_text));

        // Converts 3 dp to pixels and truncates, so density 1.5 gives 4.5 and then 4 px.
        mUnderlineHeight = (int) (3 * getResources().getDisplayMetrics().density);
        mUnderlinePaint = new Paint();
        mUnderlinePaint.setColor(context.getResources().getColor(R.color.color_darkblue));

        mDividerHeight = 1;
        mDividerPaint = new Paint();
        mDividerPaint.setColor(context.getResources().getColor(R.color.background_divider));


        mTabList.get(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTabItemClick(0, v);
                }
            }
        });
        mTabList.get(1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTabItemClick(1, v);
                }
            }
        });
    }

    /**
     * Only records state; the underline and the selection change on the next onDraw.
     */
    public void onViewPagerChanged(int position, float offset) {
        mPosition = position;
        mOffset = offset;
        this.invalidate();
    }

    public void setTeacherTips(boolean hasNewTacher) {
        if (mTeacherTips != null) {
            if (hasNewTacher) {
                mTeacherTips.setVisibility(View.VISIBLE);
            } else {
                mTeacherTips.setVisibility(View.GONE);
            }
        }
    }

    public void setOnTabItemClickListener(OnTabItemClickListener listener) {
        mListener = listener;
    }

    public interface OnTabItemClickListener {
        public void onTabItemClick(int position, View v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewHeight = getHeight();
        canvas.drawRect(0, viewHeight - mDividerHeight, getWidth(), viewHeight, mDividerPaint);
        int left = mTabList.get(mPosition).getLeft();
        int right = mTabList.get(mPosition).getRight();
        // Selection and text colours are reset here in onDraw, so they change only once the offset
        // is exactly 0.
        if (mOffset == 0) {
            clearState();
            setIndexSelect(mPosition);
            canvas.drawRect(left, viewHeight - mUnderlineHeight, right, viewHeight, mUnderlinePaint);
        } else {
            // The underline edges are linearly interpolated towards the next tab. With tabs at
            // 0–360 and 360–720 and offset 0.25, left is 0.25*360 + 0.75*0 = 90 and right is
            // 0.25*720 + 0.75*360 = 450. A nonzero offset on the last tab, or a negative one,
            // draws no underline that frame.
            if (mOffset > 0 && (mPosition < (mTabList.size() - 1))) {
                left = (int) (mOffset * mTabList.get(mPosition + 1).getLeft() + (1 - mOffset) * left);
                right = (int) (mOffset * mTabList.get(mPosition + 1).getRight() + (1 - mOffset) * right);
                canvas.drawRect(left, viewHeight - mUnderlineHeight, right, viewHeight, mUnderlinePaint);
            }
        }
    }

    /**
     * Clears both tabs and greys every label, so the setIndexSelect call after it leaves one tab
     * highlighted.
     */
    private void clearState() {
        if (mTabList != null) {
            for (RelativeLayout tab : mTabList) {
                tab.setSelected(false);
            }
        }

        if (mTextList != null) {
            for (TextView text : mTextList) {
                text.setTextColor(getResources().getColor(R.color.text_tertiary));
            }
        }
    }

    private void setIndexSelect(int position) {
        if ((mTabList == null) || (mTextList == null)) {
            return;
        }
        if (mTabList.get(position) != null) {
            mTabList.get(position).setSelected(true);
        }
        if (mTextList.get(position) != null) {
            mTextList.get(position).setTextColor(getResources().getColor(R.color.color_darkblue));
        }
    }

    /**
     * Needs exactly one string per tab, in tab order; a null list or one of another size is
     * ignored with no change.
     */
    public void setTextList(List<String> textList) {
        if ((textList == null) || (mTextList == null)) {
            return;
        }

        if (textList.size() != mTextList.size()) {
            return;
        }

        for (int i = 0; i < mTextList.size(); i++) {
            final TextView textView = mTextList.get(i);
            textView.setText(textList.get(i));
        }
    }
}
