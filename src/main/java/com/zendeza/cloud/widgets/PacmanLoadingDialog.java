/*
 * Loading dialog with its own theme and layout, whose window wraps its content at 0.7 alpha and
 * whose title text is changed through setTitle.
 */
package com.zendeza.cloud.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zendeza.cloud.R;

public class PacmanLoadingDialog extends Dialog {
    private TextView mTitleView;

    public PacmanLoadingDialog(Context context) {
        super(context, R.style.Theme_PacmanLoading);

        setContentView(R.layout.item_pacman_loading);

        init();
    }

    private void init() {
        // Must run after setContentView, since before that the title view lookup returns null.
        mTitleView = (TextView) findViewById(R.id.tv_title);
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.alpha = 0.7f;
        win.setAttributes(lp);
    }

    public void setTitle(String title) {
        // A String argument selects this overload, which writes into the layout's title view
        // rather than the window title.
        mTitleView.setText(title);
    }
}
