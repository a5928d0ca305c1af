/*
 * Shows the first-run guide as a three-page pager with a circle indicator, then hands over to
 * login through Callback, which the host activity must implement. It records in shared preferences
 * that the guide has been shown. It leaves either when the adapter reports a jump or when the user
 * drags beyond the last page.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;
import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.adapters.GuiderAdapter;
import com.zendeza.common.util.Lists;

import java.util.List;

public class GuiderFragment extends CloudFragment
        implements GuiderAdapter.OnJumpListener {
    public static final String TAG = "GuiderFragment";

    public interface Callback {
        void showLoginFragment(GuiderFragment fragment);
    }

    private ViewPager mViewPager;

    private Callback mCallback;
    private List<Integer> mResList;

    private int mLastState;

    public static GuiderFragment newInstance() {
        return new GuiderFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException(
                    "The container activity should implement the GuiderFragment#Callback.");
        }
        mCallback = (Callback)activity;
        // The page images are fixed here, in display order, before the view exists, and their
        // count decides which page is last.
        mResList = Lists.newArrayList();
        mResList.add(R.drawable.bg_guider_first);
        mResList.add(R.drawable.bg_guider_second);
        mResList.add(R.drawable.bg_guider_tertiary);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_indicator_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getActivityContext();
        // Writes the first_login flag each time the view is created, and apply saves it
        // asynchronously.
        context.getSharedPreferences(
                "com.zendeza.cloud", Context.MODE_PRIVATE).edit()
                .putBoolean("first_login", true)
                .apply();
        mViewPager = findView(R.id.pager);
        GuiderAdapter adapter = new GuiderAdapter(context, mResList);
        adapter.setListener(this);
        mViewPager.setAdapter(adapter);
        CirclePageIndicator indicator = findView(R.id.indicator);
        indicator.setViewPager(mViewPager);
        // The listener is set on the indicator, which is attached to the pager and relays its page
        // events.
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // A swipe that lands on the last page passes through SCROLL_STATE_SETTLING before
                // idle. So only a drag that goes straight from dragging to idle there, without
                // changing page, opens login.
                if (state == ViewPager.SCROLL_STATE_IDLE
                        && mViewPager.getCurrentItem() == mResList.size() - 1
                        && mLastState == ViewPager.SCROLL_STATE_DRAGGING) {  // dragged past the last page
                    mCallback.showLoginFragment(GuiderFragment.this);
                }
                mLastState = state;
            }
        });
    }

    @Override
    public void onJump() {
        mCallback.showLoginFragment(GuiderFragment.this);
    }

}
