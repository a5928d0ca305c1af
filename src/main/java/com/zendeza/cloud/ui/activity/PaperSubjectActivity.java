/*
 * Shows papers for one subject, split by school stage, with a tab strip whose markers follow the
 * chosen stage. onCreate takes the subject code, titles the screen from it and hides the tabs that
 * the code does not offer. Code "20" keeps all three stages, "24" keeps only the middle stage, and
 * any other code drops the first. Each tab click sets focus, refreshes the markers and swaps in a
 * SegmentFragment for that stage.
 */
package com.zendeza.cloud.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.fragment.CompositionFragment;
import com.zendeza.cloud.ui.fragment.SegmentFragment;
import com.zendeza.cloud.util.PaperUtils;

public class PaperSubjectActivity extends CloudActivity implements View.OnClickListener {

	private View mLayBackView;
	public TextView tvTitleCenter;
	public ViewGroup layFocusPanel;
	public ViewGroup layVLine0, layVLine1;
	public TextView tvPrimary, tvSenior;
	public ViewGroup focus0, focus2;
	private View mTvPrimaryView, mTvJuniorView, mTvSeniorView;

	private String subject;
	/**
	 * Index of the selected stage, from 0 to 2; updateFocus compares it with child positions in
	 * layFocusPanel.
	 */
	private int focus = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paper_subject);

		mUser = getIntent().getParcelableExtra("extra-args-user");
		refreshUser();

		tvTitleCenter = findView(R.id.tvTitleCenter);
		layFocusPanel = findView(R.id.layFocusPanel);
		layVLine0 = findView(R.id.layVLine0);
		layVLine1 = findView(R.id.layVLine1);
		tvPrimary = findView(R.id.tvPrimary);
		tvSenior = findView(R.id.tvSenior);
		focus0 = findView(R.id.focus0);
		focus2 = findView(R.id.focus2);

		mLayBackView = findView(R.id.layBack);
		mLayBackView.setOnClickListener(this);

		mTvPrimaryView = findView(R.id.tvPrimary);
		mTvPrimaryView.setOnClickListener(this);

		mTvJuniorView = findView(R.id.tvJunior);
		mTvJuniorView.setOnClickListener(this);

		mTvSeniorView = findView(R.id.tvSenior);
		mTvSeniorView.setOnClickListener(this);

		subject = getIntent().getStringExtra("args-paper-subject");

		tvTitleCenter.setText(PaperUtils.parseSubjectCode(subject));

		// For "20" the first stage (index 0) is loaded, and every tab stays visible.
		if ("20".equals(subject)) {
			setFragment(0);
			updateFocus();
			focus = 0;
			updateFocus();
		}
		else if ("24".equals(subject)) {
			layVLine0.setVisibility(View.GONE);
			layVLine1.setVisibility(View.GONE);
			focus0.setVisibility(View.GONE);
			focus2.setVisibility(View.GONE);
			tvPrimary.setVisibility(View.GONE);
			tvSenior.setVisibility(View.GONE);
			setFragment(1);
			focus = 1;
			updateFocus();
		}
		else {
			layVLine0.setVisibility(View.GONE);
			tvPrimary.setVisibility(View.GONE);
			focus0.setVisibility(View.GONE);
			setFragment(1);
			focus = 1;
			updateFocus();
		}
	}

	private void setFragment(int type) {
		SegmentFragment fragment = SegmentFragment.newInstance(type, subject);
		// replace drops the previous stage's fragment, so the container holds one SegmentFragment
		// at a time.
		getSupportFragmentTransaction().replace(R.id.container, fragment, CompositionFragment.TAG).commit();
	}

	private void updateFocus() {
		// Positions count every child, hidden ones included, so focus must match a child's index
		// in the layout. GONE children are skipped, so a hidden tab is never shown again here. For
		// example, focus 1 makes child 1 VISIBLE and the other shown children INVISIBLE, and those
		// children keep their space.
		for (int i = 0; i < layFocusPanel.getChildCount(); i++) {
			View child = layFocusPanel.getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}

			if (i == focus) {
				child.setVisibility(View.VISIBLE);
			}
			else {
				child.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void back() {
		onActivityBackPressed();
	}

	/**
	 * Each click handler updates the markers before swapping the fragment, and the stage index
	 * passed to setFragment equals focus.
	 */
	public void onPrimaryClick() {
		focus = 0;
		updateFocus();
		setFragment(0);
	}

	public void onJuniorClick() {
		focus = 1;
		updateFocus();
		setFragment(1);
	}

	public void onSeniorClick() {
		focus = 2;
		updateFocus();
		setFragment(2);
	}

	@Override
	public void onClick(View v) {
		if (v == mLayBackView) {
			back();
		}
		else if (v == mTvPrimaryView) {
			onPrimaryClick();
		}
		else if (v == mTvJuniorView) {
			onJuniorClick();
		}
		else if (v == mTvSeniorView) {
			onSeniorClick();
		}

	}

}
