/*
 * Shows a chapter tree for self-study as a collapsible list and reports the user's choices to the
 * host activity. Each time the fragment resumes it fetches the category tree for the textbook and
 * subject the host supplies, parses the JSON recursively into NodeItem objects under the adapter's
 * hidden root, and shows only the top level. Tapping a row expands or collapses it by inserting or
 * removing that node's child rows in the adapter's flat list. Tapping a leaf's choose view builds
 * a query JSON and ends in the Callback opening the study card screen. The host activity must
 * implement Callback before attaching.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PaperDetail;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.SelfStudySelectChapterAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.DividerItemDecoration;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Jsons;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfStudySelectChapterFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener, HeadView.HeadRightViewClickListener, ContentView.ContentListener, CategoryTreeListener {

    private HeadView mHeadView;
    public static final String TAG = "SelfStudySelectChapterFragment";

    /**
     * Takes no arguments, because every input comes from the host activity through Callback.
     */
    public static SelfStudySelectChapterFragment newInstance() {
        SelfStudySelectChapterFragment fragment = new SelfStudySelectChapterFragment();
        return fragment;
    }

    private ContentView mContentView;
    private ListView mListView;
    private SelfStudySelectChapterAdapter mTreeListViewAdapter;
    /**
     * The request still in flight, or null. It is kept so a new load can cancel the old one, and
     * it is cleared once a response or an error arrives.
     */
    private Request mTreeRequest;
    private Callback mCallback;
    private List<PaperDetail> mPaperDetails = new ArrayList<PaperDetail>();
    private RecyclerView recyclerView;
    private RecyclerAdapter mRecyclerAdapter;

    /**
     * Fails fast with IllegalArgumentException when the host does not implement Callback, so later
     * code can use mCallback without a null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity should implement the SelfStudySelectChapterFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_selfstudy_selectchapter, container, false);
    }

    /**
     * Runs after onAttach, so mCallback is already set here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        mHeadView.setRightViewClickListener(this);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        recyclerView = findView(R.id.content_content);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivityContext(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivityContext()));

        // The subject code is parsed as a decimal int, so a non-numeric code throws
        // NumberFormatException here. The adapter reports leaf clicks back to this fragment as its
        // CategoryTreeListener.
        mRecyclerAdapter = new RecyclerAdapter(Integer.parseInt(mCallback.getSubjectCode()), false, this);
        recyclerView.setAdapter(mRecyclerAdapter);
    }

    /**
     * Runs on every resume, so the tree is fetched again and the list returns to a fully collapsed
     * top level.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        mHeadView.setRightText(mCallback.getTextbookName());
        requestCategoryTreeAndHead();
    }

    /**
     * 获取知识树和头，知识树是最里面的几个小列表
     */
    private void requestCategoryTreeAndHead() {
        // Cancelling first means only the newest response can fill the list.
        if (mTreeRequest != null) {
            mTreeRequest.cancel();
        }
        mContentView.showLoadingView();
        Requests.add(mTreeRequest = Requests.getInstance().getCategoryTree(mCallback.getTextbook(), Integer.parseInt(mCallback.getSubjectCode()),
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 both count as success, and code 2 also shows the server
                        // message for 3500 ms. Any other code shows the message, if there is one,
                        // and is then handled like a network error.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            // The root node is reused. Clearing it before parsing keeps old nodes
                            // from mixing with the new ones, and addAll with clear set to true
                            // swaps the visible rows for the new top level only.
                            NodeItem tree = mRecyclerAdapter.mTree;
                            tree.clear();
                            JSONArray arr = response.optJSONArray("tree");
                            parseItems(0, tree, arr);
                            mRecyclerAdapter.addAll(0, tree.children, true);
                            mContentView.showContentView();
                            mTreeRequest = null;
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }

                    // Builds the subtree depth-first and gives each node its depth as its level.
                    // For example, a chapter with two sections becomes a level-0 node whose
                    // children list holds two level-1 nodes. Every new node starts collapsed with
                    // type 0. A node's children list is created only when it gets its first child,
                    // so leaves keep a null list.
                    private void parseItems(int level, NodeItem node, JSONArray arr) {
                        if (!Jsons.isEmpty(arr)) {
                            int length = arr.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = arr.optJSONObject(i);
                                if (obj != null) {
                                    NodeItem childNode = new NodeItem(level, 0, node, obj.optString("ID"), obj.optString("Name"));
                                    // The list is sized to the JSON array's length, which can be
                                    // more than the number of objects actually added when some
                                    // entries are not objects.
                                    if (node.children == null) {
                                        node.children = Lists.newArrayList(length);
                                    }
                                    node.children.add(childNode);
                                    parseItems(level + 1, childNode, obj.optJSONArray("children"));
                                }
                            }
                        }
                    }

                    // Also reached directly for server error codes, and then error is null.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mTreeRequest = null;
                        mContentView.showErrorView();//请求失败才出现的view
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                }));
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * The right side of the header shows the textbook name, and tapping it asks the host to show
     * the grade screen.
     */
    @Override
    public void onRightViewClick(TextView view) {
        mCallback.showStudyGradeFragment(this);
    }

    /**
     * Hands the back press to the activity and returns true, so the event counts as handled. The
     * header's left button uses the same path.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onErrorClick(View view) {
    }

    /**
     * Reached through the adapter when a leaf's choose view is tapped, and asks the host to open
     * the study card screen.
     */
    @Override
    public void onShowQuesListClick(JSONObject jsonObject, String title) {
        mCallback.showStudyCardFragment(this);
    }

    @Override
    public void onShowQuesListClick02(JSONObject jsonObject, String title, String parentCode, boolean isPoint) {
        mCallback.showStudyCardFragment(this);
    }

    public interface Callback {
        String getTextbook();

        String getTextbookName();

        String getSubjectCode();

        void showStudyGradeFragment(SelfStudySelectChapterFragment fragment);

        void showStudyCardFragment(SelfStudySelectChapterFragment fragment);
    }

    /**
     * The base for every row in the flat list. type picks the view holder and level sets the
     * indent.
     */
    static class Item {

        final int type;
        final int level;

        Item(int level, int type) {
            this.level = level;
            this.type = type;
        }
    }

    /**
     * A tree node. mNode points to the parent, collapsed records whether its children are hidden,
     * and selectedCount, which defaults to 10, is the question count that export sends.
     */
    static class NodeItem extends Item {

        final NodeItem mNode;

        final String id;
        final String name;
        List<NodeItem> children;

        boolean collapsed;
        List<VideoItem> videos;

        NodeItem(int level, int type, NodeItem node, String id, String name) {
            super(level, type);
            collapsed = true;
            mNode = node;
            this.id = id;
            this.name = name;
        }

        /**
         * Two nodes are equal when their ids match, whatever their level, name or place in the
         * tree. hashCode uses the same id, so the two agree.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NodeItem)) return false;

            NodeItem nodeItem = (NodeItem) o;

            return Objects.equals(id, nodeItem.id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }

        //记录选择几道题
        int selectedCount = 10;

        /**
         * Empties the lists but keeps the list objects, so a node that had children keeps a
         * non-null, empty children list.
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

    static class VideoItem extends Item {

        final int site;
        final NodeItem node;
        final String html;
        final String video;
        final String thumbnail;
        final String title;
        boolean isChecked = false;


        VideoItem(int level, int type, NodeItem node, int site, String html, String video, String thumbnail, String title) {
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
     * Holders keep a reference to the adapter so that clicks can read and change the flat list.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        protected int mBasePaddingUnit;
        protected RecyclerAdapter mAdapter;

        public BaseViewHolder(View itemView, RecyclerAdapter adapter) {
            super(itemView);
            mAdapter = adapter;
        }

        protected <T extends View> T findView(@IdRes int id) {
            return (T) itemView.findViewById(id);
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        /**
         * Loads the indent unit in pixels once and caches it. A value of 0 is taken to mean it has
         * not been loaded yet.
         */
        protected int getBasePaddingUnit() {
            if (mBasePaddingUnit == 0) {
                mBasePaddingUnit = getContext().getResources().getDimensionPixelSize(R.dimen.tree_left_base_padding_size);
            }

            return mBasePaddingUnit;
        }


        public abstract void bind(Item item, int position);
    }

    /**
     * Binds NodeItem rows. Tapping the container toggles expansion, and tapping the choose view
     * starts a question query for that node.
     */
    public static class NodeViewHolder extends BaseViewHolder implements View.OnClickListener {

        private final View mContainer;
        private final CheckedImageView mIndicator;

        private final TextView mTextView;
        private final TextView mChooseView;


        public static final int ITEM_VIEW_TYPE = 0;
        private NodeItem mRequestNode;
        public static NodeViewHolder getInstance(Context context, ViewGroup parent, RecyclerAdapter adapter) {

            View view = LayoutInflater.from(context).inflate(R.layout.view_selfstudy_treelist_item_parent, parent, false);
            NodeViewHolder holder = new NodeViewHolder(view, adapter);
            return holder;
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

        /**
         * Every item bound here must be a NodeItem, because the cast fails for any other Item.
         */
        @Override
        public void bind(Item item, int position) {
            NodeItem node = (NodeItem) item;
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mIndicator.getLayoutParams();
            // The indicator's left margin grows with depth. For example, a level-2 node gets 2 ×
            // unit pixels plus 15 dp converted to pixels, while a level-0 node gets only the 15
            // dp.
            params.leftMargin = node.level * getBasePaddingUnit() + Utils.dip2px(getContext(), (float) Math.floor(15));
            mIndicator.setLayoutParams(params);
            mTextView.setText(getContext().getString(R.string.assignment_tree_item, node.name));
            mIndicator.setChecked(!node.collapsed);
            // Nodes with no children get a static icon. Only nodes with children get the checkable
            // indicator that shows whether they are open.
            if (Lists.isEmpty(node.children)) {
                mIndicator.setImageResource(R.drawable.icon_expandlistview_more2);
            } else {
                mIndicator.setImageResource(R.drawable.bg_selfstudy_tree_checkable_indicator);
            }
            // The four branches reduce to two cases. A node with a children list hides the choose
            // view, and its indicator is checked when it is expanded. A node without one shows the
            // choose view, and its indicator is checked when it is collapsed.
            if (node.children != null && node.collapsed) {
                setSelection(node.collapsed, 0);
            } else if (node.children == null && node.collapsed) {
                setSelection(node.collapsed, 1);
            } else if (node.children != null && !node.collapsed) {
                setSelection(node.collapsed, 0);
            } else if (node.children == null && !node.collapsed) {
                setSelection(node.collapsed, 1);
            }

        }

        /**
         * b is the node's collapsed flag, and isdisplay is 0 for nodes with a children list and 1
         * for nodes without one. Together they set the indicator's checked state and whether the
         * choose view is visible.
         */
        private void setSelection(boolean b, int isdisplay) {
            if (b == false) {
                if (isdisplay == 0) {
                    mIndicator.setChecked(true);
                    mChooseView.setVisibility(View.INVISIBLE);
                } else {
                    mIndicator.setChecked(false);
                    mChooseView.setVisibility(View.VISIBLE);
                }
            } else {
                if (isdisplay == 0) {
                    mIndicator.setChecked(false);
                    mChooseView.setVisibility(View.INVISIBLE);
                } else {
                    mIndicator.setChecked(true);
                    mChooseView.setVisibility(View.VISIBLE);
                }
            }
        }


        /**
         * The node is looked up by the holder's current adapter position, because positions shift
         * as other rows expand and collapse.
         */
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            RecyclerAdapter adapter = (RecyclerAdapter) mAdapter;
            NodeItem node = (NodeItem) adapter.getItem(position);
            Context context = v.getContext();

            if (v == mContainer) {

                // Passing the opposite of the current flag turns a click into a toggle: a
                // collapsed node expands and an expanded one collapses.
                syncNodeState(context, !node.collapsed, position, node, adapter);
            } else if (v == mChooseView) {
                try {
                    // With detail set to false, the query holds exactly one exercise entry, for
                    // this node and its selectedCount.
                    JSONObject json = adapter.export(node, false);
                    String exerTitle = node.name;
                    adapter.onShowQuesList(json, exerTitle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Keeps the flat list matching the expanded state. Expanding inserts only the direct
         * children, which are always collapsed at that point because collapsing a node first
         * collapses its descendants.
         */
        void syncNodeState(Context context, boolean collapse, int position, NodeItem node, RecyclerAdapter adapter) {
            if (!collapse) {
                node.collapsed = false;

                adapter.notifyItemChanged(position);
                if (!Lists.isEmpty(node.children)) {
                    adapter.addAll(position + 1, node.children);
                }
            } else {
                node.collapsed = true;

                adapter.notifyItemChanged(position);
                if (!Lists.isEmpty(node.children)) {
                    int count = node.children.size();
                    // Nested collapses are given this node's position, so each one removes its own
                    // visible descendant count starting at position + 1. For example, with rows P,
                    // A, a1, a2, B where A is expanded, collapsing P first removes 2 rows for A
                    // and then removes its own 2. Four rows go in total, which is exactly P's
                    // visible descendants.
                    for (int i = 0; i < count; i++) {
                        NodeItem child = node.children.get(i);
                        if (!child.collapsed) {
                            syncNodeState(context, true, position, child, adapter);
                        }
                    }
                    // Removes as many rows as there are direct children. Deeper rows have already
                    // been taken out by the nested calls above.
                    adapter.removeAll(position + 1, count);
                }
            }
        }
    }

    /**
     * Holds the visible rows as a flat list in display order. An expanded node's visible
     * descendants follow it directly.
     */
    static class RecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final List<Item> mItems = Lists.newArrayList();
        private final int mSubject;
        private boolean mIsKnowledge = false;
        private CategoryTreeListener mListener;


        /**
         * The hidden root at level -1, so its children, the top-level chapters, are at level 0. It
         * is refilled on every load and is never shown as a row.
         */
        private final NodeItem mTree = new NodeItem(-1, 0, null, "tree", "");

        RecyclerAdapter(int subject, boolean isKnowledge, CategoryTreeListener listener) {
            mSubject = subject;
            mIsKnowledge = isKnowledge;
            mListener = listener;
        }

        private Item getItem(int position) {
            return mItems.get(position);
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

        /**
         * Every node parsed here has type 0, and onCreateViewHolder supports only that type,
         * throwing for any other.
         */
        @Override
        public int getItemViewType(int position) {
            Item item = getItem(position);
            return item == null ? 0 : item.type;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public void addAll(int position, List<? extends Item> items) {
            addAll(position, items, false);
        }

        /**
         * With clear set, the whole list is replaced from index 0 and the given position is
         * ignored. Without it, the items are inserted at the position and only that range is
         * reported as inserted.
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

        /**
         * Stops early when the list runs short, but still reports the full requested count as
         * removed.
         */
        public void removeAll(int position, int itemCount) {
            for (int i = 0; i < itemCount && mItems.size() > position; i++) {
                mItems.remove(position);
            }
            notifyItemRangeRemoved(position, itemCount);
        }

        /**
         * Wraps the entries as {"query": [...], "page": 0}. A null node gives a null result.
         */
        public JSONObject export(NodeItem node, boolean detail) throws JSONException {
            JSONObject json = node == null ? null : new JSONObject();
            JSONArray arr = exportJSONArray(node, detail);
            if (!Jsons.isEmpty(arr)) {
                json.put("query", arr);
                json.put("page", 0);
            }
            return json;
        }

        /**
         * With detail set, entries come from the leaves. For example, a node with a leaf child A
         * and a child B that has leaves b1 and b2 yields entries for A, b1 and b2. Without detail,
         * or for a leaf, there is just the node's own entry.
         */
        private JSONArray exportJSONArray(NodeItem node, boolean detail) throws JSONException {
            JSONArray arr = node == null ? null : new JSONArray();
            if (node != null) {
                if (detail && !Lists.isEmpty(node.children)) {
                    for (NodeItem child : node.children) {
                        JSONArray subArr = exportJSONArray(child, detail);
                        if (subArr != null) {
                            for (int i = 0; i < subArr.length(); ++i) {
                                arr.put(subArr.get(i));
                            }
                        }
                    }
                }
                // Reached with an empty array only when no child added entries, so each node adds
                // its own exercise entry only in place of its descendants' entries.
                if (Jsons.isEmpty(arr)) {
                    JSONObject json = new JSONObject();
                    json.put("type", "exercise");
                    json.put("id", node.id); // NodeId
                    json.put("count", node.selectedCount);
                    arr.put(json);
                }
            }

            return arr;
        }

        /**
         * Does nothing when no listener was given.
         */
        public void onShowQuesList(JSONObject jsonObject, String title) {
            if (mListener != null) {
                mListener.onShowQuesListClick(jsonObject, title);
            }
        }
    }

}
