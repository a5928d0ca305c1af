/*
 * Lists essays as rows showing abstract, genre, title, word count, a strip of tag chips and, when
 * set, the time the item was favorited. Callers push data through setItems, which replaces or
 * extends the adapter's own list and then notifies the view. getView binds one row from that list,
 * reuses recycled rows through a ViewHolder kept in the view tag, and rebuilds the tag chips on
 * every bind.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Composition;
import com.zendeza.cloud.util.Utils;
import com.zendeza.common.util.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CompositionAdapter extends BaseAdapter {

    /**
     * Owned by the adapter; setItems adds elements into it rather than keeping the caller's list.
     */
    private final List<Composition> mItems = Lists.newArrayList();
    private String mKeyword;

    public CompositionAdapter() {
    }

    /**
     * With append false the list is cleared first, so setItems(page1, k, false) followed by
     * setItems(page2, k, true) shows page1 then page2. A null or empty result adds nothing, but
     * the keyword is still stored and the view still refreshes, so a replace call with an empty
     * result empties the list.
     */
    public void setItems(List<Composition> result, String key, boolean append) {
        if (!append) {
            mItems.clear();
        }
        if (!Lists.isEmpty(result)) {
            mItems.addAll(result);
        }
        mKeyword = key;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Context context = parent.getContext();
        ViewHolder vh = null;

        // Inflation and the findViewById lookups happen only for a new row; recycled rows get
        // their holder back from the tag set here.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.composition_list_item, parent, false);
            vh = new ViewHolder();
            vh.tvAbstra = (TextView) convertView.findViewById(R.id.tv_content);
            vh.tvSubject = (TextView) convertView.findViewById(R.id.tvSubject);
            vh.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            vh.tvWordCount = (TextView) convertView.findViewById(R.id.tv_words);
            vh.layTags = (LinearLayout) convertView.findViewById(R.id.layTags);
            vh.tvFavoTime = (TextView) convertView.findViewById(R.id.favorite_time);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final Composition item = (Composition) getItem(position);

        String result = item.abstra;
        String title = item.title;
        vh.tvAbstra.setText(result);
        vh.tvSubject.setText(item.Genre);
        vh.tvTitle.setText(title);
        // The count gets the 字 suffix, e.g. 800 becomes "800字".
        vh.tvWordCount.setText(item.wordcnt + "字");

        createTagsView(context, vh.layTags, item);


        // Zero means no favorite time, and the label is hidden so a recycled row does not keep a
        // time bound for an earlier item.
        if (item.FavoriteTime != 0) {
            vh.tvFavoTime.setVisibility(View.VISIBLE);
            SimpleDateFormat dateFormat;
            // Pattern D gives the day of the year (1 to 366). When the favorite's day number
            // differs from today's, the label shows month and day, e.g. 3月5日; otherwise it shows
            // hour and minute, e.g. 09:41.
            SimpleDateFormat sdf = new SimpleDateFormat("D", Locale.CHINA);
            if (Integer.parseInt(sdf.format(item.FavoriteTime)) != Integer.parseInt(sdf.format(new Date()))) {
                dateFormat = new SimpleDateFormat("M月d日", Locale.CHINA);
            } else {
                dateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
            }
            String time = dateFormat.format(new Date(item.FavoriteTime));
            vh.tvFavoTime.setText(time);
        } else {
            vh.tvFavoTime.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Builds one chip per comma-separated entry of item.tags, after removing chips a recycled row
     * may still hold from another item. For "a,b" two chips are added, and only the second gets
     * the Utils.PX(12) left margin, so the first sits flush with the start of the strip.
     */
    private void createTagsView(final Context context, final ViewGroup parant, Composition item) {
        //先清空，后添加
        parant.removeAllViews();

        final String tags[] = item.tags.split(",");
        if (tags != null && tags.length > 0) {
            for (int i = 0; i < tags.length; i++) {
                String tagName = tags[i];
                final TextView tv = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i > 0) {
                    params.setMargins(Utils.PX(12), 0, 0, 0);
                }
                params.gravity = Gravity.CENTER_VERTICAL;
                int hpaddding = Utils.PX(12);
                int vpaddding = Utils.PX(6);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(params);
                tv.setBackgroundResource(R.drawable.bg_btn_round_stroke_unchecked);
                tv.setPadding(hpaddding, vpaddding, hpaddding, vpaddding);
                tv.setText(tagName);
                Utils.setTextSize(tv, 12);
                tv.setTextColor(context.getResources().getColor(R.color.text_88888888));
                parant.addView(tv);
            }
        }
    }

    /**
     * Caches the row's child views so binding does not repeat the lookups.
     */
    static class ViewHolder {
        TextView tvAbstra;
        TextView tvSubject;
        TextView tvTitle;
        TextView tvWordCount;
        TextView tvFavoTime;
        LinearLayout layTags;
    }

}
