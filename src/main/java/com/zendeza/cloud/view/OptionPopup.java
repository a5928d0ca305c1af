/*
 * Shows a full-screen popup holding a vertical list of checkable text options, and reports the
 * index the user picks. A caller creates it with newInsatnce, fills it with setOptionsList, may
 * preset the choice with setSelectIndex, then calls show, which drops it below an anchor view and
 * animates the list in. Closing is never immediate: dismiss plays a fade-and-scale-out on the
 * list, and only when that ends is the window removed. mSelectIndex is the shared state that row
 * building and refresh both read to decide which row is checked.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zendeza.cloud.R;
import com.zendeza.common.util.Lists;

import java.util.List;

public class OptionPopup extends PopupWindow {

	private Context mContext;
	private List<String> mList;
	private RelativeLayout mRootView;
	private LinearLayout mContentView;
	private OnOptionSelectedListener mListener;

	/**
	 * Index of the checked option; -1 checks no row. It may be set before or after the rows exist,
	 * because initOptionViews and refresh both read it.
	 */
	private int mSelectIndex = -1;
	private List<CheckedTextView> mTextViews = Lists.newArrayList();

	private OptionPopup(Context context) {
		this.mContext = context;
		init();
	}

	public static OptionPopup newInsatnce(Context context) {
		return new OptionPopup(context);
	}

	private void init() {
		mRootView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.options_list_popup, null);
		this.setContentView(mRootView);

		// Covers the whole screen so the root view catches taps outside the option list, and its
		// click listener turns such a tap into the animated dismiss.
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.MATCH_PARENT);

		this.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.background_popu_window));
		this.setOutsideTouchable(true);
		this.setFocusable(true);

		mRootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mContentView = (LinearLayout) mRootView.findViewById(R.id.option_content);
		setAnimationStyle(R.style.Cloud_Thmeme_PopuWindow);
	}

	public OptionPopup setOptionsList(List<String> list) {
		this.mList = list;
		initOptionViews();
		return this;
	}

	private void initOptionViews() {
		if (mList != null && mList.size() > 0) {
			if (mTextViews == null) {
				mTextViews = Lists.newArrayList();
			} else {
				mTextViews.clear();
			}
			for (int i = 0; i < mList.size(); i++) {
				final CheckedTextView textView = (CheckedTextView) LayoutInflater.from(mContext).inflate(
						R.layout.item_option_list, mContentView, false);
				textView.setText(mList.get(i).toString().trim());
				// A single row gets rounded top and bottom corners. Otherwise the first row gets a
				// rounded top, the last a rounded bottom and the rest square corners. With three
				// options, rows 0, 1 and 2 get the top, none and bottom variants.
				if (mList.size() == 1) {
					textView.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_stroke_top_bottom_radius_white_blue));
				} else if (i == 0) {
					textView.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_stroke_top_radius_white_blue));
				} else if (i == mList.size() - 1) {
					textView.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_stroke_bottom_radius_white_blue));
				} else {
					textView.setBackgroundDrawable(mContext.getResources().getDrawable(
							R.drawable.bg_stroke_no_radius_white_blue));
				}

				textView.setTag(i);
				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// A click checks only this row, passes the index from its tag to the
							// listener, and then closes the popup.
							mSelectIndex = (Integer) textView.getTag();
							refresh();
						} catch (ClassCastException cce) {
							cce.printStackTrace();
						} catch (NullPointerException npe) {
							npe.printStackTrace();
						}

						if (mListener != null) {
							mListener.onOptionSelected((Integer) textView.getTag());
						}
						dismiss();
					}
				});
				if (mSelectIndex == i) {
					textView.setChecked(true);
				} else {
					textView.setChecked(false);
				}
				mTextViews.add(textView);
				mContentView.addView(textView);
			}
		}
	}

	/**
	 * Re-checks rows against mSelectIndex; an index outside 0..size-1, such as -1, leaves every
	 * row unchecked.
	 */
	private void refresh() {
		if (mTextViews != null) {
			for (int i = 0; i < mTextViews.size(); i++) {
				final CheckedTextView textView = mTextViews.get(i);
				if (mSelectIndex == i) {
					textView.setChecked(true);
				} else {
					textView.setChecked(false);
				}
			}
		}
	}

	/**
	 * The list is forced visible first because onHideLayout returns early for a hidden layout. The
	 * window itself is only removed from that animation's end callback, so skipping the hide
	 * animation would leave the popup open.
	 */
	@Override
	public void dismiss() {
		mContentView.setVisibility(View.VISIBLE);
		onHideLayout(mContentView);
	}

	public void onDismiss() {
		// Posting runs the real PopupWindow dismissal on a later turn of the message loop, outside
		// the animation-end callback that calls this method.
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				OptionPopup.super.dismiss();
			}
		});
	}

	public OptionPopup show(View view) {

		// Hiding the list first lets onShowLayout pass its visibility check and play the entry
		// animation.
		mContentView.setVisibility(View.GONE);
		super.showAsDropDown(view);

		onShowLayout(mContentView);
		return this;
	}

	private void onShowLayout(final View layout) {
		// Returns without restarting while an entry animation is still running, and also when the
		// list is already visible.
		Animation a0 = layout.getAnimation();
		if (a0 != null && a0.hasStarted() && !a0.hasEnded()) {
			return;
		}
		layout.setAnimation(null);
		if (layout.getVisibility() == View.VISIBLE) {
			return;
		}
		layout.setVisibility(View.VISIBLE);
		Animation a = AnimationUtils.loadAnimation(mContext, R.anim.scale_in_right_top);
		a.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.clearAnimation();
				layout.setVisibility(View.VISIBLE);
			}
		});
		Animation a2 = AnimationUtils.loadAnimation(mContext, R.anim.abc_fade_in);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(a2);
		set.addAnimation(a);
		layout.startAnimation(set);
	}

	public void onHideLayout(final View layout) {
		if (layout.getVisibility() != View.VISIBLE)
			return;
		Animation a = AnimationUtils.loadAnimation(mContext, R.anim.scale_out_right_top);
		a.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The list stays hidden until the window goes away; onDismiss then closes the
				// window.
				layout.clearAnimation();
				layout.setVisibility(View.GONE);

				onDismiss();
			}
		});

		Animation a2 = AnimationUtils.loadAnimation(mContext, R.anim.abc_fade_out);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(a2);
		set.addAnimation(a);
		layout.startAnimation(set);
	}

	public OptionPopup setOnOptionSelectedListener(OnOptionSelectedListener listener) {
		mListener = listener;
		return this;
	}

	public OptionPopup setSelectIndex(int index) {
		mSelectIndex = index;
		refresh();
		return this;
	}

	public interface OnOptionSelectedListener {
		public void onOptionSelected(int position);
	}
}
