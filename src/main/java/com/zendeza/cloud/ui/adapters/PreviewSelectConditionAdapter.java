/*
 * Backs a single-choice list of question-type or difficulty options for a preview filter. Items
 * and a flag come in through setItemList, and the flag is echoed back with the chosen item through
 * the callback. The checked item is tracked by id; getView draws the checked row with blue text
 * and a selected background, and every other row with tertiary text and a normal background. A row
 * click stores its id, redraws all rows and reports the item.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.cloud.R;

import java.util.List;

public class PreviewSelectConditionAdapter extends BaseAdapter {
    /**
     * Flags for the two kinds of list; the adapter only stores and returns them.
     */
    public final static int PREVIEW_QUESTION_TYPE = 1;
    public final static int PREVIEW_DIFFCULT_TYPE = 2;


    Context context;
    /**
     * Resources cached in the constructor for the colors used on every bind.
     */
    Resources res;
    private LayoutInflater inflater;
    private List<CheckableListItem> mItemList;
    /**
     * Single selection held as an item id; null leaves every row unchecked.
     */
    private String mCheckedItemId;
    private PreviewSelectConditionCallback mCallback;
    private int selectFlag = 0;

    /**
     * 选择题型、难度回调接口
     */
    public interface PreviewSelectConditionCallback {
        void itemChecked(CheckableListItem item, int flag);
    }

    public PreviewSelectConditionAdapter(Context activityContext) {
        context = activityContext;
        inflater = LayoutInflater.from(context);
        res = context.getResources();
    }

    public static class CheckableListItem {
        public String id;
        public String name;
        public String value;

        public CheckableListItem(String id, String name, String value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }
    }

    @Override
    public int getCount() {
        // An unset list counts as empty, so no rows are requested.
        return mItemList != null ? mItemList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItemList != null ? mItemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Reads the list directly, relying on getCount to keep positions in range.
        CheckableListItem item = mItemList.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_checkable_second, parent, false);
            vh = new ViewHolder();
            vh.tvTypeName = (TextView) convertView.findViewById(R.id.question_type_name);
            vh.tvTypeSelected = (ImageView) convertView.findViewById(R.id.question_type_selecte);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.tvTypeName.setText(item.name);
        // Kept in the holder so the click handler uses the id the row shows now, even after
        // recycling.
        vh.itemId = item.id;

        // Both text color and background are set in each branch, since a recycled row may still
        // carry the other state.
        if (mCheckedItemId != null && mCheckedItemId.equals(item.id)) {
            vh.tvTypeName.setTextColor(res.getColor(R.color.text_report_blue));
            vh.tvTypeSelected.setBackgroundResource(R.drawable.question_type_selected);
        } else {
            vh.tvTypeName.setTextColor(res.getColor(R.color.text_tertiary));
            vh.tvTypeSelected.setBackgroundResource(R.drawable.question_type_normal);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    // Moves the selection, redraws, then looks the item up by id and reports it
                    // with the current flag if a callback is set.
                    mCheckedItemId = vh.itemId;
                    notifyDataSetChanged();

                    if (mCallback != null) {
                        CheckableListItem item = getItemValueById(vh.itemId);
                        if (item != null) {
                            mCallback.itemChecked(item, selectFlag);
                        }
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Changes the selection without calling the callback.
     */
    public void setCheckedItemId(String checkedItemId) {
        mCheckedItemId = checkedItemId;
        notifyDataSetChanged();
    }

    /**
     * Returns the first item whose id equals the given one, or null for a null id or no match.
     */
    public CheckableListItem getItemValueById(String itemId) {
        if (itemId != null) {
            for (CheckableListItem item : mItemList) {
                if (itemId.equals(item.id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the checked id, so a matching id in the new list stays checked.
     */
    public void setItemList(List<CheckableListItem> itemList, int flag) {
        mItemList = itemList;
        selectFlag = flag;
        notifyDataSetChanged();
    }

    public void setCheckCallback(PreviewSelectConditionCallback callback) {
        mCallback = callback;
    }

    private class ViewHolder {
        private String itemId;
        private TextView tvTypeName;
        private ImageView tvTypeSelected;
    }
}
