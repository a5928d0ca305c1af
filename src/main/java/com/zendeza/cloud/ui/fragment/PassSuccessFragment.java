/*
 * Shows the results screen after a pass, reading everything it displays from the host activity
 * through the Callback interface rather than from fragment arguments. onAttach binds the host as
 * the callback, and onViewCreated looks up the views and wires click handling. Each
 * onFragmentResume reloads section, chapter, score and seconds from the host, then redraws the
 * texts and medal. The back row, the continue button and the system back key return to the pass
 * card screen, while retry asks the host to hide this screen.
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

/**
 * 通关成功界面
 */
public class PassSuccessFragment extends CloudFragment implements View.OnClickListener {

    public static final String TAG = PassSuccessFragment.class.getSimpleName();

    public TextView tv_title;
    public ImageView iv_result;
    public TextView tv_socre;
    public TextView tv_time;

    private LinearLayout mLinearLayout;
    private Button mBtnRePass;
    private Button mBtnContiue;

    private Callback mCallback;

    /**
     * These cached values are overwritten from the callback on every resumeFragment call.
     */
    private String  mSecionId;
    private String mChapterId;
    private int mScore;
    private int mSeconds;

    /**
     * No arguments are stored here; all displayed data comes from the Callback at resume time.
     */
    public static PassSuccessFragment newInstance(){
        PassSuccessFragment fragment = new PassSuccessFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time means every later mCallback call can rely on the host
        // implementing Callback.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the " + TAG + "#Callback.");
        }
        mCallback = (PassSuccessFragment.Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pass_success, container, false);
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

    private void init(View v) {
        tv_title = (TextView) v.findViewById(R.id.tv_title);
        iv_result = (ImageView) v.findViewById(R.id.iv_result);
        tv_socre = (TextView) v.findViewById(R.id.tv_socre);
        tv_time = (TextView) v.findViewById(R.id.tv_time);
        mLinearLayout = findView(R.id.ll_back);
        mLinearLayout.setOnClickListener(this);
        mBtnRePass = findView(R.id.btn_repass);
        mBtnContiue= findView(R.id.btn_continue);
        mBtnRePass.setOnClickListener(this);
        mBtnContiue.setOnClickListener(this);
    }

    public void resumeFragment() {
        // The work is posted to the UI thread so resumeFragment may be called from other threads;
        // it needs init to have run first, because it writes to the looked-up views.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mSecionId  = mCallback.getSectionId();
                // The chapter is dereferenced directly, so the host must return a non-null
                // ChapterBean.
                OralArithmeticFragment.ChapterBean chapter=mCallback.getChapter();
                mChapterId=chapter.id;
                mScore = mCallback.getScore();
                mSeconds = mCallback.getSeconds();
                tv_title.setText(getResources().getString(R.string.pass_title));
                tv_socre.setText(getResources().getString(R.string.pass_score) + PassFragment.getScore(mScore) + "%");
                String time = PassFragment.getTimeString(mSeconds);
                tv_time.setText(getResources().getString(R.string.pass_time) + time);

                // The medal uses the raw score, not the value passed through
                // PassFragment.getScore: 100 or more gives gold, 85 gives silver, 65 gives bronze,
                // and below 60 no image is set, so the view keeps its current image.
                if (mScore >= 100) {
                    iv_result.setImageResource(R.mipmap.pass_success_gold);
                } else if (mScore >= 80) {
                    iv_result.setImageResource(R.mipmap.pass_success_silver);
                } else if (mScore >= 60) {
                    iv_result.setImageResource(R.mipmap.pass_success_bronze);
                }

            }
        });
    }

    public void back() {
        mCallback.showPassCardFragment();
    }

    public void repass(){
        mCallback.hidePassSuccess();
    }


    public void pass(){
        mCallback.showPassCardFragment();
    }


    @Override
    public boolean onFragmentBackPressed() {
        // Returning true marks the back press as handled here, routing it to the pass card screen.
        mCallback.showPassCardFragment();
        return true;
    }


    @Override
    public void onClick(View v) {
        // Views are matched by identity against the three stored views; clicks from any other view
        // do nothing.
        if (v == mLinearLayout) {
            back();
        }else if (v== mBtnRePass){
            repass();
        }else if (v == mBtnContiue){
            pass();
        }
    }

    public static interface Callback {
        public void showPassCardFragment();

        public String getSectionId();

        public OralArithmeticFragment.ChapterBean getChapter();

        public int getSeconds();

        public int getScore();

        public void hidePassSuccess();
    }

}
