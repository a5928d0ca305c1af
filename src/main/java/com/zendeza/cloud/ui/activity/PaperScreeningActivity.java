/*
 * A filter screen that returns its choice to the caller instead of opening results. Five pickers
 * cover year, grade, term, subject and paper type, and confirm sends their codes back with
 * RESULT_OK and then finishes. Reset clears every picker, and back leaves through
 * onActivityBackPressed without this class setting a result.
 */
package com.zendeza.cloud.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.view.TypeSelectView;

public class PaperScreeningActivity extends CloudActivity implements View.OnClickListener {

    public TextView tvTitleCenter;
    private View mLayBackView;
    private View mTvReset;
    private View mConfirmView;
    public TypeSelectView iconYear;
    public TypeSelectView iconGrade;
    public TypeSelectView iconTerm;
    public TypeSelectView iconSubject;
    public TypeSelectView iconPaperType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_screening);

        // The user is read from the intent, but confirm does not pass it on.
        mUser = getIntent().getParcelableExtra("extra-args-user");
        refreshUser();
        tvTitleCenter = findView(R.id.tvTitleCenter);
        iconYear = findView(R.id.iconYear);
        iconGrade = findView(R.id.iconGrade);
        iconPaperType = findView(R.id.iconPaperType);
        iconTerm = findView(R.id.iconTerm);
        iconSubject = findView(R.id.iconSubject);
        iconPaperType = findView(R.id.iconPaperType);

        mLayBackView = findView(R.id.layBack);
        mLayBackView.setOnClickListener(this);
        mTvReset = findView(R.id.tvReset);
        mTvReset.setOnClickListener(this);
        mConfirmView = findView(R.id.tvConfirm);
        mConfirmView.setOnClickListener(this);
        tvTitleCenter.setText(getString(R.string.screening));
    }

    public void back() {
        onActivityBackPressed();
    }

    /**
     * Clears all five pickers so each code returns to whatever its reset sets.
     */
    public void reset() {
        iconTerm.reset();
        iconYear.reset();
        iconGrade.reset();
        iconPaperType.reset();
        iconSubject.reset();
    }

    /**
     * Grade and subject come from the pickers here, not from the intent, and no area code is sent
     * because this screen has no area picker. The caller reads these extras in its result handling
     * once finish returns control to it.
     */
    public void confirm() {
        final Intent intent = new Intent();
        intent.putExtra("args-paper-enable-screening", false);
        intent.putExtra("args-paper-grade", iconGrade.code);
        intent.putExtra("args-paper-subject", iconSubject.code);
        intent.putExtra("args-paper-term", iconTerm.code);
        intent.putExtra("args-paper-year", iconYear.code);
        intent.putExtra("args-paper-papertype", iconPaperType.code);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Matches the clicked view by identity against the back, confirm and reset views; any other
     * click does nothing.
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
