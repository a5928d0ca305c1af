/*
 * Shows one section of a homework paper: the header carries the paper title, and the section title
 * is split into a name and the text inside full-width parentheses. The host activity must
 * implement Callback, which supplies the section, the paper title and the navigation. Confirm asks
 * the host to show the homework item screen. Back returns to the paper preview when the host
 * reports "PaperHomeworkActivity", and otherwise uses the activity's back handling.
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
import com.zendeza.cloud.view.HeadView;

/**
 * @description 题型列表详情
 */
public class PaperHomeworkItemPreviewFragment extends CloudFragment
        implements HeadView.HeadLeftViewClickListener, View.OnClickListener {

    public static final String TAG = "PaperHomeworkItemPreviewFragment";

    public static PaperHomeworkItemPreviewFragment newInstance() {
        return new PaperHomeworkItemPreviewFragment();
    }

    /**
     * Implemented by the host activity; onAttach rejects any activity that does not implement it.
     */
    public interface Callback {

        PaperHomeworkPreviewFragment.SectionInfo getSectionInfo();

        String getPaperTitle();

        String attachWho();

        void showPaperHomeworkPreviewFragment(PaperHomeworkItemPreviewFragment fragment);

        void showHomeworkItemFragment(PaperHomeworkItemPreviewFragment fragment);
    }

    private Callback mCallback;
    private TextView mConfirmView;
    private View mPlaceHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback))
            throw new IllegalArgumentException("The container "
                    + "activity should implement the "
                    + "PaperHomeworkItemPreviewFragment#Callback.");

        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paper_homework_item_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        headView.setTitle(mCallback.getPaperTitle());

        mConfirmView = findView(R.id.confirm);
        mConfirmView.setOnClickListener(this);

        TextView titleName = findView(R.id.title_name);
        TextView infoView = findView(R.id.info);
        mPlaceHolder = findView(R.id.place_holder);
        mPlaceHolder.setOnClickListener(this);

        PaperHomeworkPreviewFragment.SectionInfo sectionInfo = mCallback.getSectionInfo();
        String title = sectionInfo.title;

        String name = "";
        String info = "";
        // Only the first "（" is used to split the title. The info text then runs up to the last
        // "）". For "Reading（10 items）" the name is "Reading" and the info is "10 items".
        int index = title.indexOf("（");

        if(index == -1){
            name = title;
            info = "";
        }else{
            // name is assigned before info. If "）" is missing or comes before "（", the second
            // substring throws, so the name is kept and the info stays empty.
            try {
                name = title.substring(0,index);
                info = title.substring(index+1,title.lastIndexOf("）"));
            }catch (Exception e){
            }
        }
        titleName.setText(name);
        infoView.setText(info);
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Compares the host's identifying string. Any other host falls back to the activity's back
        // handling. Returning true marks the press as handled either way.
        if(mCallback.attachWho().equals("PaperHomeworkActivity")){
            mCallback.showPaperHomeworkPreviewFragment(this);
        }else {
            super.onActivityBackPressed();
        }
        return true;
    }

    @Override
    public void onLeftViewClick(TextView leftView) {
        // The header's back control takes the same path as the hardware back key.
        onFragmentBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == mConfirmView){
            mCallback.showHomeworkItemFragment(this);
        }
        if (view == mPlaceHolder){
        }
    }
}
