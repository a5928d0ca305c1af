/*
 * List adapter that shows one row per Subject and marks as selected each row whose name equals the
 * current selection. Tapping an unselected row reports its position to the registered callback,
 * then makes that name the selection and redraws. Tapping the selected row does nothing. Data
 * arrives through setmData, which replaces the list and redraws.
 */
package com.zendeza.cloud.ui.prepare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Subject;

import java.util.List;

public class PreparePeroidAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Selection is held by name, not position, so it carries over to a new list from setmData
     * whenever a subject with the same name is in it. Rows with equal names are all shown as
     * selected.
     */
    private String mSelectPeroid = "高中数学";
    private LayoutInflater inflater;

    public List<Subject> mSubjects;

    public PreparePeroidAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list, as before the first setmData, shows no rows.
        return mSubjects == null ? 0 : mSubjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mSubjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are inflated once and their views cached in a ViewHolder tag. Recycled rows rebind
        // every field, including the click listener, so nothing carries over from the row's
        // previous position.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_prepare_peroid, null);
            holder.rlBg = (RelativeLayout) convertView.findViewById(R.id.rl_item_prepare_peroid);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_parpare_name);
            holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_prepare_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Subject item = mSubjects.get(position);
        holder.tvName.setText(item.mName);

        // 根据当前选中的学段名称设置item的选中状态
        if (item.mName.equals(mSelectPeroid)) {
            holder.rlBg.setBackgroundResource(R.drawable.bg_prepare_peroid_selected);
            holder.tvName.setTextColor(mContext.getResources().getColor(R.color.text_checked));
            holder.ivSelected.setVisibility(View.VISIBLE);
        } else {
            holder.rlBg.setBackgroundResource(R.drawable.bg_prepare_peroid_normal);
            holder.tvName.setTextColor(mContext.getResources().getColor(R.color.text_quaternary));
            holder.ivSelected.setVisibility(View.GONE);
        }

        holder.rlBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = item.mName;
                // Only a change of selection reaches the callback, which runs before mSelectPeroid
                // is updated. The redraw then moves the highlight to the tapped row.
                if (!name.equals(mSelectPeroid)) {
                    if (mAdapterCallback != null) {
                        mAdapterCallback.onItemSelected(position);
                    }
                    mSelectPeroid = name;
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

    /**
     * Keeps the given list reference as is and leaves the selected name unchanged.
     */
    public void setmData(List<Subject> list) {
        mSubjects = list;
        notifyDataSetChanged();
    }

    public void setOnItemSelected(onAdapterItemSelected callback) {
        mAdapterCallback = callback;
    }

    public interface onAdapterItemSelected {
        public void onItemSelected(int position);
    }

    private onAdapterItemSelected mAdapterCallback;

    private final class ViewHolder {
        RelativeLayout rlBg;
        TextView tvName;
        ImageView ivSelected;
    }
}
