/*
 * Single-choice list of book versions in which the chosen entry shows as checked and is kept at
 * the top. The choice is held only as an id, mCheckedItemId. getView falls back to the first
 * entry's id when none is set. A row tap passes the row's stored id to setCheckedItemId, which
 * moves that entry to index 0 and refreshes. The tap handler then looks the entry up again by id
 * through getCheckedItem and hands it to the callback. The adapter works on the list it is given,
 * so that list is reordered in place.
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
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.List;

public class BookVersionAdapter extends BaseAdapter {

    /**目录列表*/
    private List<BookTree.Book> mItemList = Lists.newArrayList();

    /**已选中的版本ID*/
    private String mCheckedItemId;

    private SingleCheckCallback mCallback;

    public BookVersionAdapter(List<BookTree.Book> bookTree) {
        // A null list becomes an empty one, so getCount and getView are not handed null.
        mItemList = bookTree == null ? new ArrayList<BookTree.Book>() : bookTree;
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        final BookTree.Book item = mItemList.get(position);
        ViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_list_book_version,
                    parent, false);
            vh = new ViewHolder();
            vh.textView = (CheckedTextView) convertView.findViewById(R.id.book_name);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.textView.setText(item.name);
        // The id is kept in the holder so the click handler can read it back from the view's tag.
        vh.itemId = item.id;
        // 如果当前没有要显示的选中项则更新列表中第一个为选中项
        if (TextUtils.isEmpty(mCheckedItemId)) {
            mCheckedItemId = mItemList.get(0).id;
        }
        // 选中
        if (mCheckedItemId != null && mCheckedItemId.equals(item.id)) {
            vh.textView.setChecked(true);
        } else {
            vh.textView.setChecked(false);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    setCheckedItemId(vh.itemId);
                    if (mCallback != null) {
                        BookTree.Book bookVersion = getCheckedItem();
                        if (bookVersion != null) {
                            // position is the row's index when it was bound, but setCheckedItemId
                            // has already moved the book to index 0. For the list [A, B, C], a tap
                            // on C reports position 2 while the list is now [C, A, B].
                            mCallback.bookVersionChecked(position, bookVersion);
                        }
                    }
                }
            }
        });

        return convertView;
    }

    public BookTree.Book getCheckedItem() {
        if (mCheckedItemId != null) {
            for (BookTree.Book node : mItemList) {
                if (mCheckedItemId.equals(node.id)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * 设置需要显示为选中状态的节点ID，如果变更了则会置顶指定项被选中的项，并刷新列表。
     */
    public void setCheckedItemId(String checkedItemId) {
        if (mItemList == null || mItemList.size() <= 0) {
            return;
        }

        // Defaults to the first entry, so an id not found in the list selects whatever is first.
        mCheckedItemId = mItemList == null ? null : mItemList.get(0).id;
        BookTree.Book targetItem = null;
        for (BookTree.Book item : mItemList) {
            if (item.id.equals(checkedItemId)) {
                mCheckedItemId = checkedItemId;
                targetItem = item;
                break;
            }
        }

        if (targetItem != null) {
            // Removing and reinserting at 0 keeps the relative order of the other entries.
            mItemList.remove(targetItem);
            mItemList.add(0, targetItem);
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces the list (null becomes empty) but keeps mCheckedItemId. If that id is absent from
     * the new list, no row shows as checked and getCheckedItem returns null until a new id is set.
     */
    public void setItemList(List itemList) {
        if (itemList != null) {
            mItemList = itemList;
        } else {
            mItemList = new ArrayList<BookTree.Book>();
        }
        notifyDataSetChanged();
    }

    public void setCheckCallback(SingleCheckCallback callback) {
        mCallback = callback;
    }

    static class ViewHolder {
        private CheckedTextView textView;
        private String itemId;
    }

    public interface SingleCheckCallback {
        void bookVersionChecked(int position, BookTree.Book bookVersion);
    }
}
