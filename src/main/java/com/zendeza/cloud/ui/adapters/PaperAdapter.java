/*
 * Lists exam papers, each with a 1-based index, a title, and a tag line built from year, term,
 * area and grade. In the tag line, every field after the year is preceded by a small vertical-bar
 * image. setItems either replaces or appends items and then refreshes the list. getView builds the
 * tag through getSpanString, which calls buildSpannableString once per field and skips empty
 * fields. The bar bitmap is drawn lazily, cached in mDividerBitmap, and redrawn only if it is
 * missing or has been recycled.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Paper;
import com.zendeza.cloud.util.PaperUtils;
import com.zendeza.cloud.widgets.VerticalImageSpan;
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.List;

public class PaperAdapter extends BaseAdapter {

    private List<Paper> mItems = new ArrayList<>();
    private Bitmap mDividerBitmap;

    /**
     * With append false the list is cleared first. A null or empty items list adds nothing, so
     * setItems(null, false) empties the list.
     */
    public void setItems(List<Paper> items, boolean append) {
        if (!append) {
            mItems.clear();
        }
        if (!Lists.isEmpty(items)) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Paper getItem(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.paper_list_item, parent, false);
            holder.tvIndex = (TextView) convertView.findViewById(R.id.tvIndex);
            holder.tvTag = (TextView) convertView.findViewById(R.id.tvTag);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvIndex.setVisibility(View.VISIBLE);

        // Positions are 0-based, but the shown index is 1-based, so position 0 shows "1".
        Paper paper = mItems.get(position);
        holder.tvIndex.setText(String.valueOf(position + 1));
        // getDivider returns the cached bitmap and draws it only on first use or after recycling.
        holder.tvTag.setText(getSpanString(context, getDivider(parent.getContext()), paper));
        holder.tvTitle.setText(paper.title);
        return convertView;
    }

    private SpannableStringBuilder getSpanString(Context context, Bitmap dividerBitmap, Paper paper) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Without a bitmap, which happens only for a null context, the tag line stays empty.
        if (dividerBitmap != null) {
            // The bounds are set to the bitmap's intrinsic size so the span draws the bar at that
            // size.
            Drawable drawable = new BitmapDrawable(dividerBitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The year gets no divider, so the tag line does not start with a bar.
            spannableStringBuilder.append(buildSpannableString(paper.year, null));
            spannableStringBuilder.append(buildSpannableString(PaperUtils.parseTerm(context, paper.term), drawable));
            spannableStringBuilder.append(buildSpannableString(paper.area, drawable));
            spannableStringBuilder.append(buildSpannableString(PaperUtils.parseGrade(context, paper.grade), drawable));
        }
        return spannableStringBuilder;
    }

    /**
     * Empty text returns "", so a missing field adds neither text nor a stray bar. With a divider,
     * "abc" becomes " abc", and the span replaces the leading space (index 0 to 1) with the bar
     * image.
     */
    private SpannableString buildSpannableString(String text, Drawable divider) {
        SpannableString spanText;
        if (!TextUtils.isEmpty(text)) {
            String prefixSpace = "";
            if (divider != null) {
                prefixSpace = " ";
            }
            spanText = new SpannableString(prefixSpace + text);
            if (divider != null) {
                spanText.setSpan(new VerticalImageSpan(divider), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            spanText = new SpannableString("");
        }
        return spanText;
    }

    private Bitmap getDivider(Context context) {
        // Redraws the bitmap when it has never been drawn or has been recycled.
        if (context != null && (mDividerBitmap == null || mDividerBitmap.isRecycled())) {
            // The bitmap is a 20dp square, which is 40x40 px at density 2.0.
            mDividerBitmap = Bitmap.createBitmap(
                    Dp2Px(context, 20),
                    Dp2Px(context, 20),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mDividerBitmap);
            // Fills the whole square with white before the bar is drawn.
            mDividerBitmap.eraseColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(PaperFavoriteAdapter.DEFAULT_DIVIDER_COLOR);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(Dp2Px(context, 2));
            // Draws a 2dp-thick line at the horizontal center, running the full height, in the
            // color taken from PaperFavoriteAdapter.
            canvas.drawLine(mDividerBitmap.getWidth() / 2, 0, mDividerBitmap.getWidth() / 2, mDividerBitmap.getHeight(), paint);
        }
        return mDividerBitmap;
    }

    public int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 2dp at density
        // 1.5 gives 3.5 and becomes 3, while 20dp at 1.75 gives 35.5 and becomes 35.
        return (int) (dp * scale + 0.5);
    }

    private final class ViewHolder {

        public TextView tvIndex;
        public TextView tvTag;
        public TextView tvTitle;
    }
}
