/*
 * Lets the user choose how to do a homework: with a dot-matrix pen or by photo. It serves both
 * paper homework correction and message homework. The host activity's class name, read through
 * Callback.attachWho, decides the header texts, the back target and which Callback method each
 * choice calls. onViewCreated finds the views and fills the title from the section info. onClick
 * then hands navigation back to the activity, and the pen path also depends on whether PenWrapper
 * reports a connected pen.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.stukid.penwrapper.PenWrapper;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.view.HeadView;

public class PaperHomeworkSelectToolsFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, View.OnClickListener {
    public static final String TAG = "PaperHomeworkSelectToolsFragment";

    private RelativeLayout mPenLayout;
    private RelativeLayout mPhotoLayout;

    private TextView mTitleView;
    private TextView mTitleInfoView;
    private TextView mSelectInfoView;

    /**
     * Implemented by the host activity, which does all the fragment switching; this fragment only
     * decides which method to call.
     */
    public interface Callback {
        void showPaperHomeworkPreviewFragment(PaperHomeworkSelectToolsFragment self);
        void showPaperHomeworkFragment(PaperHomeworkSelectToolsFragment self);
        void showPenConnectionFragment(PaperHomeworkSelectToolsFragment self);
        void showPaperHomeworkPhotoFragment(PaperHomeworkSelectToolsFragment self);
        void setUseType(int type);
        void showMessageHomeworkFragment(PaperHomeworkSelectToolsFragment self);
        String attachWho();
        PaperHomeworkPreviewFragment.SectionInfo getSectionInfo();
    }

    private Callback mCallback;

    public PaperHomeworkSelectToolsFragment() {

    }

    public static PaperHomeworkSelectToolsFragment newInstance() {
        return new PaperHomeworkSelectToolsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException(
                    "The container activity should implement the PaperHomeworkSelectToolsFragment#Callback.");
        }
        // Stored for the fragment's lifetime, and every later method dereferences it without a
        // null check.
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paper_homework_select_tools, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mTitleView = findView(R.id.title_name);
        mTitleInfoView = findView(R.id.info);
        mSelectInfoView = findView(R.id.select_info);
        mPenLayout = findView(R.id.pen_layout);
        mPhotoLayout = findView(R.id.photo_layout);
        mPenLayout.setOnClickListener(this);
        mPenLayout.setVisibility(View.GONE);    //隐藏手写功能
        // Only the photo layout stays visible, so the pen branch of onClick runs only if the pen
        // layout is made visible again.
        mPhotoLayout.setOnClickListener(this);

        String title = "";
        String info = "";
        // Message-homework hosts get the message label as title, no info line and the second tip;
        // any other host takes the title from the section info.
        if(mCallback.attachWho().endsWith("MessageHomeworkActivity")){
            title = getActivityContext().getString(R.string.message_label);
            mTitleInfoView.setVisibility(View.GONE);
            mSelectInfoView.setText(getActivityContext().getString(R.string.paper_homework_select_tools_tip2));
        }else{
            mTitleInfoView.setVisibility(View.VISIBLE);
            mSelectInfoView.setText(getActivityContext().getString(R.string.paper_homework_select_tools_tip));
            PaperHomeworkPreviewFragment.SectionInfo sectionInfo = mCallback.getSectionInfo();
            String itemTitle = sectionInfo.title;
            // The section title is split at the full-width parentheses. For example, "Unit 3（Part
            // A）" gives title "Unit 3" and info "Part A", and a title with no "（" is used whole.
            int index = itemTitle.indexOf("（");
            if(index == -1){
                title = itemTitle;
            }else{
                // If "（" has no closing "）" after it, the second substring throws. The catch keeps
                // the title already cut before the bracket and leaves info empty.
                try{
                    title = itemTitle.substring(0, index);
                    info = itemTitle.substring(index+1, itemTitle.lastIndexOf("）"));
                }catch (Exception e){
                }
            }
        }
        mTitleView.setText(title);
        mTitleInfoView.setText(info);
    }

    @Override
    public boolean onFragmentBackPressed() {
        // An exact match on the name is needed here. Paper homework returns to the preview
        // fragment, and any other host falls back to the activity's own back handling.
        if(mCallback.attachWho().equals("PaperHomeworkActivity")){
            mCallback.showPaperHomeworkPreviewFragment(this);
        }else{
            super.onActivityBackPressed();
        }
        return true;
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v == mPenLayout){
            // PenWrapper is obtained with the application context, so the connection state is
            // shared across screens, not tied to this activity.
            PenWrapper penWrapper = PenWrapper.getInstance(CloudApplication.getInstance().getApplicationContext());
            if(mCallback.attachWho().endsWith("MessageHomeworkActivity")){
                // A connected pen goes straight to the writing screen; otherwise the user is first
                // sent to pen connection.
                if(penWrapper.isConnected()){
                    mCallback.showMessageHomeworkFragment(this);
                }else{
                    mCallback.showPenConnectionFragment(this);
                }
            }else if(mCallback.attachWho().endsWith("PaperHomeworkActivity")) {
                if (penWrapper.isConnected()) {     //已经连接点阵笔之后，就显示点阵笔批改
                    mCallback.showPaperHomeworkFragment(this);
                } else {
                    mCallback.showPenConnectionFragment(this);
                }
            }
        }else if(v == mPhotoLayout){
            if(mCallback.attachWho().endsWith("MessageHomeworkActivity")){
                // Type 2 is set before the message homework fragment is shown, so that fragment
                // opens with the value already in place.
                mCallback.setUseType(2);
                mCallback.showMessageHomeworkFragment(this);
            }else {
                mCallback.showPaperHomeworkPhotoFragment(this);
            }
        }
    }
}
