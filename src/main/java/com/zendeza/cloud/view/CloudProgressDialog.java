/*
 * Displays a dialog with no title bar, holding a progress image, a logo and a title line, and
 * animates the image with a resource animation. The constructor inflates the layout and loads the
 * animation. show attaches the animation to the progress image with a linear interpolator before
 * the window appears, and dismiss cancels and detaches it before closing. The nested Builder
 * collects the title and cancel flags and applies them to a new dialog.
 */
package com.zendeza.cloud.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.cloud.R;

public class CloudProgressDialog extends Dialog {

    private ImageView mProgressBar;
    private ImageView mLogo;
    private TextView mTitle;
    Animation mAnimation;
    LinearInterpolator lir;

    public CloudProgressDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    private void init(Context context) {
        View viewRoot;
        viewRoot = LayoutInflater.from(context).inflate(R.layout.view_progress, null);
        mProgressBar = (ImageView) viewRoot.findViewById(R.id.iv_progress_bar);
        mLogo = (ImageView) viewRoot.findViewById(R.id.iv_progress_logo);
        mTitle = (TextView) viewRoot.findViewById(R.id.tv_progress_title);

        // Android requires window features to be requested before setContentView, and throws
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(viewRoot);
        mAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_dialog_anim);
        // A linear interpolator keeps the animation at constant speed; it is applied in show.
        lir = new LinearInterpolator();
    }

    @Override
    public void dismiss() {
        try {
            // Cancels and clears the animation before super.dismiss. Any failure is logged and the
            // dialog still closes.
            mAnimation.cancel();
            mProgressBar.clearAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dismiss();
    }

    @Override
    public void show() {
        try {
            mAnimation.setInterpolator(lir);
            mProgressBar.setAnimation(mAnimation);
            mAnimation.start();
        } catch (Exception e) {
            e.printStackTrace();
            // If starting the animation fails, the dialog is not shown at all.
            return;
        }
        super.show();
    }

    public static class Builder {
        private Context mContext;
        private String mStrTitle = "";
        private boolean mCancelable = true;
        private boolean mCancelOutside = true;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder setTitle(String title) {
            mStrTitle = title;
            return this;
        }

        public Builder setCancelable(boolean bool) {
            mCancelable = bool;
            return this;
        }

        public Builder setCancelOutside(boolean bool) {
            mCancelOutside = bool;
            return this;
        }

        public CloudProgressDialog create() {
            CloudProgressDialog dialog = new CloudProgressDialog(mContext, R.style.Theme_Progress);
            // The nested class may set the private title view directly, because the constructor
            // has already inflated it.
            dialog.mTitle.setText(mStrTitle);
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCancelOutside);
            return dialog;
        }

        public CloudProgressDialog show() {
            CloudProgressDialog cropProgressDialog = create();
            cropProgressDialog.show();
            return cropProgressDialog;
        }
    }
}
