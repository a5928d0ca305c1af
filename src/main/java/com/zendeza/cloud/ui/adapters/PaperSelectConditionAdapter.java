/*
 * Backs a single-choice list of filter options such as province, time, grade or type. The caller
 * loads items with setItemList together with a flag, and the adapter returns that flag with each
 * chosen item through the callback, so one instance can serve several option lists. Selection is
 * held as one item id; getView draws a row checked when its id matches, and a row click stores its
 * id, redraws and reports the matching item.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.view.CheckedImageView;

import java.util.List;

public class PaperSelectConditionAdapter extends BaseAdapter {
    /**
     * Flag values a caller can pass to setItemList; the adapter only stores them and echoes them
     * back.
     */
    public static final int PAPER_PROVINCE = 1;
    public static final int PAPER_TIME = 2;
    public static final int PAPER_GRADE = 3;
    public static final int PAPER_TYPE = 4;
    /**
     * Flag given with the current list, 0 until setItemList is called.
     */
    private int selectFlag = 0;


    Context context;
    private LayoutInflater inflater;
    private List<CheckableListItem> mItemList;
    /**
     * Id of the one checked item; null means none is checked, and ids are compared with equals.
     */
    private String mCheckedItemId;
    private PaperSelectConditionCallback mCallback;

    /**
     * 选择地区、年级、时间、类型回调接口
     */
    public interface PaperSelectConditionCallback {
        void itemChecked(CheckableListItem item, int flag);
    }

    public PaperSelectConditionAdapter(Context activityContext) {
        context = activityContext;
        inflater = LayoutInflater.from(context);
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
        // No list yet counts as an empty list, so the ListView asks for no rows.
        return mItemList != null ? mItemList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItemList != null ? mItemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id changes when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Reads the list directly, relying on getCount to keep positions in range.
        CheckableListItem item = mItemList.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_checkable, parent, false);
            vh = new ViewHolder();
            vh.textView = (TextView) convertView.findViewById(R.id.text);
            vh.checkedImageView = (CheckedImageView) convertView.findViewById(R.id.image);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.textView.setText(item.name);
        // The row's item id is kept in the holder so the click handler reads the id of whatever
        // item the row shows now, even after recycling.
        vh.itemId = item.id;

        if (mCheckedItemId != null && mCheckedItemId.equals(item.id)) {
            vh.checkedImageView.setChecked(true);
        } else {
            vh.checkedImageView.setChecked(false);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    // Checks the clicked item, redraws all rows to move the check mark, then
                    // reports the item found by id with the current flag.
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
     * Sets the selection without calling the callback.
     */
    public void setCheckedItemId(String checkedItemId) {
        mCheckedItemId = checkedItemId;
        notifyDataSetChanged();
    }

    /**
     * Linear search returning the first item with that id; a null id or no match gives null.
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
     * The checked id is kept, so an item in the new list with the same id stays checked.
     */
    public void setItemList(List<CheckableListItem> itemList, int flag) {

        mItemList = itemList;
        selectFlag = flag;
        notifyDataSetChanged();
    }

    public void setCheckCallback(PaperSelectConditionCallback callback) {
        mCallback = callback;
    }

    private class ViewHolder {
        private String itemId;
        private TextView textView;
        private CheckedImageView checkedImageView;
    }

}
