/*
 * Shows a book's versions as a single-choice list in which at most one row, matched by ID, is
 * drawn checked. The chosen ID lives in mCheckedItemId. It is set by a row click, by
 * setCheckedItemId or setCheckedItem, or defaulted to the first item while empty. Each change
 * calls notifyDataSetChanged so every visible row redraws its check state. setTextBook swaps in a
 * book's grades list, and clicks report the choice, with that book, to the registered
 * SingleCheckCallback.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.view.CheckedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择年级
 */
public class GradeListAdapter extends BaseAdapter {

    /**
     * ID of the checked version; while null or empty, the next bind falls back to the first item's
     * ID.
     */
    private String mCheckedItemId;
    private List<BookTree.BookVersion> mItemList;
    /**
     * Book whose grades are listed; stays null until setTextBook gets a non-null book, and is
     * passed to the callback as is.
     */
    private BookTree.Book mBook;
    private SingleCheckCallback mCallback;

    public GradeListAdapter(List<BookTree.BookVersion> itemList) {
        mItemList = (null == itemList) ? new ArrayList<BookTree.BookVersion>() : itemList;
    }

    @Override
    public int getCount() {
        return (null != mItemList) ? mItemList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (null != mItemList) ? mItemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        final BookTree.BookVersion item = mItemList.get(position);
        ViewHolder vh = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_grade, parent, false);
            vh = new ViewHolder();
            vh.textView = (CheckedTextView) convertView.findViewById(R.id.text);
            vh.checkedImageView = (CheckedImageView) convertView.findViewById(R.id.image);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.textView.setText(item.Name);
        // The holder is given this row's item ID on every bind, so the click handler reads the
        // item now shown even when the view was recycled from another position.
        vh.itemId = item.ID;
        // Binding any row with no selection picks item 0, so the first row shows checked by
        // default.
        if (TextUtils.isEmpty(mCheckedItemId))
            mCheckedItemId = mItemList.get(0).ID;
        if (mCheckedItemId != null && (mCheckedItemId.equals(item.ID))) {
            vh.checkedImageView.setChecked(true);
            vh.textView.setChecked(true);
        } else {
            vh.checkedImageView.setChecked(false);
            vh.textView.setChecked(false);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new checked ID comes from the clicked view's holder. The callback fires only
                // when getCheckedItem resolves that ID, and it gets the position captured at the
                // last bind.
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    mCheckedItemId = vh.itemId;
                    notifyDataSetChanged();
                    if (null != mCallback) {
                        final BookTree.BookVersion bookVersion = getCheckedItem();
                        if (bookVersion != null) {
                            mCallback.gradeItemChecked(position, mBook, bookVersion);
                        }
                    }
                }
            }
        });
        return convertView;
    }

    public void setCheckedItemId(String itemId) {
        if (mItemList == null || mItemList.size() <= 0)
            return;
        // Starts from the first item's ID and replaces it only on an exact match, so an unknown
        // itemId selects the first row; e.g. for IDs a and b, passing c selects a.
        mCheckedItemId = (null == mItemList) ? null : mItemList.get(0).ID;
        for (BookTree.BookVersion bookVersion : mItemList) {
            if (bookVersion.ID.equals(itemId)) {
                mCheckedItemId = itemId;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 根据seq查找对应的版本
     */
    public void setCheckedItem(int seq) {
        // Same fallback, matched by Seq: a seq that matches no item selects the first row, while a
        // negative seq or an empty list leaves the selection unchanged.
        if (mItemList == null || mItemList.size() <= 0 || seq < 0)
            return;
        mCheckedItemId = mItemList.get(0).ID;
        for (BookTree.BookVersion bookVersion : mItemList) {
            if (bookVersion.Seq == seq) {
                mCheckedItemId = bookVersion.ID;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear search for the item whose ID equals the checked ID. Returns null when none is checked
     * or the ID is not in the current list, e.g. after setTextBook replaced the list.
     */
    public BookTree.BookVersion getCheckedItem() {
        if (mCheckedItemId != null) {
            for (BookTree.BookVersion bookVersion : mItemList) {
                if (mCheckedItemId.equals(bookVersion.ID)) {
                    return bookVersion;
                }
            }
        }
        return null;
    }

    /**
     * A null list becomes an empty one, so getCount and the loops never see null.
     */
    private void setItemList(@SuppressWarnings("rawtypes") List itemList) {
        if (null != itemList) {
            mItemList = itemList;
        } else {
            mItemList = new ArrayList<BookTree.BookVersion>();
        }
        notifyDataSetChanged();
    }

    /**
     * A null book is ignored, leaving the previous book and list in place; the checked ID is not
     * reset here.
     */
    public void setTextBook(BookTree.Book book) {
        if (null != book) {
            mBook = book;
            setItemList(book.grades);
        }
    }

    public void setCheckCallback(SingleCheckCallback callback) {
        mCallback = callback;
    }

    public static interface SingleCheckCallback {
        public void gradeItemChecked(int position, BookTree.Book book, BookTree.BookVersion bookVersion);
    }

    static class ViewHolder {
        private CheckedTextView textView;
        private CheckedImageView checkedImageView;
        private String itemId;
    }

}
