/*
 * Lets a teacher pick exercise categories from either a textbook chapter tree or a knowledge-point
 * tree, then passes the chosen node's query to the hosting activity. The host, through Callback,
 * owns the shared state: the subject, the cached book tree, the chosen textbook version and grade,
 * a refresh flag, and the maps of chosen single and video questions. On resume the fragment
 * restores or downloads the book versions, then fetches both category trees into two
 * RecyclerAdapter instances that share one RecyclerView. The checked tab decides which adapter is
 * attached and which ContentView state is shown. Expanding a NodeItem splices its children into
 * the adapter's flat row list, and closing the book chooser reloads the textbook tree.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.android.ycl.volley.image.Image;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.model.Single;
import com.zendeza.cloud.model.Video;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.BookVersionAdapter;
import com.zendeza.cloud.ui.adapters.GradeListAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.DividerItemDecoration;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Jsons;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Objects;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for its own views, the header back button, the content error view, both chooser
 * adapters and both tree adapters, so every callback lands here and reads or writes the host's
 * state through mCallback.
 */
public class AssignmentsTextbookFragment extends CloudFragment implements View.OnClickListener
        , HeadView.HeadLeftViewClickListener, ContentView.ContentListener, BookVersionAdapter.SingleCheckCallback
        , GradeListAdapter.SingleCheckCallback, CategoryTreeListener {

    public final static String TAG = "AssignmentsTextbookFragment";
    private HeadView mHeadView;
    private LinearLayout head_title_layout;
    private ListView mBookListView;
    private ListView mGradeListView;
    /**
     * Set in onAttach and cleared in onDetach, so every method that reads host state assumes the
     * fragment is attached.
     */
    public Callback mCallback;
    private View mRlTextbook;
    private CheckedImageView mTextbookChangeView;
    private View mChooseBookView;
    private ContentView mContentView;
    private RecyclerView recyclerView;
    /**
     * Adapter for the textbook chapter tree. It is attached to recyclerView while the material tab
     * is checked.
     */
    private RecyclerAdapter mRecyclerAdapter;
    /**
     * Adapter for the knowledge-point tree. It is swapped onto the same recyclerView when the
     * knowledge tab is checked.
     */
    private RecyclerAdapter mRecyclerAdapterKnowledge;
    private CheckedTextView mMaterialView;//教材选题
    private CheckedTextView mKnowledgeView;//按知识点选题
    private TextView mGradeText;
    private CheckedTextView mTotalCount;
    private BookVersionAdapter mBookAdapter;
    private GradeListAdapter mGradeAdapter;
    /**
     * Each pending request is kept so it can be cancelled before a new one is issued and again in
     * onFragmentPause.
     */
    private Request mGetVersionRequest;
    private Request mTreeRequest;
    private Request mTreeRequestKnowledge;

    public static AssignmentsTextbookFragment newInstance() {
        return new AssignmentsTextbookFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, because nearly every method reads or writes
        // selection state through it. Otherwise attaching fails at once.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity that user this fragment should implements its Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assignments_textbook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        head_title_layout = findView(R.id.head_title_layout);
        mMaterialView = findView(R.id.cv_material);
        mKnowledgeView = findView(R.id.cv_knowledge);
        // The material (textbook) tab is the default, which matches attaching mRecyclerAdapter
        // first below.
        mMaterialView.setChecked(true);
        mMaterialView.setOnClickListener(this);
        mKnowledgeView.setOnClickListener(this);

        mRlTextbook = findView(R.id.textbook);
        mTextbookChangeView = findView(R.id.change);

        mRlTextbook.setOnClickListener(this);
        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        recyclerView = findView(R.id.content_content);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivityContext(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivityContext()));

        // Both adapters use the same subject and this fragment as listener. The boolean marks the
        // knowledge variant, so node clicks can be routed back regardless of which tree is
        // showing.
        mRecyclerAdapter = new RecyclerAdapter(mCallback.getSubject(), false, this);
        mRecyclerAdapterKnowledge = new RecyclerAdapter(mCallback.getSubject(), true, this);

        recyclerView.setAdapter(mRecyclerAdapter);

        mGradeText = findView(R.id.grade);
        mTotalCount = findView(R.id.total_count);
        mTotalCount.setOnClickListener(this);
        mChooseBookView = findView(R.id.layout_choose_book_expandable);
        mChooseBookView.setOnClickListener(this);
        mBookListView = (ListView) mChooseBookView.findViewById(R.id.list_book_version);
        mGradeListView = (ListView) mChooseBookView.findViewById(R.id.list_grade_info);
        // The chooser adapters start empty. initBookTreeView fills the version list, and
        // bookVersionChecked fills the grade list.
        mBookAdapter = new BookVersionAdapter(null);
        mBookAdapter.setCheckCallback(this);
        mBookListView.setAdapter(mBookAdapter);
        mGradeAdapter = new GradeListAdapter(null);
        mGradeAdapter.setCheckCallback(this);
        mGradeListView.setAdapter(mGradeAdapter);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // A book tree cached by the host skips the network, so returning to this screen restores
        // the earlier choice without another request.
        if (mCallback.getBookTree() != null) {
            initBookTreeView(mCallback.getBookTree());
        } else {
            mGradeText.setText(getString(R.string.on_getting_textbook));
            requestBookVersion();
        }
        // The trees are fetched only when the host asks for a refresh. onFragmentPause resets the
        // flag to false, so a later resume reloads only if the host or onDetach sets it again.
        boolean needRefresh = mCallback.getNeedRefresh();
        if (needRefresh) {
            requestCategoryTreeAndHead();
            requestCategoryKnowledgeTree();
            mCallback.setNeedRefresh(true);
        }
        // The counts are re-read on every resume because a preview screen opened from here can
        // change the host's question maps.
        updateTotalCount(mCallback.getSingleQuestions().size(), mCallback.getVideoQuestions().size());
    }

    @Override
    public void onFragmentPause() {
        // Cancelling the pending requests keeps their listeners from updating views after the
        // fragment has paused. Each request field is null-checked because it may never have been
        // issued or may already have finished.
        mCallback.setNeedRefresh(false);
        if (mTreeRequest != null) {
            mTreeRequest.cancel();
        }
        if (mGetVersionRequest != null) {
            mGetVersionRequest.cancel();
        }
        if (mTreeRequestKnowledge != null) {
            mTreeRequestKnowledge.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Setting the flag before dropping the callback makes the next attach of this screen
        // reload both trees.
        mCallback.setNeedRefresh(true);
        mCallback = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A fragment shown again through a transaction gets no resume call, so becoming visible is
        // treated as a resume. Hiding does not call onFragmentPause.
        if (!hidden) { // onFragmentResume
            onFragmentResume();
        }
    }

    @Override
    public void onClick(View v) {
        // The textbook row toggles the chooser panel. Tapping the panel's own background also
        // closes it.
        if (v == mRlTextbook) {
            if (mChooseBookView.getVisibility() == View.GONE) {
                showLayout(mChooseBookView);
            } else {
                hideLayout(mChooseBookView);
            }
        } else if (v == mChooseBookView) {
            hideLayout(mChooseBookView);
        } else if (v == mTotalCount) {
            // With no single and no video questions chosen, a toast replaces opening the preview.
            if ((mCallback.getSingleQuestions().size() <= 0) && (mCallback.getVideoQuestions().size() <= 0)) {
                CloudToast.create(v.getContext(), this.getString(R.string.assignment_no_exercise), 2000).show();
            } else {
                mCallback.showPreviewFragment(this);
            }
        } else if (v == mMaterialView) {
            // Tapping an already checked tab changes nothing except making sure the other tab is
            // unchecked.
            if (!mMaterialView.isChecked()) {
                mMaterialView.setChecked(true);
                mRlTextbook.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(mRecyclerAdapter);
                displayRecyclerView(mRecyclerAdapter);
            }
            mKnowledgeView.setChecked(false);
        } else if (v == mKnowledgeView) {
            if (!mKnowledgeView.isChecked()) {
                mKnowledgeView.setChecked(true);
                // The knowledge tree does not depend on a textbook, so the textbook row and
                // chooser panel are hidden. hideLayout does nothing when the panel is already
                // gone.
                mRlTextbook.setVisibility(View.GONE);
                hideLayout(mChooseBookView);
                recyclerView.setAdapter(mRecyclerAdapterKnowledge);
                displayRecyclerView(mRecyclerAdapterKnowledge);
            }
            mMaterialView.setChecked(false);
        }
    }

    /**
     * The checked state marks whether anything is chosen. For example, 0 singles and 3 videos
     * fills the template with 0 and 3 and sets it checked, because only both counts being zero or
     * less unchecks it.
     */
    private void updateTotalCount(int singleCount, int videoCount) {
        mTotalCount.setText(getString(R.string.assignment_tree_total_count, singleCount, videoCount));
        if ((singleCount <= 0) && (videoCount <= 0)) {
            mTotalCount.setChecked(false);
        } else {
            mTotalCount.setChecked(true);
        }
    }

    void requestBookVersion() {
        // Only one version request runs at a time. The list stays invisible until a successful
        // response arrives.
        if (mGetVersionRequest != null) {
            mGetVersionRequest.cancel();
        }

        mBookListView.setVisibility(View.INVISIBLE);
        mGetVersionRequest = Requests.getInstance().getBookTree(mCallback.getSubject()
                , new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Also reached with a null error from the non-success branch below, so
                        // onNetWorkError must handle a null error.
                        mGetVersionRequest.cancel();
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {

                        int code = response.optInt("code");

                        // Codes 1 and 2 both count as success. Code 2 also carries a message that
                        // is shown as a toast before the data is used.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            mBookListView.setVisibility(View.VISIBLE);
                            BookTree bookTree = Utils.jsonToolGetObject(response.toString(), BookTree.class);

                            // A subject with no textbooks switches straight to the knowledge-only
                            // layout and does not cache the tree in the host.
                            if (bookTree.books.size() == 0) {
                                showZhiShiDianUI();
                            } else {
                                head_title_layout.setVisibility(View.VISIBLE);
                                mCallback.setBookTree(bookTree);
                                initBookTreeView(bookTree);
                            }
                        } else {
                            // Any other code shows the server message if there is one, then shares
                            // the error path.
                            String msg = response.optString("msg");

                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }
                });
        Requests.add(mGetVersionRequest);
    }

    /**
     * Forces knowledge mode without going through onClick. It also hides the tab header and gives
     * the head view a fixed title, so the textbook tab cannot be reached again.
     */
    private void showZhiShiDianUI() {
        mKnowledgeView.setChecked(true);
        mRlTextbook.setVisibility(View.GONE);
        hideLayout(mChooseBookView);
        recyclerView.setAdapter(mRecyclerAdapterKnowledge);
        displayRecyclerView(mRecyclerAdapterKnowledge);
        mMaterialView.setChecked(false);
        head_title_layout.setVisibility(View.GONE);
        mHeadView.setTitle(R.string.assignment_textbook_knowledge);
    }

    /**
     * Restores the earlier selection by checking the version whose id matches the host's stored
     * textbook version, then selects a grade through bookVersionChecked.
     */
    private void initBookTreeView(BookTree bookTree) {
        try {
            mBookAdapter.setItemList(bookTree.books);
            mBookAdapter.setCheckedItemId(mCallback.getTextbookVersion());
            BookTree.Book selectBook = mBookAdapter.getCheckedItem();
            if (bookTree.books.size() == 0) {
                showZhiShiDianUI();
            } else {
                head_title_layout.setVisibility(View.VISIBLE);
                // An index of -1 marks a selection made by code rather than by a tap on the
                // version list.
                bookVersionChecked(-1, selectBook);
            }
        } catch (Exception e) {
            if (getActivityContext() != null) {
                String error = getString(R.string.get_textbook_failed);
                if (Requests.DEBUG_ENABLED) {
                    error += " " + e.getMessage();
                }
                CloudToast.create(getActivityContext(), error, 3500).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels image loads tagged with this fragment's TAG so they do not outlive it.
        Image.getInstance().getRequestQueue().cancelAll(TAG);
    }

    /**
     * Maps the adapter's status to the shared ContentView: error view, empty view, or the list
     * itself.
     */
    private void displayRecyclerView(RecyclerAdapter recyclerAdapter) {

        if (recyclerAdapter.getStatus() == RecyclerAdapter.GONE_WITH_ERROR) {
            mContentView.showErrorView();
        } else if (recyclerAdapter.getStatus() == RecyclerAdapter.GONE_WITH_EMPTY) {
            mContentView.showEmptyView();
        } else {
            mContentView.showContentView();
        }
    }


    void requestCategoryTreeAndHead() {
        // The header text is refreshed from the host even when no request follows.
        mGradeText.setText(mCallback.getTextbookVersionName() + " " + mCallback.getTextbookName());
        // Before a grade has been chosen there is no textbook id, so no tree can be requested and
        // the loading view is not shown.
        if (mCallback.getTextbook() == null || mCallback.getTextbook().equals("")) { // first enter, not load tree data
            return;
        }
        if (mTreeRequest != null) {
            mTreeRequest.cancel();
        }
        // Both tree requests share one ContentView. Whichever one finishes decides what is shown,
        // based on the checked tab.
        mContentView.showLoadingView();
        mTreeRequest = Requests.getInstance().getCategoryTree(mCallback.getTextbook(), mCallback.getSubject(),
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure is always recorded on the textbook adapter. The error view
                        // appears only if the textbook tab is active; otherwise the knowledge
                        // adapter's own state is redisplayed so that tab is not covered.
                        mTreeRequest = null;
                        mRecyclerAdapter.setStatus(RecyclerAdapter.GONE_WITH_ERROR);
                        if (mMaterialView.isChecked()) {
                            mContentView.showErrorView();
                        } else {
                            displayRecyclerView(mRecyclerAdapterKnowledge);
                        }
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            // The root node is reused and emptied in place, then rebuilt from the
                            // "tree" array. Passing true to addAll replaces every row, so stale
                            // expanded rows from the previous textbook disappear.
                            NodeItem tree = mRecyclerAdapter.mTree;
                            tree.clear();
                            JSONArray arr = response.optJSONArray("tree");
                            // For example, [{ID:"a", children:[{ID:"b"}]}] gives the root one
                            // child a at level 0, and a one child b at level 1. Only a is shown
                            // until it is expanded.
                            parseItems(0, tree, arr);
                            mRecyclerAdapter.addAll(0, tree.children, true);
                            // Status is set before displayRecyclerView reads it. An empty tree
                            // shows the empty view rather than a blank list.
                            if (mRecyclerAdapter.getItemCount() == 0) {
                                mRecyclerAdapter.setStatus(RecyclerAdapter.GONE_WITH_EMPTY);
                            } else {
                                mRecyclerAdapter.setStatus(RecyclerAdapter.VISIBLE);
                            }
                            if (mMaterialView.isChecked()) {
                                displayRecyclerView(mRecyclerAdapter);
                            } else {
                                displayRecyclerView(mRecyclerAdapterKnowledge);
                            }
                            // Cleared only after success, so onErrorClick and later calls see no
                            // pending request.
                            mTreeRequest = null;
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }

                            onErrorResponse(null);
                        }
                    }

                    // Depth-first recursion. Each child gets level + 1 and a back reference to its
                    // parent. Non-object entries are skipped. A node's children list is created
                    // only when it has at least one object child, with capacity equal to the array
                    // length.
                    private void parseItems(int level, NodeItem node, JSONArray arr) {
                        if (Jsons.isEmpty(arr)) {
                            return;
                        }
                        int length = arr.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject obj = arr.optJSONObject(i);
                            if (obj != null) {
                                NodeItem childNode = new NodeItem(level, NodeViewHolder.ITEM_VIEW_TYPE, node
                                        , obj.optString("ID"), obj.optString("Name"), obj.optString("parent_code"), obj.optBoolean("isPoint"));
                                if (node.children == null) {
                                    node.children = Lists.newArrayList(length);
                                }
                                node.children.add(childNode);
                                parseItems(level + 1, childNode, obj.optJSONArray("children"));
                            }
                        }
                    }
                });
        Requests.add(mTreeRequest);
    }

    void requestCategoryKnowledgeTree() {
        // Unlike the textbook tree, this request needs only the subject, so it runs even before a
        // textbook is chosen.
        if (mTreeRequestKnowledge != null) {
            mTreeRequestKnowledge.cancel();
        }
        mContentView.showLoadingView();
        mTreeRequestKnowledge = Requests.getInstance().getKnowledgeTree(mCallback.getSubject(), new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The mirror of the textbook error path. The error view is shown directly only
                // when the knowledge tab is active.
                mTreeRequestKnowledge = null;
                mRecyclerAdapterKnowledge.setStatus(RecyclerAdapter.GONE_WITH_ERROR);
                if (mMaterialView.isChecked()) {
                    displayRecyclerView(mRecyclerAdapter);
                } else {
                    mContentView.showErrorView();
                }
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    // Same rebuild as the textbook tree, but into the knowledge adapter's root.
                    // The rows are replaced and the status is set before display.
                    NodeItem tree = mRecyclerAdapterKnowledge.mTree;
                    tree.clear();
                    JSONArray arr = response.optJSONArray("tree");
                    parseItems(0, tree, arr);
                    mRecyclerAdapterKnowledge.addAll(0, tree.children, true);
                    if (mRecyclerAdapterKnowledge.getItemCount() == 0) {
                        mRecyclerAdapterKnowledge.setStatus(RecyclerAdapter.GONE_WITH_EMPTY);
                    } else {
                        mRecyclerAdapterKnowledge.setStatus(RecyclerAdapter.VISIBLE);
                    }
                    if (mMaterialView.isChecked()) {
                        displayRecyclerView(mRecyclerAdapter);
                    } else {
                        displayRecyclerView(mRecyclerAdapterKnowledge);
                    }
                    mTreeRequestKnowledge = null;
                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                }
            }

            // A duplicate of the textbook parser: recursive, level increasing by one per depth,
            // and children lists created lazily.
            private void parseItems(int level, NodeItem node, JSONArray arr) {
                if (Jsons.isEmpty(arr)) {
                    return;
                }
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        NodeItem childNode = new NodeItem(level, NodeViewHolder.ITEM_VIEW_TYPE, node
                                , obj.optString("ID"), obj.optString("Name"), obj.optString("parent_code"), obj.optBoolean("isPoint"));
                        if (node.children == null) {
                            node.children = Lists.newArrayList(length);
                        }
                        node.children.add(childNode);
                        parseItems(level + 1, childNode, obj.optJSONArray("children"));
                    }
                }
            }
        });
        Requests.add(mTreeRequestKnowledge);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // An open chooser panel is closed first. Only a second back press leaves the screen.
        // Returning true always marks the press as handled.
        if (mChooseBookView.getVisibility() == View.VISIBLE) {
            hideLayout(mChooseBookView);
        } else {
            super.onActivityBackPressed();
        }

        return true;
    }

    @Override
    public void onErrorClick(View view) {
        // Only a tree with no rows is retried, so a tree that loaded is not fetched again. The
        // textbook request still returns early when no textbook is chosen.
        if (mRecyclerAdapterKnowledge.getItemCount() == 0) {
            requestCategoryKnowledgeTree();
        }
        if (mRecyclerAdapter.getItemCount() == 0) {
            requestCategoryTreeAndHead();
        }
    }

    @Override
    public void bookVersionChecked(int index, BookTree.Book selectedBook) {
        try {
            // The grade list is shown for the tapped version. A stored non-negative Seq chooses
            // the grade by sequence; otherwise it is matched by the stored textbook id.
            if (selectedBook != null) {
                mGradeText.setText(selectedBook.name + " ");
            }
            mGradeListView.setVisibility(View.VISIBLE);
            mGradeAdapter.setTextBook(selectedBook);
            if (mCallback.getTextBookSeq() < 0) {
                mGradeAdapter.setCheckedItemId(mCallback.getTextbook());
            } else {
                mGradeAdapter.setCheckedItem(mCallback.getTextBookSeq());
            }
            BookTree.BookVersion selectVersion = mGradeAdapter.getCheckedItem();
            // The host's five selection fields are written together, and only when both a version
            // and a grade resolved. Otherwise the header shows just the version name and the
            // earlier choice stays.
            if (selectVersion != null && selectedBook != null) { // 如果选出了默认值才赋值，并没有应选一个年级
                mCallback.setTextBookSeq(selectVersion.Seq);
                mCallback.setTextbookVersion(selectedBook.id);
                mCallback.setTextbookVersionName(selectedBook.name);
                mCallback.setTextbook(selectVersion.ID);
                mCallback.setTextbookName(selectVersion.Name);
                mGradeText.setText(mCallback.getTextbookVersionName() + " " + mCallback.getTextbookName());
            }
        } catch (Exception e) {
            if (getActivityContext() != null) {
                String error = getString(R.string.get_textbook_failed);
                if (Requests.DEBUG_ENABLED) {
                    error += " " + e.getMessage();
                }
                CloudToast.create(getActivityContext(), error, 3500).show();
            }
        }
    }

    @Override
    public void gradeItemChecked(int position, BookTree.Book book, BookTree.BookVersion bookVersion) {
        // Re-tapping the current grade does nothing and leaves the panel open. A new grade is
        // stored, and closing the panel triggers onLayoutHide, which reloads the textbook tree for
        // it.
        if (book != null && bookVersion != null && !bookVersion.ID.equals(mCallback.getTextbook())) {// 选择不同的课本
            mCallback.setTextBookSeq(bookVersion.Seq);
            mCallback.setTextbookVersion(book.id);
            mCallback.setTextbookVersionName(book.name);
            mCallback.setTextbook(bookVersion.ID);
            mCallback.setTextbookName(bookVersion.Name);
            mGradeText.setText(mCallback.getTextbookVersionName() + " " + mCallback.getTextbookName());
            hideLayout(mChooseBookView);
        }
    }

    @Override
    @Deprecated
    public void onShowQuesListClick(JSONObject jsonObject, String title) {
        // The query JSON built by RecyclerAdapter.export already carries parent_code and isPoint.
        // The unchecked material tab tells the host the node came from the knowledge tree.
        mCallback.setQueryJSON(jsonObject);
        mCallback.setExerciseName(title);
        mCallback.showAssignmentsSinglePreviewFragment(this, !mMaterialView.isChecked());
    }

    @Override
    public void onShowQuesListClick02(JSONObject jsonObject, String title, String parentCode, boolean isPoint) {
        mCallback.setQueryJSON(jsonObject);
        mCallback.setExerciseName(title);
        mCallback.showAssignmentsSinglePreviewFragment(this, !mMaterialView.isChecked());
    }


    private void showLayout(final View layout) {
        // A show request is ignored while an animation on the panel is still running, and does
        // nothing if the panel is already visible.
        Animation anim1 = layout.getAnimation();
        if (anim1 != null) {
            if (anim1.hasStarted() && !anim1.hasEnded()) {
                return;
            }
        }
        layout.setAnimation(null);
        if (layout.getVisibility() == View.VISIBLE) {
            return;
        }
        // The panel is made visible before animating so the slide and fade can draw. The
        // AnimationSet is built with false so each child animation keeps its own interpolator.
        layout.setVisibility(View.VISIBLE);

        Animation anim2 = AnimationUtils.loadAnimation(getActivityContext(), R.anim.in_fade);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.clearAnimation();
                layout.setVisibility(View.VISIBLE);
                // The change indicator flips only when the animation ends, so it tracks the
                // panel's finished state.
                mTextbookChangeView.setChecked(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation anim3 = AnimationUtils.loadAnimation(getActivityContext(), R.anim.in_top_to_bottom);
        AnimationSet animSet = new AnimationSet(false);
        animSet.addAnimation(anim3);
        animSet.addAnimation(anim2);
        layout.startAnimation(animSet);
        onLayoutShow();
    }

    public void hideLayout(final View layout) {
        // The panel stays visible while it animates out and is set to GONE only when the animation
        // ends.
        if (layout.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation anim2 = AnimationUtils.loadAnimation(getActivityContext(), R.anim.out_fade);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.clearAnimation();
                layout.setVisibility(View.GONE);
                mTextbookChangeView.setChecked(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation anim3 = AnimationUtils.loadAnimation(getActivityContext(), R.anim.out_bottom_to_top);
        AnimationSet animSet = new AnimationSet(false);
        animSet.addAnimation(anim3);
        animSet.addAnimation(anim2);
        layout.startAnimation(animSet);
        // Runs when the hide animation starts, not when it ends, so the tree request begins at
        // once.
        onLayoutHide();
    }

    private void onLayoutShow() {
    }

    /**
     * Every close of the panel reloads the textbook tree, including closes caused by switching to
     * the knowledge tab. It returns early if no textbook is chosen yet.
     */
    private void onLayoutHide() {
        requestCategoryTreeAndHead();
    }


    /**
     * The host activity's contract. It keeps the selection across fragment instances. In this
     * fragment, a negative getTextBookSeq means no grade sequence is stored, so the grade is
     * matched by textbook id instead.
     */
    public interface Callback {
        int getSubject();

        BookTree getBookTree();

        void setBookTree(BookTree tree);

        boolean getNeedRefresh();

        void setNeedRefresh(boolean need);

        void setExerciseName(CharSequence name);

        void setQueryJSON(JSONObject jsonObject);

        void updateTextbookByJson(BookTree.Book book);

        Map<String, Single> getSingleQuestions();

        Map<String, Video> getVideoQuestions();

        void showAssignmentsSinglePreviewFragment(AssignmentsTextbookFragment fragment, boolean isKnowledge);

        void showPreviewFragment(AssignmentsTextbookFragment fragment);

        void setTextbook(String s);

        int getTextBookSeq();

        void setTextBookSeq(int Seq);

        String getTextbook();

        String getTextbookName();

        String getTextbookVersion();

        String getTextbookVersionName();

        void setTextbookVersion(String s);

        void setTextbookName(String name);

        void setTextbookVersionName(String name);
    }

    /**
     * A video row tied to its NodeItem. Unlike the other fields, only isChecked can change after
     * construction.
     */
    static class VideoItem extends Item {
        final int site;
        final NodeItem node;
        final String html;
        final String video;
        final String thumbnail;
        final String title;
        boolean isChecked = false;

        VideoItem(int level, int type, NodeItem node, int site
                , String html, String video, String thumbnail, String title) {
            super(level, type);
            this.site = site;
            this.node = node;
            this.html = html;
            this.video = video;
            this.thumbnail = thumbnail;
            this.title = title;
        }
    }

    /**
     * One node of a category tree. Equality and hash use only id, so two nodes with the same id
     * compare equal whatever their name or level.
     */
    static class NodeItem extends Item {

        final NodeItem mNode;
        final String id;
        final String name;
        final String parent_code;
        final boolean isPoint;
        /**
         * Sent as "count" by RecyclerAdapter.exportJSONArray, so every exported node asks for 10
         * exercises unless this value is changed.
         */
        int selectedCount = 10;
        /**
         * Every node starts collapsed. syncNodeState flips this and adds or removes the child rows
         * to match.
         */
        boolean collapsed = true;
        List<NodeItem> children;
        List<VideoItem> videos;

        NodeItem(int level, int type, NodeItem node, String id, String name, String parent_code, boolean isPoint) {
            super(level, type);
            mNode = node;
            this.id = id;
            this.name = name;
            this.parent_code = parent_code;
            this.isPoint = isPoint;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof NodeItem)) return false;

            NodeItem that = (NodeItem) o;

            return Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }

        /**
         * Empties the lists in place and keeps the list objects, so a cleared root is refilled by
         * parseItems without a new allocation.
         */
        public void clear() {
            if (children != null) {
                children.clear();
            }
            if (videos != null) {
                videos.clear();
            }
        }
    }


    /**
     * level sets the row indent and type selects the view holder. The root uses level -1 and is
     * never displayed.
     */
    static class Item {
        final int level;
        final int type;

        Item(int level, int type) {
            this.level = level;
            this.type = type;
        }
    }

    /**
     * Binds one tree row. Tapping the row expands or collapses it, and tapping the choose icon
     * opens the question list for that node.
     */
    public static class NodeViewHolder extends BaseViewHolder implements View.OnClickListener {
        public static final int ITEM_VIEW_TYPE = 0;
        private final View mContainer;
        private final CheckedImageView mIndicator;
        private final TextView mTextView;
        private final CheckedImageView mChooseView;
        private NodeItem mRequestNode;

        public static NodeViewHolder getInstance(Context context, ViewGroup parent, RecyclerAdapter adapter) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_recycler_item_parent, parent, false);
            return new NodeViewHolder(view, adapter);
        }

        public NodeViewHolder(View itemView, RecyclerAdapter adapter) {
            super(itemView, adapter);
            mContainer = findView(R.id.container);
            mContainer.setOnClickListener(this);
            mIndicator = findView(R.id.indicator);
            mTextView = findView(R.id.name);
            mChooseView = findView(R.id.view_ques);
            mChooseView.setOnClickListener(this);
        }

        @Override
        public void bind(Item item, int position) {
            NodeItem node = (NodeItem) item;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mIndicator.getLayoutParams();
            // The indent grows with depth. For example, a level 2 node with a 16px base unit gets
            // a 32px left margin, and top-level nodes get 0.
            params.leftMargin = node.level * getBasePaddingUnit();
            mIndicator.setLayoutParams(params);
            mTextView.setText(getContext().getString(R.string.assignment_tree_item, node.name));
            mIndicator.setChecked(!node.collapsed);
            // A node with no children shows a plain dot. Other nodes get the checkable indicator
            // that marks expanded or collapsed.
            if (Lists.isEmpty(node.children)) {
                mIndicator.setImageResource(R.drawable.ic_circle_blue);
            } else {
                mIndicator.setImageResource(R.drawable.bg_tree_checkable_indicator);
            }
            // setSelection overrides the indicator state set just above. An expanded node that has
            // a children list and no videos shows a checked indicator and hides the choose icon;
            // any other case shows the choose icon.
            if ((null != node.children) && node.videos == null) {
                setSelection(node.collapsed, 0);
            } else {
                setSelection(node.collapsed, 1);
            }
        }

        private void setSelection(boolean status, int isdisplay) {
            if (!status) {
                if (isdisplay == 0) {
                    mIndicator.setChecked(true);
                    mChooseView.setVisibility(View.INVISIBLE);
                } else {
                    mIndicator.setChecked(false);
                    mChooseView.setVisibility(View.VISIBLE);
                }
            } else {
                mIndicator.setChecked(false);
                mChooseView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // getItem maps a negative position to the first row when the list is not empty.
            final int position = getAdapterPosition();
            RecyclerAdapter adapter = mAdapter;
            NodeItem node = (NodeItem) adapter.getItem(position);
            Context context = v.getContext();
            if (v == mContainer) {
                syncNodeState(context, !node.collapsed, position, node, adapter);
            } else if (v == mChooseView) {
                try {
                    // With isInsert false the query holds a single entry for this node alone, not
                    // one per descendant leaf.
                    JSONObject json = adapter.export(node, false);
                    String exerTitle = node.name;
                    adapter.onShowQuesList02(json, exerTitle, node.parent_code, node.isPoint);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Expanding inserts only the direct children after the node. Their own children stay
         * hidden until each one is expanded.
         */
        void syncNodeState(Context context, boolean collapsed, int position, NodeItem node, RecyclerAdapter adapter) {
            if (!collapsed) {
                node.collapsed = false;
                adapter.notifyItemChanged(position);
                if (!Lists.isEmpty(node.children)) {
                    adapter.addAll(position + 1, node.children);
                }
            } else {
                node.collapsed = true;
                adapter.notifyItemChanged(position);
                // Visible descendants form one contiguous block after the node. Collapsing each
                // expanded child first removes its rows from position + 1, then the direct
                // children are removed there. For example, a node at 3 with an expanded child A
                // (two rows under it) and a child B: A's pass removes 2 rows, the parent's removes
                // 2 more, and all four rows go.
                if (!Lists.isEmpty(node.children)) {
                    int count = node.children.size();
                    for (int i = 0; i < count; i++) {
                        NodeItem child = node.children.get(i);
                        if (!child.collapsed) {
                            syncNodeState(context, true, position, child, adapter);
                        }
                    }
                    adapter.removeAll(position + 1, count);
                }
            }
        }
    }

    /**
     * Base class for the adapter's view holders. It keeps the owning adapter so click handlers can
     * read rows and send selections back.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        protected RecyclerAdapter mAdapter;
        protected int mBasePaddingUnit;

        public BaseViewHolder(View itemView, RecyclerAdapter adapter) {
            super(itemView);
            mAdapter = adapter;
        }

        /**
         * The cast is unchecked, so a wrong target type fails only where the result is used.
         */
        protected <T extends View> T findView(@IdRes int id) {
            return ((T) itemView.findViewById(id));
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        protected int getBasePaddingUnit() {
            // Zero means the dimension is not loaded yet. It is read once per holder and then
            // cached.
            if (mBasePaddingUnit == 0) {
                mBasePaddingUnit = getContext().getResources().getDimensionPixelSize(R.dimen.tree_left_base_padding_size);
            }
            return mBasePaddingUnit;
        }

        public abstract void bind(Item item, int position);
    }

    /**
     * Keeps the visible rows as one flat list built from the mTree hierarchy. It also holds a
     * status value that the fragment sets and reads to choose the ContentView state.
     */
    static class RecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        public static final int VISIBLE = 0;
        public static final int GONE_WITH_ERROR = 1;
        public static final int GONE_WITH_EMPTY = 2;
        private final int mSubject;
        private boolean mIsKnowledge = false;
        private final List<Item> mItems = Lists.newArrayList();
        /**
         * The hidden root. Its children are the top-level rows, and the response handlers rebuild
         * it in place.
         */
        private final NodeItem mTree = new NodeItem(-1, 0, null, "tree", "", null, false);

        private int mStatus = VISIBLE;
        private CategoryTreeListener mListener;

        RecyclerAdapter(int subject, boolean isKnowledge, CategoryTreeListener listener) {
            mSubject = subject;
            mIsKnowledge = isKnowledge;
            mListener = listener;
        }

        /**
         * A negative position returns the first row when there is one. With an empty list, any
         * position fails at the list lookup.
         */
        private Item getItem(int position) {
            return position < 0 && mItems.size() > 0 ? mItems.get(0) : mItems.get(position);
        }

        private List<Item> getItems() {
            return mItems;
        }

        public boolean isKnowledge() {
            return mIsKnowledge;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            switch (viewType) {
                case NodeViewHolder.ITEM_VIEW_TYPE:
                    return NodeViewHolder.getInstance(context, parent, this);
                default:
                    throw new IllegalArgumentException("Unknown view type " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bind(getItem(position), position);
        }

        @Override
        public int getItemViewType(int position) {
            Item item = getItem(position);
            // NodeViewHolder is the only view type created here. Any other type makes
            // onCreateViewHolder throw.
            return item != null ? item.type : NodeViewHolder.ITEM_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public void addAll(int position, List<? extends Item> items) {
            addAll(position, items, false);
        }

        /**
         * With clear set, the whole list is replaced from index 0 and fully redrawn. Otherwise
         * rows are inserted at position and only that range is reported; callers in this file pass
         * a non-empty list in that case.
         */
        public void addAll(int position, List<? extends Item> items, boolean clear) {
            if (clear) {
                mItems.clear();
                position = 0;
            }
            if (!Lists.isEmpty(items)) {
                mItems.addAll(position, items);
            }
            if (clear) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(position, items.size());
            }
        }

        public void removeAll(int position, int itemCount) {
            // Each removal happens at the same index, so later rows shift into it. The size check
            // stops removal when fewer rows remain than requested.
            for (int i = 0; i < itemCount; i++) {
                if (mItems.size() > position) {
                    mItems.remove(position);
                }
            }
            notifyItemRangeRemoved(position, itemCount);
        }

        /**
         * Wraps the entries in {"query": [...], "page": 0}. For a leaf with id "x" the result is
         * {"query":[{"type":"exercise","id":"x","count":10,"parent_code":…,"isPoint":…}],"page":0}.
         */
        public JSONObject export(NodeItem node, boolean isInsert) throws JSONException {
            if (node == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            JSONArray arr = exportJSONArray(node, isInsert);
            if (!Jsons.isEmpty(arr)) {
                json.put("query", arr);
                json.put("page", 0);
            }
            return json;
        }

        private JSONArray exportJSONArray(NodeItem node, boolean isInsert) throws JSONException {
            if (node == null) {
                return null;
            }
            JSONArray arr = new JSONArray();
            // With isInsert, children are walked recursively and their entries flattened into one
            // array, so a branch contributes only its leaves' entries. For example, a node with
            // two leaf children yields two entries and none for itself.
            if (isInsert && !Lists.isEmpty(node.children)) {
                for (NodeItem child : node.children) {
                    JSONArray subArr = exportJSONArray(child, isInsert);
                    if (subArr != null) {
                        for (int i = 0; i < subArr.length(); i++) {
                            arr.put(subArr.get(i));
                        }
                    }
                }
            }

            // A node with no children, or any node when isInsert is false, contributes exactly one
            // exercise entry of its own. The returned array therefore always has at least one
            // entry.
            if (Jsons.isEmpty(arr)) {
                JSONObject json = new JSONObject();
                json.put("type", "exercise");
                json.put("id", node.id);
                json.put("count", node.selectedCount);
                json.put("parent_code", node.parent_code);
                json.put("isPoint", node.isPoint);
                arr.put(json);
            }
            return arr;
        }

        /**
         * 使用 onShowQuesList02
         *
         * @param jsonObject
         * @param title
         */
        @Deprecated
        public void onShowQuesList(JSONObject jsonObject, String title) {
            // Forwards only when a listener was given at construction.
            if (mListener != null) {
                mListener.onShowQuesListClick(jsonObject, title);
            }
        }

        /**
         * Forwards the node's query, title, parent_code and isPoint to the listener when one is
         * set.
         */
        public void onShowQuesList02(JSONObject jsonObject, String title, String parentCode, boolean isPoint) {
            if (mListener != null) {
                mListener.onShowQuesListClick02(jsonObject, title, parentCode, isPoint);
            }
        }

        /**
         * One of VISIBLE, GONE_WITH_ERROR or GONE_WITH_EMPTY. The fragment sets it after each tree
         * response, and displayRecyclerView reads it when showing this adapter.
         */
        public int getStatus() {
            return mStatus;
        }

        public void setStatus(int status) {
            mStatus = status;
        }
    }
}
