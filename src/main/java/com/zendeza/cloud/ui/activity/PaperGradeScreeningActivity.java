/*
 * Narrows papers within a grade and subject given by the caller, using four TypeSelectView pickers
 * for area, year, term and paper type. Confirm opens PaperSearchResultActivity and passes the
 * grade and subject through unchanged, adds each picker's current code, and marks the search as a
 * category search with screening disabled. Reset clears the pickers, and back leaves through
 * onActivityBackPressed.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.view.TypeSelectView;

/**
 * 年级下试卷筛选
 */
public class PaperGradeScreeningActivity extends CloudActivity implements View.OnClickListener {

    public static final String KEY_TYPE_DATA = "KEY_TYPE_DATA";

    public TextView tvTitleCenter;
    public TypeSelectView iconArea;
    public TypeSelectView iconYear;
    public TypeSelectView iconTerm;
    public TypeSelectView iconPaperType;
    private View mLayBackView;
    private View mTvReset;
    private View mConfirmView;

    /**
     * Copied from the starting intent and forwarded unchanged on confirm; each is null if the
     * caller did not supply it.
     */
    private String grade;
    private String subject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_grade_screening);

        mUser = getIntent().getParcelableExtra("extra-args-user");
        refreshUser();
        tvTitleCenter = findView(R.id.tvTitleCenter);
        iconYear = findView(R.id.iconYear);
        iconArea = findView(R.id.iconArea);
        iconPaperType = findView(R.id.iconPaperType);
        iconTerm = findView(R.id.iconTerm);

        mLayBackView = findView(R.id.layBack);
        mLayBackView.setOnClickListener(this);
        mTvReset = findView(R.id.tvReset);
        mTvReset.setOnClickListener(this);
        mConfirmView = findView(R.id.tvConfirm);
        mConfirmView.setOnClickListener(this);

        grade = getIntent().getStringExtra("args-paper-grade");
        subject = getIntent().getStringExtra("args-paper-subject");
        initView();
    }

    private void initView() {
        tvTitleCenter.setText(getString(R.string.screening));
    }

    public void back() {
        onActivityBackPressed();
    }

    /**
     * Only the pickers are cleared; grade and subject keep the values the caller supplied.
     */
    public void reset() {
        iconYear.reset();
        iconArea.reset();
        iconPaperType.reset();
        iconTerm.reset();
    }

    /**
     * Starts a new activity instead of returning a result and does not finish, so this screen
     * stays beneath the results. The user is forwarded so the results screen has it as well.
     */
    public void confirm() {
        final Intent intent = new Intent(PaperGradeScreeningActivity.this, PaperSearchResultActivity.class);
        intent.putExtra("args-paper-is_catesearch", true);
        intent.putExtra("args-paper-enable-screening", false);
        intent.putExtra("args-paper-grade", grade);
        intent.putExtra("args-paper-subject", subject);
        intent.putExtra("args-paper-term", iconTerm.code);
        intent.putExtra("args-paper-year", iconYear.code);
        intent.putExtra("args-paper-area", iconArea.code);
        intent.putExtra("args-paper-papertype", iconPaperType.code);
        intent.putExtra("extra-args-user", mUser);
        startActivity(intent);
    }

    /**
     * Matches the clicked view by identity against the three views registered in onCreate; any
     * other view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == mLayBackView) {
            back();
        } else if (v == mConfirmView) {
            confirm();
        } else if (v == mTvReset) {
            reset();
        }
    }
}
