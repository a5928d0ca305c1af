/*
 * Shows a list of favourited papers, each row with a tag line, a title, a favourite time and a
 * download icon. setItems replaces or extends the backing list and redraws it. For the tag line,
 * getView asks getDivider for a cached bitmap of a thin grey vertical bar. getSpanString then
 * joins subject, year, term, area and grade, placing that bar as an image span in front of each
 * part after the subject. Tapping the download icon passes the position, the row holder and the
 * paper to the Callback set through setCallback.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Paper;
import com.zendeza.cloud.util.PaperUtils;
import com.zendeza.cloud.widgets.VerticalImageSpan;
import com.zendeza.common.util.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PaperFavoriteAdapter extends BaseAdapter {

    /**
     * Owned by the adapter; setItems copies entries into it rather than keeping the caller's list.
     */
    private List<Paper> mItems = new ArrayList<Paper>();

    /**
     * With append false the list is cleared first, so setItems(list, false) replaces the rows and
     * setItems(list, true) adds after the current ones. A null or empty list with append false
     * leaves the list empty.
     */
    public void setItems(final List<Paper> items, boolean append) {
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
    public Paper getItem(final int position) {
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Context context = parent.getContext();
        ViewHolder holder;
        View view = convertView;
        if (view == null) {

            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.paper_favorite_list_item, parent, false);

            holder.tvIndex = (TextView) view.findViewById(R.id.tvIndex);
            holder.tvTag = (TextView) view.findViewById(R.id.tvTag);
            holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            holder.tvFavoTime = (TextView) view.findViewById(R.id.favorite_time);
            holder.tvDownload = (TextView) view.findViewById(R.id.tv_download);
            holder.ivDownload = (ImageView) view.findViewById(R.id.iv_download);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The index column stays hidden even though its text is still filled below.
        holder.tvIndex.setVisibility(View.GONE);

        final Paper item = mItems.get(position);
        holder.tvIndex.setText(String.valueOf(position + 1));
        holder.tvTag.setText(getSpanString(context, getDivider(parent.getContext()), item));
        holder.tvTitle.setText(item.title);

        // Zero means there is no favourite time, and the field is hidden.
        if(item.favoriteTime!=0){
            holder.tvFavoTime.setVisibility(View.VISIBLE);
            // Pattern D gives the day number within the year, and formatting a long value treats
            // it as epoch milliseconds. When the favourite's day number differs from today's,
            // month and day are shown; otherwise only hours and minutes are shown.
            SimpleDateFormat sdf = new SimpleDateFormat("D", Locale.CHINA);
            SimpleDateFormat sdf1;
            if(Integer.parseInt(sdf.format(item.favoriteTime)) != Integer.parseInt(sdf.format(new Date()))){
                sdf1 = new SimpleDateFormat("M月d日",Locale.CHINA);
            }else {
                sdf1 = new SimpleDateFormat("HH:mm",Locale.CHINA);
            }
            holder.tvFavoTime.setText(sdf1.format(new Date(item.favoriteTime)));
        }else {
            holder.tvFavoTime.setVisibility(View.GONE);
        }

        holder.ivDownload.setVisibility(View.VISIBLE);
        // A final copy, so the listener can pass this row's holder to the callback.
        final ViewHolder holder1 = holder;
        holder.ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null){
                    callback.onDownload(position,holder1,item);
                }
            }
        });

        return view;
    }

    private Callback callback;

    public void setCallback(Callback callback){
        this.callback=callback;
    }

    /**
     * Receives download taps; holder is the row's ViewHolder, so the receiver can update that
     * row's views directly.
     */
    public interface Callback{
        public void onDownload(int position, ViewHolder holder, Paper poperItem);
    }

    /**
     * When there is no divider (null context) the builder stays empty. Otherwise the result is the
     * subject text, then, for each non-empty later part, a space covered by the divider image
     * followed by that part; empty term and area simply drop out.
     */
    private SpannableStringBuilder getSpanString(final Context context, final Bitmap divider, final Paper item) {
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        if (divider != null) {
            final BitmapDrawable spliter = new BitmapDrawable(divider);
            spliter.setBounds(0, 0, spliter.getIntrinsicWidth(), spliter.getIntrinsicHeight());
            sb.append(buildSpannableString(item.subjectName, null));
            sb.append(buildSpannableString(item.year, spliter));
            sb.append(buildSpannableString(PaperUtils.parseTerm(context, item.term), spliter));
            sb.append(buildSpannableString(item.area, spliter));
            sb.append(buildSpannableString(PaperUtils.parseGrade(context, item.grade), spliter));
        }

        return sb;
    }

    private SpannableString buildSpannableString(String text, final Drawable spliter) {
        SpannableString sp;
        // Null or empty text gives an empty span, so a missing field adds neither text nor a
        // divider.
        if (TextUtils.isEmpty(text) && !"不限".equals(text) && !"全部".equals(text)) {
            sp = new SpannableString("");
        } else {
            if (spliter != null) {
                // The leading space is the character the image span replaces; the span covers
                // index 0 to 1.
                text = " " + text;
            }
            sp = new SpannableString(text);

            if (spliter != null) {
                VerticalImageSpan span = new VerticalImageSpan(spliter);
                sp.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return sp;
    }

    /**
     * Built once and reused for every row until it is recycled.
     */
    private Bitmap mDividerBitmap;

    public static final float DEFAULT_BITMAP_WIDTH = 20f;
    public static final float DEFAULT_BITMAP_HEIGHT = 20f;
    /**
     * The light grey used for the divider line.
     */
    public static final int DEFAULT_DIVIDER_COLOR = Color.parseColor("#ffdcdcdc");
    public static final float DEFAULT_DIVIDER_WIDTH = 2f;
    public static final float DEFAULT_DIVIDER_HEIGHT = 20f;

    private Bitmap getDivider(final Context context) {
        // Rebuilt only when none exists or the old one was recycled; with a null context the
        // cached value is returned as is, possibly null.
        if (context != null && (mDividerBitmap == null || mDividerBitmap.isRecycled())) {
            // At density 2 this gives a 40 by 40 pixel white bitmap with a 4 pixel line drawn from
            // top to bottom at x 20.
            mDividerBitmap = Bitmap.createBitmap(Dp2Px(context, DEFAULT_BITMAP_WIDTH), Dp2Px(context, DEFAULT_BITMAP_HEIGHT),
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(mDividerBitmap);
            mDividerBitmap.eraseColor(Color.WHITE);

            final Paint paint = new Paint();
            paint.setColor(DEFAULT_DIVIDER_COLOR);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(Dp2Px(context, DEFAULT_DIVIDER_WIDTH));
            canvas.drawLine(mDividerBitmap.getWidth() / 2, 0, mDividerBitmap.getWidth() / 2, mDividerBitmap.getHeight(), paint);
        }

        return mDividerBitmap;
    }

    /**
     * Adds 0.5 before truncating, so positive values round to the nearest pixel: density 2 and 20
     * dp give 40.5, cast to 40; density 1.5 and 2 dp give 3.5, cast to 3.
     */
    public int Dp2Px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (scale * dipValue + 0.5);
    }

    /**
     * Public so Callback receivers can reach the row's views.
     */
    public final class ViewHolder {
        public TextView tvIndex;
        public TextView tvTag;
        public TextView tvTitle;
        public TextView tvFavoTime;
        public TextView tvDownload;
        public ImageView ivDownload;
    }
}
