/*
 * Hosts three evaluation tabs, learning ability, subject test and report, in a ViewPager driven by
 * a TabPageIndicator, and serves as the Callback for the three page fragments. The user comes from
 * the host activity's Callback in onAttach, and the pages share one EvaluationEntity through
 * getEvaluation and setEvaluation. The first tab comes from the activity intent's
 * evaluation_position extra, and each onFragmentResume moves to the tab saved in preferences under
 * the same key.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;

public class EvaluationFragment extends CloudFragment implements EvaluationLearnAbilityFragment.Callback,
        EvaluationKnowledgeFragment.Callback, EvaluationReportFragment.Callback, HeadView.HeadLeftViewClickListener {

	/* 是否从主页进入评测 */
	private boolean isFromMainPage;

	/**
	 * Tab indexes in pager order; getItem maps them to the three page fragments.
	 */
	public static final int EVALUATION_LLEARN = 0;

	public static final int EVALUATION_SUBJECT = EVALUATION_LLEARN + 1;

	public static final int EVALUATION_REPORT = EVALUATION_LLEARN + 2;

	public static final String EVALUATION_LLEARN_POSITION = "evaluation_position";

	public static final String TAG = "EvaluationActivity";

	/**
	 * Tab titles; their count sets the number of pages.
	 */
	public List<String> mTitles = Lists.newArrayList();

	public ViewPager pager;

	public TabPageIndicator indicator;

	public String userId;

	public HeadView mHeadView;

	private Callback mCallback;

	private User mUser;

	/**
	 * Tab selected when the view is built, read from the intent.
	 */
	public int mCurrentItem = 0;

	private EvaluationEntity mEvaluationEntity;

	public static EvaluationFragment newInstance() {
		return new EvaluationFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The container activity should implement the EvaluationActivity#Callback.");
		}
		mCallback = (Callback) activity;
		mUser = mCallback.getCurrentUser();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_evaluation, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mHeadView = findView(R.id.head_view);
		mHeadView.setLeftIcon(R.drawable.ic_back);
		mHeadView.setLeftViewClickListener(this);
		mHeadView.setLeftText(R.string.back);

		// Defaults to the first tab when the intent has no position.
		mCurrentItem = getActivity().getIntent().getIntExtra(EVALUATION_LLEARN_POSITION, 0);

		// Titles are added only when the list is empty, so a rebuilt view does not repeat them.
		if (mTitles.size() <= 0) {
			mTitles.add(getString(R.string.center_evaluation_learnability));
			mTitles.add(getString(R.string.center_evaluation_subjecttest));
			mTitles.add(getString(R.string.center_evaluation_report));
		}

		// Uses the child fragment manager because the pages live inside this fragment.
		FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getChildFragmentManager());
		pager = findView(R.id.pager);
		pager.setAdapter(adapter);
		indicator = findView(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setCurrentItem(mCurrentItem);
		// Page changes are not tracked; every callback is left empty.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	@Override
	public String getUserId() {
		// Built from mUser each call, so this needs onAttach to have set mUser.
		userId = String.valueOf(mUser.mId);
		return userId;
	}

	@Override
	public void showEvaluationKnowledgeFragment() {
		// Index 1 is the subject test tab, EVALUATION_SUBJECT.
		indicator.setCurrentItem(1);

	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 is learning ability, 1 is the knowledge test, and any other position gets
			// the report.
			return position == 0 ? EvaluationLearnAbilityFragment.newInstance() : position == 1 ? EvaluationKnowledgeFragment
			        .newInstance() : EvaluationReportFragment.newInstance();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the title list.
			return mTitles.get(position % mTitles.size());
		}

		@Override
		public int getCount() {
			return mTitles.size();
		}
	}

	public interface Callback {
		User getCurrentUser();
	}

	@Override
	public User getUser() {
		return mUser;
	}

	@Override
	public EvaluationEntity getEvaluation() {
		return mEvaluationEntity;
	}

	@Override
	public void setEvaluation(EvaluationEntity evaluationEntity) {
		mEvaluationEntity = evaluationEntity;
	}

	@Override
	public void onLeftViewClick(TextView view) {
		// Opened from the main page, back goes through the host's back handling; otherwise the
		// whole activity finishes.
		if (isFromMainPage) {
			onActivityBackPressed();
		} else {
			getActivity().finish();
		}
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// The saved position, default 0, overrides the intent's tab on every resume; indicator
		// must already exist, so this needs onViewCreated to have run.
		int swapPosition = getPreferences().getInt(EVALUATION_LLEARN_POSITION, 0);
		indicator.setCurrentItem(swapPosition);
		// The back icon, text and listener are set again when opened from the main page.
		if (isFromMainPage) {
			mHeadView.setLeftIcon(R.drawable.ic_back);
			mHeadView.setLeftViewClickListener(this);
			mHeadView.setLeftText(R.string.back);
		}
	}

	public void setIsFromMainPage(boolean isFromMainPage) {
		this.isFromMainPage = isFromMainPage;
	}

}
