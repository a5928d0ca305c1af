/*
 * Hosts PaperSearchResultFragment and acts as its callback, supplying the keyword, the user and a
 * title that shows the result count. initView builds either a keyword fragment or a category
 * fragment from the paper-filter extras. Tapping the title-right view opens PaperScreeningActivity
 * for a result. A RESULT_OK reply feeds the chosen filters into the same fragment instance and
 * restarts its category request.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.fragment.PaperSearchResultFragment;

public class PaperSearchResultActivity extends CloudActivity
		implements PaperSearchResultFragment.PaperSearchResultCallback, View.OnClickListener {

	public TextView tvTitleCenter;
	public ImageView imgTitleRight;

	private View mLayBackView;
	private View mImgTitleRightView;

	private PaperSearchResultFragment searchPaperResultFragment;

	private static final int REQ_SCREENING = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paper_search_result);

		mUser = getIntent().getParcelableExtra("extra-args-user");
		refreshUser();

		tvTitleCenter = findView(R.id.tvTitleCenter);
		imgTitleRight = findView(R.id.imgTitleRight);

		mLayBackView = findView(R.id.layBack);
		mImgTitleRightView = findView(R.id.imgTitleRight);

		mLayBackView.setOnClickListener(this);
		mImgTitleRightView.setOnClickListener(this);

		initView();

	}

	private void initView() {
		// Defaults to true when the extra is absent, and the icon is set only when it is true.
		// PaperSearchActivity and PaperSpecialActivity pass false. The click listener on this view
		// stays attached either way.
		boolean enableScreening = getIntent().getBooleanExtra("args-paper-enable-screening", true);
		if (enableScreening) {
			imgTitleRight.setImageResource(R.drawable.paper_screen);
		}
		boolean isCateSearch = getIntent().getBooleanExtra("args-paper-is_catesearch", false);
		if (isCateSearch) {
			String subject = getIntent().getStringExtra("args-paper-subject");
			String grade = getIntent().getStringExtra("args-paper-grade");
			String year = getIntent().getStringExtra("args-paper-year");
			String term = getIntent().getStringExtra("args-paper-term");
			String paperType = getIntent().getStringExtra("args-paper-papertype");
			String area = getIntent().getStringExtra("args-paper-area");
			// In this call term comes before year, and area comes before paperType;
			// setCateSearchParams below takes a different order.
			searchPaperResultFragment = PaperSearchResultFragment.newInstance(isCateSearch, subject, grade, term,
					year, area, paperType);
		}
		else {
			searchPaperResultFragment = PaperSearchResultFragment.newInstance();
		}
		// replace removes whatever fragment is already in the container before adding this one.
		getSupportFragmentTransaction()
				.replace(R.id.container, searchPaperResultFragment, PaperSearchResultFragment.TAG)
				.commit();
	}

	public void back() {
		onActivityBackPressed();
	}

	public void onPaperScreen() {
		Intent intent = new Intent(this, PaperScreeningActivity.class);
		intent.putExtra("extra-args-user", mUser);
		startActivityForResult(intent, REQ_SCREENING);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_SCREENING && resultCode == RESULT_OK) {
			if (data != null) {
				String subject = data.getStringExtra("args-paper-subject");
				String grade = data.getStringExtra("args-paper-grade");
				String year = data.getStringExtra("args-paper-year");
				String term = data.getStringExtra("args-paper-term");
				String paperType = data.getStringExtra("args-paper-papertype");
				String area = data.getStringExtra("args-paper-area");
				// The title stays blank until showPaperNumber is called again with the new count.
				tvTitleCenter.setText("");
				searchPaperResultFragment.setCateSearchParams(subject, grade, year, term, paperType, area);
				searchPaperResultFragment.startCateRequest(false);
			}
		}
		// Forwarded for every request code, so other results still reach the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getKeyword() {
		// Read from the launching intent on each call; it is null when that intent set no
		// "search_key".
		return getIntent().getStringExtra("search_key");
	}

	@Override
	public void showPaperNumber(int paperNumber) {
		String format = getString(R.string.paper_number);
		// paper_number is used as a format string, so it needs one integer specifier; a count of
		// 12 fills that slot with 12.
		tvTitleCenter.setText(String.format(format, paperNumber));

	}

	@Override
	public User getCurrentUser() {
		return mUser;
	}

	@Override
	public void onClick(View v) {

		if (v == mLayBackView) {
			back();
		}
		else if (v == mImgTitleRightView) {
			onPaperScreen();
		}
	}
}
