/*
 * Title bar with left, title and right text views, inflated from view_head into itself. Setters
 * store each text and icon in a field and apply it only once the child views exist. init runs the
 * setters from XML attributes before the views are found, and onFinishInflate then looks the views
 * up and reapplies every stored value. Setters return this for chaining. One onClick routes clicks
 * on the three views to separate optional listeners, and size changes can be reported to another
 * listener.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;

public class HeadView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Gap between the title text and its right drawable, in dp; init converts it to pixels.
	 */
	private static final double TITLE_DRAWABLE_PADDING_DIP = 7d;
	private TextView mTitleView;
	private TextView mLeftView;
	private TextView mRightView;

	private String mTitleText;
	private String mLeftText;
	private String mRightText;
	private HeadLeftViewClickListener mLeftVieClickListener;
	private HeadRightViewClickListener mRightViewClickListener;
	private HeadTitleViewClickListener mTitleViewClickListener;
	
	private int mLeftIcon;
	private int mRightIcon;
	/**
	 * Whether the right icon sits at the start (true) or the end (false) of the right view; it
	 * stays false until setRightIcon changes it.
	 */
	private boolean mIsLeft;
	private int mTitleDrawablePadding;
	private onSizeChangedListener mListener;
	
	public HeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public HeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater.from(context).inflate(R.layout.view_head, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.HeadView, defStyle, 0);
		// Attributes are read by index into the HeadView styleable: 1 left icon, 2 left text, 5
		// right icon, 6 right text, 3 title. A resource id of 0 means unset and is skipped.
		int leftIcon = a.getResourceId(1, 0);
		if (leftIcon > 0) {
			setLeftIcon(leftIcon);
		}
		int leftText = a.getResourceId(2, 0);
		if (leftText > 0) {
			setLeftText(leftText);
		}

		int rightIcon = a.getResourceId(5, 0);
		if (rightIcon > 0) {
			// mIsLeft is still false here, so a right icon set in XML goes at the end of the right
			// view.
			setRightIcon(rightIcon, mIsLeft);
		}
		int rightText = a.getResourceId(6, 0);
		if (rightText > 0) {
			setRightText(rightText);
		}

		int titleText = a.getResourceId(3, 0);
		if (titleText > 0) {
			setTitle(titleText);
		}

		// Converts dp to px: at density 2.0, 7 dp becomes 14 px, and the cast drops any fraction.
		mTitleDrawablePadding = (int) (getResources().getDisplayMetrics().density * TITLE_DRAWABLE_PADDING_DIP);
		a.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTitleView = (TextView) findViewById(R.id.ab_title_view);
		mLeftView = (TextView) findViewById(R.id.ab_left_view);
		mRightView = (TextView) findViewById(R.id.ab_right_view);

		// Replays values stored by init, or by setters called before inflation finished.
		setTitle(mTitleText);
		setLeftText(mLeftText);
		setLeftIcon(mLeftIcon);
		setRightText(mRightText);
		setRightIcon(mRightIcon, mIsLeft);
		
		mTitleView.setOnClickListener(this);
		mLeftView.setOnClickListener(this);
		mRightView.setOnClickListener(this);
	}

	public HeadView setTitle(int resId) {
		// A non-positive id clears the title to an empty string.
		return setTitle(resId > 0 ? getResources().getString(resId) : "");
	}

	public HeadView setTitle(String text) {
		mTitleText = text;
		if (mTitleView != null) {
			// The full text stays in mTitleText, but the view shows at most 6 characters plus an
			// ellipsis, so "Homework list" becomes "Homewo...".
			if (text != null && text.length() > 6) {
				text = text.substring(0, 6) + "...";
			}
			mTitleView.setText(text);
		}
		return this;
	}

	public HeadView setLeftText(int resId) {
		return setLeftText(resId > 0 ? getResources().getString(resId) : "");
	}

	public HeadView setLeftText(String text) {
		mLeftText = text;
		if (mLeftView != null) {
			mLeftView.setText(text);
		}
		return this;
	}

	public HeadView setRightText(int resId) {
		return setRightText(resId > 0 ? getResources().getString(resId) : "");
	}

	public HeadView setRightText(String text) {
		mRightText = text;
		if (mRightView != null) {
			// Right text is cut after 4 characters, so "Settings" shows as "Sett...".
			if (text != null && text.length() > 4) {
				text = text.substring(0, 4) + "...";
			}
			mRightView.setText(text);
		}
		return this;
	}

	public HeadView setRightBtnVisiable(int visiable) {
		if (mRightView != null) {
			mRightView.setVisibility(visiable);
		}
		return this;
	}

	public HeadView setLeftIcon(int resId) {
		mLeftIcon = resId;
		if (mLeftView != null) {
			mLeftView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		}
		return this;
	}

	public HeadView setRightIcon(int resId, boolean isLeft) {
		mRightIcon = resId;
		mIsLeft = isLeft;
		if (mRightView != null) {
			if (mIsLeft == true) {
				mRightView
						.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			} else {
				mRightView
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
			}
		}
		return this;
	}

	public HeadView setLeftViewClickListener(
			HeadLeftViewClickListener leftVieClickListener) {
		mLeftVieClickListener = leftVieClickListener;
		return this;
	}

	public HeadView setRightViewClickListener(
			HeadRightViewClickListener rightViewClickListener) {
		mRightViewClickListener = rightViewClickListener;
		return this;
	}

	public HeadView setTitleViewClickListener(
			HeadTitleViewClickListener titleViewClickListener) {
		mTitleViewClickListener = titleViewClickListener;
		return this;
	}

	/**
	 * Registers one object for all three click callbacks.
	 */
	public HeadView setListener(HeadViewListener listener) {
		this.setLeftViewClickListener(listener);
		this.setRightViewClickListener(listener);
		this.setTitleViewClickListener(listener);
		return this;
	}

	public String getLeftText()
	{
		return mLeftText;
	}
	
	public String getRightText()
	{
		return mRightText;
	}
	
	public String getTitleText()
	{
		return mTitleText;
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by view identity; a click on a view with no listener set does nothing.
		if (v == mLeftView) {
			if (mLeftVieClickListener != null) {
				mLeftVieClickListener.onLeftViewClick(mLeftView);
			}
		} else if (v == mRightView) {
			if (mRightViewClickListener != null) {
				mRightViewClickListener.onRightViewClick(mRightView);
			}
		} else if (v == mTitleView) {
			if (mTitleViewClickListener != null) {
				mTitleViewClickListener.onTitleViewClick(mTitleView);
			}
		}

	}

	public interface HeadLeftViewClickListener {
		void onLeftViewClick(TextView leftView);
	}

	public interface HeadRightViewClickListener {
		void onRightViewClick(TextView rightView);
	}

	public interface HeadTitleViewClickListener {
		void onTitleViewClick(TextView titleView);
	}

	public interface HeadViewListener extends HeadLeftViewClickListener,
			HeadRightViewClickListener, HeadTitleViewClickListener {

	}

	/**
	 * Empty versions of all three callbacks, so a subclass can override only the ones it needs.
	 */
	public static class SimpleHeadViewListener implements HeadViewListener {

		@Override
		public void onTitleViewClick(TextView titleView) {
		}

		@Override
		public void onRightViewClick(TextView leftView) {

		}

		@Override
		public void onLeftViewClick(TextView rightView) {
		}

	}
	
	public TextView getmTitleView() {
		return mTitleView;
	}
	
	
	/**
	 * Cuts the title after 5 characters and puts resId to the right of it, spaced by the padding
	 * computed in init.
	 */
	public HeadView setTitle(String text,int resId) {
		mTitleText = text;
		if (mTitleView != null) {
			if (text != null && text.length() > 5) {
				text = text.substring(0, 5) + "...";
			}
			mTitleView.setText(text);
			mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
			mTitleView.setCompoundDrawablePadding(mTitleDrawablePadding);
		}
		return this;
	}
	
	/**
	 * Toggles the left view between VISIBLE and GONE. onFinishInflate must have run first, because
	 * mLeftView is used directly.
	 */
	public HeadView displayLeftView()
	{
		if(mLeftView.getVisibility()==View.VISIBLE)
		{
			mLeftView.setVisibility(View.GONE);
		}else
		{
			mLeftView.setVisibility(View.VISIBLE);
		}
		return this;
	}
	
	/**
	 * Keeps the text before startIndex and the text from endIndex on, joined by an ellipsis, so
	 * "abcdefgh" with 2 and 5 shows "ab...fgh". The cut happens only when the text is longer than
	 * startIndex and endIndex exceeds startIndex.
	 */
	public HeadView setTitle(String text,int startIndex,int endIndex) {
		mTitleText = text;
		if (mTitleView != null) {
			if (text != null && text.length() > startIndex && endIndex >startIndex) {
				text = text.substring(0, startIndex) + "..."+text.substring(endIndex);
			}
			mTitleView.setText(text);
		}
		return this;
	}
	
	public TextView getRightTextView()
	{
		return mRightView;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Forwards every size change after the superclass has handled it.
		if(mListener != null)
			mListener.onSizeChanged(this, w, h, oldw, oldh);
	}
	
	public void setOnSizeChangedListener(onSizeChangedListener l) {
		this.mListener = l;
	}
	
	public interface onSizeChangedListener {
		void onSizeChanged(View view, int w, int h, int oldw, int oldh);
	}
}
