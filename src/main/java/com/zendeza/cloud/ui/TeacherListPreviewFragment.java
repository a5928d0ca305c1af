/*
 * Shows a class's teachers in a pull-to-refresh list. The fragment never loads data itself: each
 * resume, error retry or swipe calls Callback.getClassDetaiInfo, and the result comes back through
 * initData. initData stops the spinner and then either attaches a new TeacherAdapter or shows the
 * error view when the list is empty. Every resume rebuilds the list container from scratch, so its
 * views and listeners last only until the next resume.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.Teacher;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.SwipeRefreshLayout;

import java.util.List;

public class TeacherListPreviewFragment extends CloudFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, ContentView.ContentListener {

    public static final String TAG = TeacherListPreviewFragment.class.getSimpleName();
    private Callback mCallback;

    /**
     * Container inflated into the root on each resume, kept so the previous one can be removed
     * before the next is added.
     */
    private View mContainerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ContentView mContentView;

    /**
     * Replaced on every non-empty initData and null until the first one.
     */
    private TeacherAdapter mAdapter;

    public TeacherListPreviewFragment() {
    }

    public static TeacherListPreviewFragment newInstance() {
        TeacherListPreviewFragment fragment = new TeacherListPreviewFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_list, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, since every load request depends on the activity callback.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the TeacherListPreviewFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        LinearLayout rootView = findView(R.id.root);
        // Removing the old container first keeps only one list in the root; without this, each
        // resume would stack another copy.
        if (mContainerView != null) {
            rootView.removeView(mContainerView);
        }
        mContainerView = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_teacher_list_preview_fragment, rootView, false);
        rootView.addView(mContainerView);

        mListView = (ListView) mContainerView.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mContentView = (ContentView) mContainerView.findViewById(R.id.content);
        mContentView.setContentListener(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContainerView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The new ListView gets a single header before any adapter is set, as older ListView
        // versions require. List position 0 is the header and teacher rows start at 1.
        mListView.addHeaderView(LayoutInflater.from(getActivityContext()).inflate(R.layout.view_teacher_list_preview_header, mListView, false));

        // Starts in the loading state with the spinner running until initData stops it.
        mContentView.showLoadingView();
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.getClassDetaiInfo();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so the item click does not also fire.
        return true;
    }

    @Override
    public void onErrorClick(View v) {
        // Retry from the error view repeats the resume request without rebuilding the container.
        mContentView.showLoadingView();
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.getClassDetaiInfo();
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.getClassDetaiInfo();
    }

    /**
     * 接收数据  刷新界面
     */
    public void initData(List<Teacher> list) {
        // Stops the spinner for every result, including null and empty lists.
        mSwipeRefreshLayout.setRefreshing(false);
        if (list != null && list.size() != 0) {
            mContentView.showContentView();
        } else {
            // A null or empty list shows the error view and returns early, so an adapter set by an
            // earlier call stays attached.
            mContentView.showErrorView();
            return;
        }
        mAdapter = new TeacherAdapter(list);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Converts a ListView position to an adapter index around the single header. Position 3 gives
     * 2; position 0 (the header), or anything past the last row, gives -1. It reads mAdapter, so
     * initData must have set one first.
     */
    private int listViewToAdapterPosition(int position) {
        if (position > 0 && position <= mAdapter.getCount()) {
            return position - 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    public interface Callback {
        User getCurrentUser();

        Clazz getSelectClazz();

        void getClassDetaiInfo();
    }


    private class TeacherAdapter extends BaseAdapter {

        /**
         * Holds the list passed to initData directly, so changes to that list show up in the
         * counts and rows.
         */
        private List<Teacher> mTeachList;

        public TeacherAdapter(List<Teacher> list) {
            mTeachList = list;
        }

        @Override
        public int getCount() {
            return mTeachList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTeachList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            final Teacher teach = mTeachList.get(position);
            final ViewHolder holder;
            // Inflates a row and caches its two TextViews only when nothing is recycled; recycled
            // rows take the holder from their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_teacher_preview, parent, false);

                holder.mTvName = (TextView) convertView.findViewById(R.id.tv_teacher_name);
                holder.mTvSubject = (TextView) convertView.findViewById(R.id.tv_teacher_subject);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mTvName.setText(teach.mNickName);
            // A null or empty subject shows the "nothing" string instead.
            if (!TextUtils.isEmpty(teach.mSubject)) {
                holder.mTvSubject.setText(teach.mSubject);
            } else {
                holder.mTvSubject.setText(getString(R.string.nothing));
            }
            return convertView;
        }
    }

    /**
     * Caches a row's two TextViews so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView mTvName;
        TextView mTvSubject;

    }

}
