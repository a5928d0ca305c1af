/*
 * Builds a dialog whose content is a vertical stack of clickable text rows, one per entry of a
 * string list, set up through the nested Builder. Builder.create passes itself into the
 * three-argument constructor, which calls init to inflate the rows. Each row keeps its index as a
 * view tag, and a tap forwards that index to the builder's OnItemClickListener before closing the
 * dialog. Each row gets rounded top, bottom, both or no corners according to its place in the
 * list.
 */
package com.zendeza.cloud.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;

import java.util.List;

public class CloudListDialog extends Dialog {

    private Builder mBuilder;

    private Context mContext;

    /**
     * Only stores the builder. Rows are built solely from the constructor, so setting a builder
     * later does not change the content.
     */
    public void setBuilder(Builder builder) {
        this.mBuilder = builder;
    }

    public CloudListDialog(Context context) {
        this(context, 0);
    }

    public CloudListDialog(Context context, int theme) {
        this(context, theme, null);
    }

    public CloudListDialog(Context context, int theme, Builder builder) {
        super(context, theme);
        mBuilder = builder;
        mContext = context;
        // Without a builder no content view is set.
        if (builder != null) {
            init();
        }
    }

    private void init() {
        LinearLayout ll_list = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_list, null);
        // A null or empty list leaves the container with no rows.
        if (mBuilder.mList != null && mBuilder.mList.size() > 0) {
            for (int i = 0; i < mBuilder.mList.size(); i++) {
                final TextView tv_item = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_dialog_list, ll_list, false);
                tv_item.setText(mBuilder.mList.get(i).toString().trim());
                // Corner shapes: a single item gets both rounded ends. With three items, index 0
                // gets the top shape, 1 gets none and 2 gets the bottom shape.
                if (mBuilder.mList.size() == 1) {
                    tv_item.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_stroke_top_bottom_radius_white_blue));
                } else {
                    if (i == 0) {
                        tv_item.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_stroke_top_radius_white_blue));
                    } else {
                        if (i == mBuilder.mList.size() - 1) {
                            tv_item.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_stroke_bottom_radius_white_blue));
                        } else {
                            tv_item.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_stroke_no_radius_white_blue));
                        }
                    }
                }
                // The tag carries the index so the click handler can report it, since the changing
                // loop counter cannot be captured by the anonymous listener.
                tv_item.setTag(i);
                tv_item.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mBuilder.mListener != null) {
                            mBuilder.mListener.onItemClick((Integer) tv_item.getTag());
                        }
                        // The dialog closes on every tap, whether or not a listener is set.
                        dismiss();
                    }
                });
                ll_list.addView(tv_item);
            }
        }
        setContentView(ll_list);
    }

    public static class Builder {
        private Context mContext;
        private List<String> mList;
        private String mStrTitle = "";
        private OnItemClickListener mListener;
        private boolean mCancelable = true;
        private boolean mCancelOutside = true;

        public Builder(Context context) {
            this.mContext = context;
        }

        public CloudListDialog.Builder setTitle(String title) {
            mStrTitle = title;
            return this;
        }

        /**
         * Accepts a raw List; each element's toString is trimmed to form the row label.
         */
        public CloudListDialog.Builder setList(List list) {
            mList = list;
            return this;
        }

        public CloudListDialog.Builder setOnItemClickListener(CloudListDialog.OnItemClickListener listener) {
            this.mListener = listener;
            return this;
        }

        public List<String> getList(){
            return mList;
        }

        public CloudListDialog.Builder setCancelable(boolean bool) {
            mCancelable = bool;
            return this;
        }

        public CloudListDialog.Builder setCancelOutside(boolean bool) {
            mCancelOutside = bool;
            return this;
        }

        public CloudListDialog create() {
            // Passing this builder makes the constructor build the rows immediately.
            CloudListDialog dialog = new CloudListDialog(mContext, R.style.Theme_Dialog, this);
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCancelOutside);
            return dialog;
        }

        public CloudListDialog show() {
            CloudListDialog cropProgressDialog = create();
            cropProgressDialog.show();
            return cropProgressDialog;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
