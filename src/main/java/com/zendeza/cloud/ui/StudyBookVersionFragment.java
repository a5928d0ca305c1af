/*
 * Shows the versions in the host's book tree and marks the version the host has stored as checked,
 * refreshing both each time the fragment resumes. When the adapter reports a checked version, its
 * id and name go to the host, the textbook name and textbook are cleared, and the host is asked to
 * show the section tree. Back, from the title bar or the device, takes the activity's back step.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.ui.adapters.BookVersionAdapter;
import com.zendeza.cloud.view.HeadView;

import java.util.ArrayList;

/**
 * Lists the textbook versions of the host's book tree; the chosen one is stored through the host
 * activity, which then shows the section tree again.
 */
public class StudyBookVersionFragment extends CloudFragment implements BookVersionAdapter.SingleCheckCallback,
        HeadView.HeadLeftViewClickListener {

    public static final String TAG = StudyBookVersionFragment.class.getSimpleName();

    public interface Callback {
        void showStudySectionTreeFragment(StudyBookVersionFragment fragment);
        BookTree getBookTree();
        String getTextbookVersion();
        void setTextbookVersion(String textbookVersion);
        void setTextbookVersionName(String textbookVersionName);
        void setTextbookName(String textbookName);
        void setTextbook(String textbook);
    }

    private Callback mCallback;
    private BookVersionAdapter mAdapter;

    public static StudyBookVersionFragment newInstance() {
        return new StudyBookVersionFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the " + TAG + "#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_study_book_version, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HeadView) findView(R.id.head_view)).setLeftViewClickListener(this);
        // Starts with no items. The list is filled on resume from the host's book tree.
        mAdapter = new BookVersionAdapter(null);
        mAdapter.setCheckCallback(this);
        ((ListView) findView(R.id.list_view)).setAdapter(mAdapter);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // A missing tree, or a tree without a book list, gives the adapter a null list.
        BookTree bookTree = mCallback.getBookTree();
        // a copy: the adapter moves the checked version to the top of the list it holds
        mAdapter.setItemList(bookTree == null || bookTree.books == null ? null : new ArrayList<>(bookTree.books));
        // The checked mark follows the version id the host holds now, so it shows a choice made
        // since the last visit.
        mAdapter.setCheckedItemId(mCallback.getTextbookVersion());
    }

    @Override
    public void bookVersionChecked(int position, BookTree.Book bookVersion) {
        // Id and name are stored before the host is asked to show the section tree.
        mCallback.setTextbookVersion(bookVersion.id);
        mCallback.setTextbookVersionName(bookVersion.name);
        // as in the section tree: a new version voids the textbook chosen before
        mCallback.setTextbookName("");
        mCallback.setTextbook("");
        mCallback.showStudySectionTreeFragment(this);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        // Returning true stops the activity from also running its default back.
        return true;
    }
}
