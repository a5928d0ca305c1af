/*
 * Shows the result of a failed pass attempt and offers a retry or a return. All displayed data
 * comes from the host activity through Callback, which onAttach requires. onFragmentResume calls
 * resumeFragment, which reads the fail type, score and timing and fills the views bound in init,
 * so init must have run first. The retry button, the back link and the back key all hand control
 * back to the activity, which decides what to show next.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.CloudFragment;

public class PassFailFragment extends CloudFragment implements View.OnClickListener {

    public static final String TAG = PassFailFragment.class.getSimpleName();

    public ImageView mImageView;
    public TextView mTitle;
    public TextView tv_socre, tv_time;
    private LinearLayout mLinearLayout;
    private Button mBtnPass;
    /**
     * Compared against PassDetailFragment's fail codes to choose which views and image to show.
     */
    private int mFailType;
    private int mSeconds;
    private float mScore;
    private String mSecionId;
    private String mChapterId;

    private Callback mCallback;

    public static PassFailFragment newInstance() {
        return new PassFailFragment();
    }

    /**
     * The host supplies the attempt's result and handles navigation; getScore returns an int that
     * is widened to float when stored in mScore.
     */
    public interface Callback {
        void hidePassFail();

        void showPassCardFragment();

        int getFailType();

        int getSeconds();

        int getScore();

        String getSectionId();

        OralArithmeticFragment.ChapterBean getChapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing here means every later use of mCallback can assume a non-null host.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the "
                    + TAG + "#Callback.");
        }

        this.mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pass_fail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        resumeFragment();
    }

    /**
     * onClick compares the clicked view by identity against the fields set here, so these must be
     * the same instances that receive the listener.
     */
    private void init(View view) {
        mLinearLayout = findView(R.id.ll_back);
        mLinearLayout.setOnClickListener(this);
        tv_socre = (TextView) view.findViewById(R.id.tv_socre);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        mImageView = (ImageView) view.findViewById(R.id.iv_result);
        mTitle = (TextView) view.findViewById(R.id.tv_title);
        mBtnPass = findView(R.id.btn_pass);
        mBtnPass.setOnClickListener(this);
    }

    public void resumeFragment() {
        // Values are read fresh on every resume, so a new attempt's result replaces whatever the
        // views showed before.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFailType = mCallback.getFailType();
                mSecionId = mCallback.getSectionId();
                OralArithmeticFragment.ChapterBean bean = mCallback.getChapter();
                mChapterId = bean.id;
                mScore = mCallback.getScore();
                mSeconds = mCallback.getSeconds();
                // the callback reports remaining seconds of the 180 second limit
                mSeconds = 180 - mSeconds;
                // A timeout hides score and time. Below-mark shows both. Any other fail type only
                // updates the title and leaves the image and visibility as last set.
                if (mFailType == PassDetailFragment.PASS_FAIL_CODE_TIMEOUT) {
                    mImageView.setImageResource(R.mipmap.pass_timeout);
                    tv_time.setVisibility(View.GONE);
                    tv_socre.setVisibility(View.GONE);
                } else if (mFailType == PassDetailFragment.PASS_FAIL_CODE_BELOW_MARK) {
                    tv_time.setVisibility(View.VISIBLE);
                    tv_socre.setVisibility(View.VISIBLE);
                    mImageView.setImageResource(R.mipmap.pass_fail);
                    // getScore drops the fraction, so a score of 85 becomes "85.0" and then "85"
                    // before the percent sign is appended.
                    tv_socre.setText(getResources().getString(R.string.pass_score)
                            + PassFragment.getScore(mScore) + "%");
                    // With 30 seconds remaining, mSeconds is 150 here and getTimeString yields
                    // 2分30秒.
                    String time = PassFragment.getTimeString(mSeconds);
                    tv_time.setText(getResources().getString(R.string.pass_time) + time);
                }
                mTitle.setText(getResources().getString(R.string.pass_title));
            }
        });

    }

    public void back() {
        mCallback.showPassCardFragment();
    }

    /**
     * The host hides this screen so the same section can be attempted again.
     */
    public void repass() {
        mCallback.hidePassFail();
    }

    @Override
    public boolean onFragmentBackPressed() {
        mCallback.showPassCardFragment();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnPass)
            repass();
        else if (v == mLinearLayout)
            back();
    }
}
