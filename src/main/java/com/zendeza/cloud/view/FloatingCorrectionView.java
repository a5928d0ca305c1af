/*
 * Shows a score as a row of images centred in a horizontal layout. CORRECT_SCORE and WRONG_SCORE
 * each show a single icon, while any other score gets a surround background, a plus image and one
 * image per decimal digit. setScore stores the value and adds the images, and getScore returns the
 * stored value.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendeza.cloud.R;
import com.zendeza.cloud.util.Utils;
import com.zendeza.common.util.Lists;

import java.util.List;

public class FloatingCorrectionView extends LinearLayout {
	/**
	 * Sentinel scores: -1 and 0 are drawn as the correct and wrong icons instead of digits.
	 */
	public static final int CORRECT_SCORE = -1;
	public static final int WRONG_SCORE = 0;

	private int mCurrentX;
	private int mCurrentY;
	private int mScore;

	private Context mContext;

	public FloatingCorrectionView(Context context) {
		super(context);
		this.mContext = context;
		setGravity(Gravity.CENTER);
	}

	public void setLocation(int x, int y) {
		if (mCurrentX == x || mCurrentY == y) {
			scrollToLocation(x, y);
		}
	}

	public void setScore(int score) {
		this.mScore = score;
		refreshLayout();
	}

	public int getScore() {
		return mScore;
	}

	private void refreshLayout() {
		if (mScore == CORRECT_SCORE || mScore == WRONG_SCORE) {
			ImageView imageView = new ImageView(mContext);
			imageView.setImageResource(mScore == CORRECT_SCORE ?
					R.drawable.ic_correction_correct : R.drawable.ic_correction_wrong);
			addView(imageView);
		} else {
			// Score 25 yields digit images for 2 then 5. A minus sign fails to parse and the empty
			// catch skips it, so -7 shows only 7.
			String digits = String.valueOf(mScore);
			List<Integer> resList = Lists.newArrayList();
			for (int i = 0; i < digits.length(); i++) {
				try {
					int num = Integer.parseInt(String.valueOf(digits.charAt(i)));
					resList.add(Utils.getResourceByNum(num));
				} catch (NumberFormatException e) {
				}
			}

			setBackgroundResource(R.drawable.ic_correction_surround);

			ImageView plusView = new ImageView(mContext);
			plusView.setImageResource(R.drawable.ic_correction_plus);
			addView(plusView);

			for (int i = 0; i < resList.size(); i++) {
				ImageView imageView = new ImageView(mContext);
				imageView.setImageResource(resList.get(i));
				addView(imageView);
			}
		}
	}

	private void scrollToLocation(int x, int y) {

	}
}
