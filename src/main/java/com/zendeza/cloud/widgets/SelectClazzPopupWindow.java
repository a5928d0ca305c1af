/*
 * Full-screen popup, dropped below an anchor view, that shows a grid of classes for picking one.
 * Callers chain newInsatnce, setClassList, addListener and then show; show plays an in-animation
 * on the grid and reports onClassListPopuShow when it ends. Each dismiss call, whether from a grid
 * item or a tap on the backdrop, first plays an out-animation on the scroll view, then removes the
 * window on a later message and reports the selected position. The static isShowing flag is shared
 * by all instances.
 */
package com.zendeza.cloud.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;

import java.util.List;

/**
 * 班级筛选弹层
 */
public class SelectClazzPopupWindow extends PopupWindow implements WrapContentHeightGridView.OnItemClickListener {
    private static final float LAYOUT_ANIM_DELAY = 0.1f;

    private static boolean isShowing = false;

    private Context mContext;
    private LinearLayout mRootView;
    private WrapContentHeightGridView mWrapGridiew;
    private ScrollView mScrollView;
    private View mStartView;

    /**
     * Defaults to 0 and is replaced by setClassList; a grid tap overwrites it while a backdrop tap
     * leaves it, so the dismiss callback gets whichever was last set.
     */
    private int mSelectPosition = 0;

    private onClassListPopupItemClickListener mListener;


    public SelectClazzPopupWindow(Context mContext, View view) {
        this.mContext = mContext;
        this.mStartView = view;
        init();
    }

    public static SelectClazzPopupWindow newInsatnce(Context context, View view) {
        return new SelectClazzPopupWindow(context, view);
    }

    private void init() {
        mRootView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.view_pop_window_class_list, null);
        setContentView(mRootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(mContext.getResources().getDrawable(R.color.background_popu_window));
        setOutsideTouchable(true);
        setFocusable(true);
        // Taps that land on the root layout close the popup through the animated dismiss below.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mScrollView = (ScrollView) mRootView.findViewById(R.id.scroll_view);
        mWrapGridiew = (WrapContentHeightGridView) mRootView.findViewById(R.id.wrap_grid_view);
        mWrapGridiew.setOnItemClickListener(this);

        //layout 动画
        LayoutAnimationController mLayoutAnimationController = AnimationUtils.loadLayoutAnimation(mContext, R.anim.layout_controller_scale);
        mWrapGridiew.setLayoutAnimation(mLayoutAnimationController);
        setAnimationStyle(R.style.Cloud_Thmeme_PopuWindow);
    }


    public SelectClazzPopupWindow setClassList(List<Clazz> clazzList, int selectPosition) {
        // A null list changes nothing, keeping the grid's earlier data and the earlier selection.
        if (null == clazzList) {
            return this;
        }
        mSelectPosition = selectPosition;
        mWrapGridiew.setDataList(clazzList, selectPosition);
        return this;
    }

    public SelectClazzPopupWindow addListener(onClassListPopupItemClickListener listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    public void dismiss() {
        // A fresh animation is loaded on each call; the real PopupWindow dismiss waits for it to
        // end in onDismiss.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.popu_view_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onDismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mScrollView.startAnimation(animation);
    }

    private void onDismiss() {
        // Posting moves the window removal out of the animation-end callback to a later message on
        // the root view's thread.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                SelectClazzPopupWindow.super.dismiss();
                isShowing = false;
                if (mListener != null) {
                    mListener.onClassListPopuDismiss(mSelectPosition);
                }
            }
        });
    }

    public void show() {
        // The window is shown first, then the grid runs the in-animation; onShow only fires once
        // that animation ends.
        super.showAsDropDown(mStartView);
        Animation mAnim = AnimationUtils.loadAnimation(mContext, R.anim.popu_view_in);
        mAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onShow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mWrapGridiew.startAnimation(mAnim);
    }

    private void onShow() {
        // Set only after the in-animation ends, and cleared only after the real dismiss.
        isShowing = true;
        if (mListener != null) {
            mListener.onClassListPopuShow();
        }
    }

    //列表点击监听
    @Override
    public void onItemClick(View parent, View view, int position) {
        // Stored before dismiss so that the dismiss callback reports the tapped position.
        mSelectPosition = position;
        dismiss();
    }

    public interface onClassListPopupItemClickListener {
        void onClassListPopuDismiss(int position);

        void onClassListPopuShow();
    }

}
