/*
 * Shows the paper-correction report header layout and sends its header back button through the
 * same path as the system back key. The hosting activity must implement Callback, which is checked
 * when the fragment attaches. Back presses are passed to onActivityBackPressed, and the fragment
 * always reports them as handled.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

public class PaperHomeworkReportFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, View.OnClickListener, ContentView.ContentListener {
    public static final String TAG = "PaperHomeworkReportFragment";

    public interface Callback {

    }

    private Callback mCallback;

    // Constructors
    public PaperHomeworkReportFragment() {}
    public static PaperHomeworkReportFragment newInstance() {
        return new PaperHomeworkReportFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that does not implement Callback fails here with an exception, so the cast
        // below cannot throw ClassCastException.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException(
                "The container activity should implement the PaperHomeworkReportFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_paper_correction_report_header, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Whatever onActivityBackPressed returns is ignored, and true is returned so that the
        // press counts as consumed by this fragment.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onErrorClick(View view) {

    }

    @Override
    public void onLeftViewClick(TextView view) {
        // The header's left button reuses the back-press path, so both exits behave the same way.
        onFragmentBackPressed();
    }

    @Override
    public void onClick(View v) {

    }
}
