/*
 * Shows the students of a class in a pull-to-refresh list, with the data fetched through the host
 * activity. Each resume inflates a fresh container into the root layout in place of the previous
 * one, then rewires the list, content and refresh listeners, adds a header, shows loading and
 * calls getClassDetaiInfo. The public initData displays a loaded list, or the error view when the
 * list is empty. Pull-to-refresh and taps on the error view repeat the same fetch. The second
 * column shows the student's user name for users of role 2 and the parent's phone for everyone
 * else.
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
import com.zendeza.cloud.model.Student;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.SwipeRefreshLayout;

import java.util.List;

/**
 * Use the {@link StudentListPreviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StudentListPreviewFragment extends CloudFragment implements SwipeRefreshLayout.OnRefreshListener
        , ContentView.ContentListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
        , View.OnClickListener {

    public static final String TAG = StudentListPreviewFragment.class.getSimpleName();

    /**
     * Set in onAttach. Both onFragmentResume and the adapter query getCurrentUser on it every time
     * they run.
     */
    private Callback mCallback;
    /**
     * The container added to the root by the last resume. It is kept so the next resume can remove
     * it first; without that, containers and their lists would stack up.
     */
    private View mContainerView;
    private ContentView mContentView;
    private ListView mListView;
    private StudentAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static StudentListPreviewFragment newInstance() {
        StudentListPreviewFragment fragment = new StudentListPreviewFragment();
        return fragment;
    }

    public StudentListPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_student_list, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity should implement the StudentListPreviewFragment#Callback.");
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        LinearLayout rootView = findView(R.id.root);
        if (mContainerView != null) {
            rootView.removeView(mContainerView);
        }
        mContainerView = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_student_list_preview_fragment, rootView, false);
        rootView.addView(mContainerView);
        mListView = (ListView) mContainerView.findViewById(R.id.list_view);
        mContentView = (ContentView) mContainerView.findViewById(R.id.content);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContainerView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mContentView.setContentListener(this);

        //区分老师和家长的header
        View header = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_student_list_preview_header, mListView, false);
        // For role 2 (a parent, per the comment above), the header's right column is relabelled to
        // show the student account instead of the parent phone.
        if (mCallback.getCurrentUser().mRole == 2) {
            //如果是家长显示学生账号
            TextView TvHeaderRight = (TextView) header.findViewById(R.id.tv_header_parent_phone);
            TvHeaderRight.setText(getString(R.string.header_account));
        }
        // The header is added to the freshly inflated ListView, so each resume has exactly one
        // header, at list position 0.
        mListView.addHeaderView(header);
        // The loading view and spinner are shown before the fetch, and initData turns the spinner
        // off.
        mContentView.showLoadingView();
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.getClassDetaiInfo();
    }

    private class StudentAdapter extends BaseAdapter {

        private List<Student> mStuList;

        public StudentAdapter(List<Student> list) {
            mStuList = list;
        }

        @Override
        public int getCount() {
            return mStuList.size();
        }

        @Override
        public Object getItem(int position) {
            return mStuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Student stu = mStuList.get(position);
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when none is offered, and its two text
            // views are cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_student_preview, parent, false);
                holder = new ViewHolder();
                holder.mTvName = (TextView) convertView.findViewById(R.id.tv_student_name);
                holder.mTvPhone = (TextView) convertView.findViewById(R.id.tv_parent_phone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mTvName.setText(stu.mNickName);
//            如果是家长就显示学生ID
            if (mCallback.getCurrentUser().mRole == 2) {
                holder.mTvPhone.setText(stu.mUserName);
            } else {
                // The parent phone counts as missing when it is empty or is the literal string
                // "null" or "NULL", and then the nothing placeholder is shown.
                if (TextUtils.isEmpty(stu.mParentPhone) || "null".equals(stu.mParentPhone) || "NULL".equals(stu.mParentPhone)) {
                    holder.mTvPhone.setText(getString(R.string.nothing));
                } else {
                    holder.mTvPhone.setText(stu.mParentPhone);
                }
            }
            return convertView;
        }
    }

    public static class ViewHolder {
        TextView mTvName;
        TextView mTvPhone;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Returning true consumes the long press, so the list does not also deliver a normal item
     * click for it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }


    /**
     * Repeats the fetch steps of onFragmentResume: show loading, start the spinner, and request
     * the class details again.
     */
    @Override
    public void onErrorClick(View view) {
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
     * Stops the spinner in every case. A null or empty list shows the error view, which gives the
     * user a retry tap; otherwise a new adapter wraps the given list.
     */
    public void initData(List<Student> list) {
        mSwipeRefreshLayout.setRefreshing(false);
        if (list == null || list.size() == 0) {
            mContentView.showErrorView();
        } else {
            mContentView.showContentView();
            mAdapter = new StudentAdapter(list);
            mListView.setAdapter(mAdapter);
        }
    }

    private int listViewToAdapterPosition(int position) {
        return position > 0 && position <= mAdapter.getCount() ? position - 1 : -1;
    }

    /**
     * Contract for the host activity. getClassDetaiInfo starts the fetch, and getCurrentUser
     * supplies the role that decides the header label and the second column.
     */
    public interface Callback {
        /**
         * 获取班级信息
         */
        void getClassDetaiInfo();

        Clazz getSelectClazz();

        void onInvitaton();

        User getCurrentUser();
    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }
}
