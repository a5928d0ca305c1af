/*
 * Shows a list of Clazz items as a grid of fixed-size cells, three per row, whose height grows
 * with the number of rows. setDataList stores the list and the selected index, clears the old
 * children and calls init, which inflates one item view per named Clazz. Tapping an item moves the
 * single selected state to its TextView and reports the list position to the listener. onMeasure
 * centers the columns by recomputing the side margins, and onLayout places each child by its child
 * index using those margins.
 */
package com.zendeza.cloud.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;

import java.util.List;

public class WrapContentHeightGridView extends ViewGroup {
	private Context mContext;

	private List<Clazz> mList;

	private LayoutInflater mInflater;

	private View mParent;

	private int mLayoutMarginLeft;
	private int mLayoutMarginRight;
	private int mLayoutMarginTop;
	private int mLayoutMarginBottom;
	private int mChildMargin;
	private int mChilWidth;
	private int mChildHeight;

	private static final double LAYOUT_MARGIN_LEFT_DIP = 7.5;
	private static final double LAYOUT_MARGIN_RIGHT_DIP = 7.5;
	private static final double LAYOUT_MARGIN_TOP_DIP = 7.5;
	private static final double LAYOUT_MARGIN_BOTTOM_DIP = 17.5;
	private static final double CHILD_MARGIN_DIP = 7.5;
	private static final double CHILD_WIDTH_DIP = 100;
	private static final double CHILD_HEIGHT_DIP = 39;

	private static final int COLUM = 3;
	
	private int mClazzSelected = -1;
	
	/**
	 * The one TextView currently in the selected state, so the previous one can be cleared when
	 * another is picked.
	 */
	private TextView mTvSelected;
	
	public WrapContentHeightGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// Kept so the anonymous click listener can pass the grid itself as the parent.
		mParent = this;
		mInflater = LayoutInflater.from(mContext);
		init();
	}

	public WrapContentHeightGridView(Context context) {
		this(context, null);
	}

	public WrapContentHeightGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		// Converts each dip constant to pixels and truncates: at density 1.5, 7.5 dip gives 11 px;
		// at density 2, 39 dip gives 78 px.
		mLayoutMarginLeft = (int) (LAYOUT_MARGIN_LEFT_DIP
				* getResources().getDisplayMetrics().density);
		mLayoutMarginRight = (int) (LAYOUT_MARGIN_RIGHT_DIP
				* getResources().getDisplayMetrics().density);
		mLayoutMarginTop = (int) (LAYOUT_MARGIN_TOP_DIP
				* getResources().getDisplayMetrics().density);
		mLayoutMarginBottom = (int) (LAYOUT_MARGIN_BOTTOM_DIP
				* getResources().getDisplayMetrics().density);
		mChildMargin = (int) (CHILD_MARGIN_DIP
				* getResources().getDisplayMetrics().density);
		mChilWidth = (int) (CHILD_WIDTH_DIP
				* getResources().getDisplayMetrics().density);
		mChildHeight = (int) (CHILD_HEIGHT_DIP
				* getResources().getDisplayMetrics().density);

		// The list is null when called from the constructor, so only the sizes are set then.
		if (mList != null) {
			for (int position = 0; position < mList.size(); position++) {
				// A final copy is needed for the click listener to capture; it is the list
				// position, which can differ from the child index because items with an empty name
				// add no view.
				final int i = position;
				Clazz clazz = mList.get(position);
				View view = mInflater.inflate(
						R.layout.item_class_list_popu_window2, this, false);
				ImageView ivStopStatus = (ImageView) (view
						.findViewById(R.id.iv_stop_status));
				final TextView textView = (TextView) (view
						.findViewById(R.id.tv_verify_pass));

				if (clazz.mStatus == 1) {
					ivStopStatus.setVisibility(VISIBLE);
				} else {
					ivStopStatus.setVisibility(GONE);
				}

				if (!TextUtils.isEmpty(clazz.mName)) {
					textView.setText(clazz.mName);
					textView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mClazzSelected = i;
							if (mTvSelected != null) {
								mTvSelected.setSelected(false);
							}
							mTvSelected = textView;
							mTvSelected.setSelected(true);
							if (mListener != null) {
								mListener.onItemClick(mParent, textView, i);
							}
						}
					});

					// Re-applies a selection stored before the views were rebuilt.
					if (mClazzSelected == position) {
						if (mTvSelected != null) {
							mTvSelected.setSelected(false);
						}
						mTvSelected = textView;
						mTvSelected.setSelected(true);
					}
					addView(view);
				}
			}
		}
		requestLayout();
	}

	/**
	 * The selection must be stored before init so the matching item is marked while its view is
	 * built. The items of an earlier list are removed first, so a new list replaces them.
	 */
	public void setDataList(List<Clazz> list, int clazzSelected) {
		mClazzSelected = clazzSelected;
		mList = list;
		removeAllViews();
		init();
	}
	
	/**
	 * Holds -1 until a selection is set or an item is clicked.
	 */
	public int getClazzSelected() {
		return mClazzSelected;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = mLayoutMarginTop + mLayoutMarginBottom;

		int childCount = this.getChildCount();

		// center the three columns horizontally
		mLayoutMarginLeft = mLayoutMarginRight = ((width - (mChildMargin * 2 + mChilWidth) * 3) / 2);

		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(mChilWidth,
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
					mChildHeight, MeasureSpec.EXACTLY));
		}

		int tmpHeight = mChildHeight + (mChildMargin * 2);
		// Rows are the child count rounded up to a multiple of three, so 7 children make 3 rows.
		// At density 2 that gives 15+35+3*108=374. No children leaves only the top and bottom
		// margins.
		height += tmpHeight * (childCount % COLUM == 0 ? childCount / COLUM
				: childCount / COLUM + 1);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			// For child 4 at density 2 with a 195 margin: column 1, row 1, left=195+15+230=440,
			// top=15+15+108=138.
			int left = mLayoutMarginLeft + mChildMargin + (i % COLUM)
					* (mChildMargin * 2 + mChilWidth);
			int right = left + mChilWidth;

			int top = mLayoutMarginTop + mChildMargin
					+ ((mChildHeight + mChildMargin * 2) * (i / COLUM));
			int bottom = top + mChildHeight;

			child.layout(left, top, right, bottom);
		}

	}
	
	/**
	 * When no listener is set, clicks still update the selection.
	 */
	private OnItemClickListener mListener;
	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}
	
	public interface OnItemClickListener {
		public void onItemClick(View parent, View view, int position);
	}
}
