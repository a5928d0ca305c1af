/*
 * Lets a user pick exercises for an assignment from one of two category trees, a textbook chapter
 * tree and a knowledge-point tree. Each tree is loaded from the server into its own
 * RecyclerAdapter, and two checkable tabs swap those adapters in one RecyclerView. On resume the
 * fragment requests the book versions and the knowledge tree, and it requests the textbook tree
 * only when the host reports that a refresh is needed; the chosen book version and textbook live
 * in the host activity behind Callback. Node rows expand and collapse in place by inserting or
 * removing child rows, and tapping a node's choose icon exports it as a JSON query that goes back
 * to the host for a preview. A fold-out panel with book and grade lists changes the textbook, and
 * hiding that panel reloads the textbook tree.
 */
package com.zendeza.cloud.ui.prepare;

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
import com.zendeza.cloud.ui.CategoryTreeListener;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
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
 * Implements its own click, header, content-retry, list-check and tree listener interfaces, so the
 * header, content view, both selection lists and both tree adapters report back to this one
 * instance.
 */
public class AssignPrepareFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener, ContentView.ContentListener, BookVersionAdapter.SingleCheckCallback, GradeListAdapter.SingleCheckCallback, CategoryTreeListener {

    /**
     * Takes no arguments; every input comes from the host activity through Callback after
     * onAttach.
     */
    public static AssignPrepareFragment newInstance() {
        return new AssignPrepareFragment();
    }

    /**
     * Contract the host activity must implement; onAttach rejects any activity that does not. It
     * holds the current subject, book version, textbook and its sequence number, the loaded
     * BookTree, the refresh flag and the picked questions, and it opens the preview screens.
     */
    public interface Callback {

        int getSubject();

        String getTextbook();

        String getTextbookName();

        int getTextBookSeq();

        void setTextbook(String textbook);

        void setTextbookName(String gradeName);

        void setTextBookSeq(int textBookSeq);

        BookTree getBookTree();

        void setBookTree(BookTree bookTree);

        /**
         * Read in onFragmentResume and initBookTreeView to decide whether the textbook tree is
         * reloaded; onFragmentPause sets it to false and onDetach sets it to true.
         */
        boolean getNeedRefresh();

        void setNeedRefresh(boolean needRefresh);

        String getTextbookVersion();

        String getTextbookVersionName();

        void setTextbookVersion(String grade);

        void setTextbookVersionName(String gradeName);

        void updateTextbookByJson(BookTree.Book book);

        void setQueryJSON(JSONObject jsonObject);

        void setExerciseName(CharSequence charSequence);

        void setSelectedChapterID(String chapterID);

        Map<String, Single> getSingleQuestions();

        Map<String, Video> getVideoQuestions();

        void removeAllSingleQuestions();

        void showPreviewFragment(AssignPrepareFragment fragment);

        /**
         * isKnowledge is true when the knowledge tab is selected, as computed in
         * onShowQuesListClick02.
         */
        void showAssignmentsSinglePreviewFragment(AssignPrepareFragment fragment, boolean isKnowledge);
    }


    /**
     * Represents an item in a tree.
     */
    static class Item {

        /**
         * Depth in the tree. The row indicator is indented by level times the base padding unit,
         * and top-level nodes parsed from the server use level 0.
         */
        final int level;

        /**
         * Used as the RecyclerView view type; only NodeViewHolder.ITEM_VIEW_TYPE (0) has a holder,
         * so any other value makes onCreateViewHolder throw.
         */
        final int type;

        Item(int level, int type) {
            this.level = level;
            this.type = type;
        }
    }

    /**
     * Represents a block of quiz item.
     */
    static class NodeItem extends Item {

        /**
         * Parent node as passed by parseItems; top-level nodes get the adapter's synthetic root
         * mTree.
         */
        final NodeItem mNode;

        final String id;

        final String name;

        final String parent_code;

        /**
         * Written into the exported query as isPoint and passed on to the tree listener.
         */
        final boolean isPoint;

        /**
         * Root nodes keep their choose icon hidden while collapsed; see setSelection.
         */
        final boolean isRoot;

        /**
         * Direct child nodes. The list stays null until parseItems adds the first one, and these
         * are the rows inserted below the node when it expands.
         */
        List<NodeItem> children;

        List<VideoItem> videos;

        /**
         * Nodes start collapsed, so a freshly loaded tree shows only its top-level rows.
         */
        boolean collapsed = true;

        /**
         * Number of questions asked for this node; exportJSONArray writes it as count, so a node
         * left unchanged exports count 10.
         */
        int selectedCount = 10;

        NodeItem(int level, int type, NodeItem node, String id, String name, String parent_code, boolean isPoint, boolean isRoot) {
            super(level, type);
            this.mNode = node;
            this.id = id;
            this.name = name;
            this.parent_code = parent_code;
            this.isPoint = isPoint;
            this.isRoot = isRoot;
        }

        /**
         * Identity rests on id alone, so two nodes with the same server ID compare equal even at
         * different levels or under different parents; hashCode matches this.
         */
        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof NodeItem && Objects.equals(id, ((NodeItem) o).id));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }

        /**
         * Empties the lists but keeps them, so a reload refills the root's existing children list,
         * because parseItems only creates a list when it is null.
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
     * Represents a source of quiz item.
     */
    static class VideoItem extends Item {

        final NodeItem node;

        final int site;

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
     * Keeps a reference to the adapter so that click handlers can read and change its rows.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        protected RecyclerAdapter mAdapter;

        /**
         * Cached pixel size, 0 until first read; getBasePaddingUnit loads it lazily from
         * resources.
         */
        protected int mBasePaddingUnit;

        public BaseViewHolder(View itemView, RecyclerAdapter adapter) {
            super(itemView);
            this.mAdapter = adapter;
        }

        protected <T extends View> T findView(@IdRes int id) {
            // Unchecked cast to whatever type the caller assigns to, so a wrong view type fails
            // with ClassCastException at the call site.
            return (T) itemView.findViewById(id);
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        /**
         * Example: with a 16 px unit, a level-2 node gets a 32 px left margin on its indicator.
         */
        protected int getBasePaddingUnit() {
            if (mBasePaddingUnit == 0) {
                mBasePaddingUnit = getContext().getResources().getDimensionPixelSize(R.dimen.tree_left_base_padding_size);
            }
            return mBasePaddingUnit;
        }

        /**
         * dataIndex is the adapter position of item.
         */
        public abstract void bind(Item item, int dataIndex);
    }

    public static class NodeViewHolder extends BaseViewHolder implements View.OnClickListener {

        public static final int ITEM_VIEW_TYPE = 0;

        public static NodeViewHolder getInstance(Context context, ViewGroup parent, RecyclerAdapter adapter) {
            final View view = LayoutInflater.from(context).inflate(R.layout.view_recycler_item_parent, parent, false);
            return new NodeViewHolder(view, adapter);
        }

        private final CheckedImageView mIndicator;

        private final TextView mTextView;

        private final CheckedImageView mChooseView;

        /**
         * Field initializers run after the super constructor has set itemView, so findView works
         * here before the constructor body runs.
         */
        private final View mContainer = findView(R.id.container);

        private NodeItem mRequestNode;

        public NodeViewHolder(View itemView, RecyclerAdapter adapter) {
            super(itemView, adapter);
            // A row click toggles the node, and a click on the choose icon exports it; onClick
            // tells them apart by view.
            mContainer.setOnClickListener(this);

            mIndicator = findView(R.id.indicator);
            mTextView = findView(R.id.name);
            mChooseView = findView(R.id.view_ques);
            mChooseView.setOnClickListener(this);
        }

        @Override
        public void bind(Item item, int dataIndex) {
            NodeItem node = (NodeItem) item;
            // Only the indicator is indented, not the whole row, by level times the padding unit.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mIndicator.getLayoutParams();
            params.leftMargin = node.level * getBasePaddingUnit();
            mIndicator.setLayoutParams(params);
            mTextView.setText(getContext().getString(R.string.assignment_tree_item, node.name));
            mIndicator.setChecked(!node.collapsed);

            // Nodes with no child list, or an empty one, get a plain dot; the others get the
            // checkable expand indicator, whose checked state setSelection sets below.
            if (Lists.isEmpty(node.children)) {
                mIndicator.setImageResource(R.drawable.ic_circle_blue);
            } else {
                mIndicator.setImageResource(R.drawable.bg_tree_checkable_indicator);
            }

            // A node with a child list and no video list is treated as a branch (0); any other
            // node, leaves included, is treated as one that can open questions (1).
            if (node.children != null && node.videos == null) {
                setSelection(node.collapsed, 0, node.isRoot);
            } else {
                setSelection(node.collapsed, 1, node.isRoot);
            }
        }

        /**
         * Sets the final indicator state and the choose-icon visibility, overriding the setChecked
         * call in bind. An expanded branch gets its indicator checked and its icon hidden; any
         * other expanded node gets the indicator unchecked and the icon shown. A collapsed node
         * gets the indicator unchecked and the icon shown, except on root nodes. INVISIBLE keeps
         * the icon's space, so the row text does not shift.
         */
        private void setSelection(boolean collapsed, int isdisplay, boolean isRoot) {
            if (!collapsed) {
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
                if (isRoot) {
                    mChooseView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects rows inserted or removed since
            // bind.
            final int position = getAdapterPosition();
            final RecyclerAdapter adapter = mAdapter;
            final NodeItem node = (NodeItem) adapter.getItem(position);
            final Context context = v.getContext();
            if (v == mContainer) {
                // The argument is the new collapsed state, the opposite of the current one.
                syncNodeState(context, node.collapsed ? false : true, position, node, adapter);
            } else if (v == mChooseView) {
                try {
                    // With always=false only this node is exported, so the query holds one entry
                    // whose id is node.id; onShowQuesListClick02 reads entry 0 for the chapter ID.
                    JSONObject json = adapter.export(node, false);
                    String exerTitle = node.name;
                    adapter.onShowQuesList02(json, exerTitle, node.parent_code, node.isPoint);
                } catch (JSONException e) {
                    // JSON failures are only printed, and no preview opens.
                    e.printStackTrace();
                }
            }
        }

        /**
         * collapsed is the state to switch to. Expanding inserts only the direct children after
         * the node; grandchildren appear when their own parent is expanded.
         */
        void syncNodeState(Context context, boolean collapsed, int position, NodeItem node, RecyclerAdapter adapter) {
            if (!collapsed) {
                node.collapsed = false;
                adapter.notifyItemChanged(position);
                if (!Lists.isEmpty(node.children)) {
                    // Example: expanding the node at row 3 with two children puts them at rows 4
                    // and 5 and moves every later row down by 2.
                    adapter.addAll(position + 1, node.children);
                }
            } else {
                node.collapsed = true;
                adapter.notifyItemChanged(position);
                if (!Lists.isEmpty(node.children)) {
                    int size = node.children.size();
                    for (int i = 0; i < size; i++) {
                        NodeItem child = node.children.get(i);
                        // Each expanded child is collapsed through this method first, which resets
                        // its flag before the direct-child rows are removed; these recursive calls
                        // pass this node's position.
                        if (!child.collapsed) {
                            syncNodeState(context, true, position, child, adapter);
                        }
                    }
                    // Removes size rows starting just after this node; with the node at row 3 and
                    // two children, rows 4 and 5 are removed.
                    adapter.removeAll(position + 1, size);
                }
            }
        }
    }

    static class RecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        /**
         * Flat list of visible rows in display order. Each load rebuilds it from mTree.children,
         * and expand and collapse edit it in place.
         */
        private final List<Item> mItems = Lists.newArrayList();
        private final int mSubject;
        /**
         * Synthetic root at level -1 whose children are the top-level nodes; each load clears and
         * refills it.
         */
        private final NodeItem mTree = new NodeItem(-1, 0, null, "tree", "", null, false, false);

        private boolean mIsKnowledge = false;
        /**
         * Load state read by displayRecyclerView: 0 means content, 1 means error and 2 means
         * empty. It starts at 0.
         */
        private int mStatus = 0;

        /**
         * The fragment itself, passed in onViewCreated; it receives the choose-icon export.
         */
        private CategoryTreeListener mListener;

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
            final Context context = parent.getContext();
            switch (viewType) {
                case NodeViewHolder.ITEM_VIEW_TYPE: {
                    return NodeViewHolder.getInstance(context, parent, this);
                }
                default: {
                    throw new IllegalArgumentException("Unknown view type " + viewType);
                }
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bind(getItem(position), position);
        }

        @Override
        public int getItemViewType(int position) {
            final Item item = getItem(position);
            return item != null ? item.type : 0;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public void addAll(int position, List<? extends Item> items) {
            addAll(position, items, false);
        }

        /**
         * With replace, the list is cleared and position is forced to 0, so the call becomes a
         * full reset even when items is empty, and observers get notifyDataSetChanged. Without
         * replace, items are spliced in at position and only that range is reported.
         */
        public void addAll(int position, List<? extends Item> items, boolean replace) {
            if (replace) {
                mItems.clear();
                position = 0;
            }

            if (!Lists.isEmpty(items)) {
                mItems.addAll(position, items);
            }
            if (replace) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(position, items.size());
            }
        }

        /**
         * Stops early when the list runs out, but still reports size removed rows to the
         * RecyclerView.
         */
        public void removeAll(int position, int size) {
            for (int i = 0; i < size && mItems.size() > position; i++) {
                mItems.remove(position);
            }
            notifyItemRangeRemoved(position, size);
        }

        /**
         * always=true asks for a deep export of leaf entries, and false exports the node alone.
         * The query key and page 0 are added only for a non-empty array, and exportJSONArray
         * always returns a non-empty array for a non-null node because it falls back to the node
         * itself.
         */
        public JSONObject export(NodeItem node, boolean always) throws JSONException {
            if (node == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            JSONArray array = exportJSONArray(node, always);
            if (!Jsons.isEmpty(array)) {
                json.put("query", array);
                json.put("page", 0);
            }
            return json;
        }

        /**
         * Example: always=true on a node with children A and B, where A has leaves A1 and A2 and B
         * has no children, gives [A1, A2, B], each entry carrying the count of its own node.
         */
        private JSONArray exportJSONArray(NodeItem node, boolean always) throws JSONException {
            if (node == null) {
                return null;
            }
            final JSONArray array = new JSONArray();
            // Collect the sub nodes first when a detailed export is asked for.
            if (always && !Lists.isEmpty(node.children)) {
                for (NodeItem child : node.children) {
                    JSONArray childArray = exportJSONArray(child, always);
                    if (childArray != null) {
                        for (int i = 0; i < childArray.length(); i++) {
                            array.put(childArray.get(i));
                        }
                    }
                }
            }
            // Fall back to the node itself when no sub node was exported.
            if (Jsons.isEmpty(array)) {
                // One exercise entry carries the node's id, count, parent_code and isPoint.
                JSONObject json = new JSONObject();
                json.put("type", "exercise");
                json.put("id", node.id);
                json.put("count", node.selectedCount);
                json.put("parent_code", node.parent_code);
                json.put("isPoint", node.isPoint);
                array.put(json);
            }

            return array;
        }

        /**
         * Forwards the export to the listener; with a null listener the event is dropped.
         */
        public void onShowQuesList02(JSONObject jsonObject, String title, String parentCode, boolean isPoint) {
            if (mListener != null) {
                mListener.onShowQuesListClick02(jsonObject, title, parentCode, isPoint);
            }
        }

        public int getStatus() {
            return mStatus;
        }

        public void setStatus(int status) {
            this.mStatus = status;
        }
    }

    /**
     * The log tag is fit for {@linkplain AssignPrepareFragment} class.
     */
    public static final String TAG = "AssignPrepareFragment";

    /**
     * Pending requests are kept so that a new request or onFragmentPause can cancel them; the tree
     * callbacks set their fields to null when done.
     */
    private Request mTreeRequest;

    private Request mTreeRequestKnowledge;

    private Request mGetVersionRequest;

    /**
     * Static, so every instance of this fragment shares it; onAttach sets it, onDetach clears it,
     * and the request callbacks read it.
     */
    public static Callback mCallback;


    private HeadView mHeadView;

    private TextView mGradeText;
    private LinearLayout head_title_layout;
    private CheckedTextView mMaterialView;

    private CheckedTextView mKnowledgeView;

    private View mRlTextbook;


    private ContentView mContentView;

    private RecyclerView recyclerView;
    /**
     * One adapter per tab: mRecyclerAdapter holds the textbook tree and mRecyclerAdapterKnowledge
     * holds the knowledge tree.
     */
    private RecyclerAdapter mRecyclerAdapter;
    private RecyclerAdapter mRecyclerAdapterKnowledge;


    /**
     * Checked while the choose panel is open, unchecked once it has closed; the animation end
     * handlers set it.
     */
    private CheckedImageView mTextbookChangeView;

    private View mChooseBookView;

    private CheckedTextView mTotalCount;

    private ListView mBookListView;

    private ListView mGradeListView;

    private GradeListAdapter mGradeAdapter;

    private BookVersionAdapter mBookAdapter;

    /**
     * Static and set to the attaching activity in onAttach.
     */
    private static Context mContext;

    public AssignPrepareFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host cannot supply Callback, since the views and requests below read
        // mCallback.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity that user this fragment AssignPrepareFragment" +
                    "should implements its Callback.");
        }
        mCallback = (Callback) activity;
        mContext = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assignments_prepare, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        head_title_layout = findView(R.id.head_title_layout);
        mMaterialView = findView(R.id.cv_material);
        mKnowledgeView = findView(R.id.cv_knowledge);
        // The textbook tab starts selected, and its adapter is attached first.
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

        // Both adapters are built up front with the same subject, so switching tabs swaps adapters
        // without sending a new request.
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

        // Both list adapters start without items; requestBookVersion fills the book list and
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

        // Placeholder text until bookVersionChecked or requestCategoryTreeAndHead writes the
        // textbook name.
        mGradeText.setText(getString(R.string.on_getting_textbook));

        requestBookVersion();
        requestCategoryKnowledgeTree();
        // The textbook tree is reloaded only when the host flag is set. The flag is then set
        // again, so initBookTreeView also reloads the tree when the book versions arrive, and that
        // second request cancels the first.
        boolean needRefresh = mCallback.getNeedRefresh();
        if (needRefresh){
            requestCategoryTreeAndHead();
            mCallback.setNeedRefresh(true);
        }


        // The counter shows the questions the host has already picked, so it updates when the user
        // returns from a preview.
        final int totalCount = mCallback.getSingleQuestions().size();
        final int videoCount = mCallback.getVideoQuestions().size();
        updateTotalCount(totalCount, videoCount);
    }

    /**
     * Cancels any pending knowledge request before starting another, so only the latest response
     * fills the adapter.
     */
    void requestCategoryKnowledgeTree(){
        if (mTreeRequestKnowledge != null) {
            mTreeRequestKnowledge.cancel();
        }
        mContentView.showLoadingView();
        Requests.add(mTreeRequestKnowledge = Requests.getInstance().getKnowledgeTree(mCallback.getSubject(), new Response.ResponseListener<JSONObject>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Nulling the reference keeps onFragmentPause from cancelling a finished request.
                // The error view shows only when the knowledge tab is active; otherwise the
                // textbook adapter's own status is redisplayed, which replaces the loading view
                // started above.
                mTreeRequestKnowledge = null;
                mRecyclerAdapterKnowledge.setStatus(1);
                if (!mMaterialView.isChecked()){
                    mContentView.showErrorView();
                }else{
                    displayRecyclerView(mRecyclerAdapter);
                }
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                final int code = response.optInt("code");
                // Codes 1 and 2 both count as success, and code 2 also shows the server's msg in a
                // toast for 3500 ms.
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    NodeItem tree = mRecyclerAdapterKnowledge.mTree;
                    tree.clear();
                    final JSONArray array = response.optJSONArray("tree");
                    parseItems(0, tree, array);
                    // Only top-level nodes become rows, and replace=true drops every row left from
                    // an earlier load, expanded ones included.
                    mRecyclerAdapterKnowledge.addAll(0, tree.children, true);

                    // Status 2 is set when the server tree is empty or missing; it shows as the
                    // empty view when this tab is active.
                    if (mRecyclerAdapterKnowledge.getItemCount() == 0) {
                        mRecyclerAdapterKnowledge.setStatus(2);
                    } else {
                        mRecyclerAdapterKnowledge.setStatus(0);
                    }
                    if (mMaterialView.isChecked()){
                        displayRecyclerView(mRecyclerAdapter);
                    }else{
                        displayRecyclerView(mRecyclerAdapterKnowledge);
                    }

                    mTreeRequestKnowledge = null;
                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    // Any other code shows a non-empty msg in a toast, then reuses the error path
                    // with a null VolleyError.
                    onErrorResponse(null);
                }
            }

            // Parses depth-first: each object becomes a child of node at the given level, and its
            // children array is then parsed one level deeper. Entries that are not JSON objects
            // are skipped. An absent parent_code becomes null, and an absent isPoint or isRoot
            // becomes false.
            private void parseItems(int level, NodeItem node, JSONArray array) {
                if (Jsons.isEmpty(array)) {
                    return;
                }
                final int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject json = array.optJSONObject(i);
                    if (json != null) {
                        NodeItem child = new NodeItem(level, 0, node, json.optString("ID"), json
                                .optString("Name"), json.has("parent_code") ? json.optString("parent_code")
                                : null, json.has("isPoint") ? json.optBoolean("isPoint") : false, json.has("isRoot") ? json.optBoolean("isRoot") : false);
                        if (node.children == null) {
                            // The new list is sized to the array length when the first child is
                            // added.
                            node.children = Lists.newArrayList(size);
                        }
                        node.children.add(child);
                        JSONArray grandsons = json.optJSONArray("children");
                        parseItems(level + 1, child, grandsons);
                    }
                }
            }
        }));
    }

    @Override
    public void onFragmentPause() {
        // Clearing the flag means a later resume skips the textbook reload unless the host sets
        // the flag again; onDetach sets it back to true.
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
        mCallback.setNeedRefresh(true);
        mCallback = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing a hidden fragment repeats the resume work, so the requests run again and the
        // counter refreshes.
        if (!hidden) {
            onFragmentResume();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mRlTextbook) {
            // Tapping the textbook row toggles the choose panel, and tapping the panel background
            // closes it.
            if (mChooseBookView.getVisibility() == View.GONE){
                showLayout(mChooseBookView);
            }else{
                hideLayout(mChooseBookView);
            }
        } else if (v == mChooseBookView) {
            hideLayout(mChooseBookView);
        } else if (v == mTotalCount) {
            // Opens the preview only when at least one single or video question has been picked;
            // otherwise a toast shows for 2000 ms.
            if (mCallback.getSingleQuestions().size() <= 0 && mCallback.getVideoQuestions().size() <= 0) {
                CloudToast.create(v.getContext(), getString(R.string.assignment_no_exercise), 2000).show();
            } else {
                mCallback.showPreviewFragment(this);
            }
        } else if (v == mMaterialView) {
            // Switching tabs swaps the adapter and redisplays its stored status instead of sending
            // a new request, and the other tab is unchecked in either case.
            if (!mMaterialView.isChecked()){
                mMaterialView.setChecked(true);
                mRlTextbook.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(mRecyclerAdapter);
                displayRecyclerView(mRecyclerAdapter);
            }
            mKnowledgeView.setChecked(false);
        } else if (v == mKnowledgeView) {
            if (!mKnowledgeView.isChecked()){
                mKnowledgeView.setChecked(true);
                // The knowledge tab hides the textbook row and the panel; hiding a visible panel
                // also reloads the textbook tree through onLayoutHide.
                mRlTextbook.setVisibility(View.GONE);
                hideLayout(mChooseBookView);
                recyclerView.setAdapter(mRecyclerAdapterKnowledge);
                displayRecyclerView(mRecyclerAdapterKnowledge);
            }
            mMaterialView.setChecked(false);
        }
    }

    private void updateTotalCount(int totalCount, int videoCount) {
        // The label shows only the single-question count, while the checked state turns on when
        // either count is above zero.
        mTotalCount.setText(getString(R.string.assignment_tree_total_count_novideo, totalCount));
        if (totalCount <= 0 && videoCount <= 0) {
            mTotalCount.setChecked(false);
        } else {
            mTotalCount.setChecked(true);
        }
    }

    /**
     * Cancels any pending version request and hides the book list until a successful response
     * shows it again.
     */
    void requestBookVersion() {
        if (mGetVersionRequest != null) {
            mGetVersionRequest.cancel();
        }
        mBookListView.setVisibility(View.INVISIBLE);
        Requests.add(mGetVersionRequest = Requests.getInstance().getBookTree(mCallback.getSubject(), new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mGetVersionRequest.cancel();
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                final int code = response.optInt("code");
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    mBookListView.setVisibility(View.VISIBLE);
                    // An empty book list switches the screen to knowledge-only mode; otherwise the
                    // tree is stored in the host and the lists are filled.
                    BookTree bookTree = Utils.jsonToolGetObject(response.toString(), BookTree.class);
                    if (bookTree.books.size() == 0){
                        showZhiShiDianUI();
                    }else{
                        head_title_layout.setVisibility(View.VISIBLE);
                        mCallback.setBookTree(bookTree);
                        initBookTreeView(bookTree);
                    }
                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                }
            }
        }));
    }

    /**
     * 只显示知识点
     */
    private void showZhiShiDianUI() {
        // Selects the knowledge tab and its adapter, hides the textbook row, the panel and the tab
        // header, and sets the header title for knowledge points.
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
     * Restores the book version saved in the host, then selects a grade through bookVersionChecked
     * with position -1. Any exception ends in a toast instead of a crash.
     */
    private void initBookTreeView(BookTree bookTree) {
        try {
            mBookAdapter.setItemList(bookTree.books);
            mBookAdapter.setCheckedItemId(mCallback.getTextbookVersion());
            BookTree.Book selectBook = mBookAdapter.getCheckedItem();
            if (bookTree.books.size() == 0){
                showZhiShiDianUI();
            }else{
                head_title_layout.setVisibility(View.VISIBLE);
                bookVersionChecked(-1, selectBook);
            }
            // Follows the same refresh rule as onFragmentResume; requestCategoryTreeAndHead
            // cancels the tree request that resume may have started.
            boolean needRefresh = mCallback.getNeedRefresh();
            if (needRefresh){
                requestCategoryTreeAndHead();
                mCallback.setNeedRefresh(true);
            }
        } catch (Exception e) {
            if (getActivityContext() != null) {
                String error = getString(R.string.get_textbook_failed);
                // Appends the exception message only when request debugging is on.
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
        // Cancels image requests tagged with TAG on the shared image queue.
        Image.getInstance().getRequestQueue().cancelAll(TAG);
    }


    /**
     * Maps a tab's stored status to the content view; both request callbacks call it, so the
     * active tab's state replaces the loading view.
     */
    private void displayRecyclerView(RecyclerAdapter recyclerAdapter) {
        if (recyclerAdapter.getStatus() == 1) {
            mContentView.showErrorView();
        } else if (recyclerAdapter.getStatus() == 2) {
            mContentView.showEmptyView();
        } else {
            mContentView.showContentView();
        }
    }   
    
    
    /**
     * Labels the header with the version and textbook names from the host, then loads the chapter
     * tree for the host's textbook and subject, cancelling any pending tree request first.
     */
    void requestCategoryTreeAndHead() {
        mGradeText.setText(mCallback.getTextbookVersionName()+" "+mCallback.getTextbookName());

        if (mTreeRequest != null) {
            mTreeRequest.cancel();
        }
        mContentView.showLoadingView();
        Requests.add(mTreeRequest = Requests.getInstance().getCategoryTree(
                mCallback.getTextbook(), mCallback.getSubject(),
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Marks the textbook tab as failed; the error view shows only when that
                        // tab is active, and otherwise the knowledge tab's status is redisplayed.
                        mTreeRequest = null;
                        mRecyclerAdapter.setStatus(1);
                        if (mMaterialView.isChecked()) {
                            mContentView.showErrorView();
                        } else {
                            displayRecyclerView(mRecyclerAdapterKnowledge);
                        }
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        final int code = response.optInt("code");
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            NodeItem tree = mRecyclerAdapter.mTree;
                            tree.clear();
                            final JSONArray array = response.optJSONArray("tree");
                            parseItems(0, tree, array);
                            // As with the knowledge tree, only top-level nodes become rows, and
                            // rows from an earlier load are dropped.
                            mRecyclerAdapter.addAll(0, tree.children, true);

                            if (mRecyclerAdapter.getItemCount() == 0) {
                                mRecyclerAdapter.setStatus(2);
                            } else {
                                mRecyclerAdapter.setStatus(0);
                            }
                            if (mMaterialView.isChecked()){
                                displayRecyclerView(mRecyclerAdapter);
                            }else{
                                displayRecyclerView(mRecyclerAdapterKnowledge);
                            }
                            mTreeRequest = null;
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }

                    // Uses the same depth-first parse as the knowledge tree, except that
                    // parent_code and isPoint are read with optString and optBoolean whether they
                    // are present or not.
                    private void parseItems(int level, NodeItem node, JSONArray array) {
                        if (Jsons.isEmpty(array)) {
                            return;
                        }
                        final int size = array.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject json = array.optJSONObject(i);
                            if (json != null) {
                                NodeItem child = new NodeItem(level, 0, node, json.optString("ID"), json
                                        .optString("Name"), json.optString("parent_code"), json.optBoolean("isPoint"), json.has("isRoot") ? json.optBoolean("isRoot") : false);
                                if (node.children == null) {
                                    node.children = Lists.newArrayList(size);
                                }
                                node.children.add(child);
                                JSONArray grandsons = json.optJSONArray("children");
                                parseItems(level + 1, child, grandsons);
                            }
                        }
                    }
                }));
    }


    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back first closes an open choose panel, which also reloads the textbook tree; otherwise
        // it passes to the activity. It returns true either way, so the event counts as handled.
        if (mChooseBookView.getVisibility() == View.VISIBLE){
            hideLayout(mChooseBookView);
        }else{
            super.onActivityBackPressed();
        }
        return true;
    }

    @Override
    public void onErrorClick(View view) {
        // Retries only trees that have no rows, so a tab that has loaded is left alone.
        if (mRecyclerAdapter.getItemCount() == 0) {
            requestCategoryTreeAndHead();
        }
        if (mRecyclerAdapterKnowledge.getItemCount() == 0) {
            requestCategoryKnowledgeTree();
        }
    }

    /**
     * Fills the grade list for selectedBook and picks a grade: by the host's stored sequence
     * number when it is 0 or more, otherwise by the stored textbook ID. Example: with seq -1 and
     * stored textbook X, the grade whose ID is X is checked. Only when both a book and a grade are
     * found are all five values written back to the host and the header updated.
     */
    @Override
    public void bookVersionChecked(int position, BookTree.Book selectedBook) {
        try {
            if (selectedBook != null) {
                // Shows the book name alone first, so the header still has text if no grade
                // matches.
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
            if (selectVersion != null && selectedBook != null) {
                mCallback.setTextBookSeq(selectVersion.Seq);
                mCallback.setTextbookVersion(selectedBook.id);
                mCallback.setTextbookVersionName(selectedBook.name);
                mCallback.setTextbook(selectVersion.ID);
                mCallback.setTextbookName(selectVersion.Name);
                mGradeText.setText(mCallback.getTextbookVersionName()+" "+mCallback.getTextbookName());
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

    /**
     * Writes the picked book and grade to the host and closes the panel only when the grade ID
     * differs from the stored textbook, and closing the panel reloads the tree through
     * onLayoutHide. Picking the current grade again does nothing.
     */
    @Override
    public void gradeItemChecked(int position, BookTree.Book book, BookTree.BookVersion bookVersion) {
        if (book != null){
            if (bookVersion != null) {
                if (!bookVersion.ID.equals(mCallback.getTextbook())) {
                    mCallback.setTextBookSeq(bookVersion.Seq);
                    mCallback.setTextbookVersion(book.id);
                    mCallback.setTextbookVersionName(book.name);
                    mCallback.setTextbook(bookVersion.ID);
                    mCallback.setTextbookName(bookVersion.Name);
                    mGradeText.setText(mCallback.getTextbookVersionName()+" "+mCallback.getTextbookName());
                    hideLayout(mChooseBookView);
                }
            }
        }
    }

    /**
     * Left empty; the tree adapters call onShowQuesListClick02 instead.
     */
    @Override
    public void onShowQuesListClick(JSONObject jsonObject, String title) {

    }

    /**
     * Stores the query and title in the host, takes the chapter ID from the first query entry, and
     * opens the single preview, flagged as knowledge when the textbook tab is not checked. The
     * query needs at least one entry, which export provides for a non-null node.
     */
    @Override
    public void onShowQuesListClick02(JSONObject jsonObject, String title, String parentCode, boolean isPoint) {
        mCallback.setQueryJSON(jsonObject);
        mCallback.setExerciseName(title);
        mCallback.setSelectedChapterID(jsonObject.optJSONArray("query").optJSONObject(0).optString("id"));
        mCallback.showAssignmentsSinglePreviewFragment(this, !mMaterialView.isChecked());
    }

    /**
     * Runs only when no animation is in progress and the view is not already visible. The view
     * becomes visible before the slide-in and fade start, and the change arrow is checked once
     * they finish.
     */
    private void showLayout(View v) {
        Animation ani = v.getAnimation();
        if (ani == null || !ani.hasStarted() || ani.hasEnded()) {
            v.setAnimation(null);
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
                final View finalV = v;

                Animation aniFade = AnimationUtils.loadAnimation(getActivityContext(), R.anim.in_fade);
                aniFade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        finalV.clearAnimation();
                        finalV.setVisibility(View.VISIBLE);
                        mTextbookChangeView.setChecked(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                Animation ani_move = AnimationUtils.loadAnimation(getActivityContext(), R.anim.in_top_to_bottom);

                // false lets each animation keep its own interpolator.
                AnimationSet anim = new AnimationSet(false);
                anim.addAnimation(ani_move);
                anim.addAnimation(aniFade);
                v.startAnimation(anim);
                onLayoutShow();
            }
        }
    }


    /**
     * Animates out a visible view and sets it GONE only when the animation ends, so the view still
     * reports VISIBLE during the fade. onLayoutHide runs at once, not at the end of the animation.
     */
    public void hideLayout(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            final View finalV = v;

            Animation aniFade = AnimationUtils.loadAnimation(getActivityContext(), R.anim.out_fade);
            aniFade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finalV.clearAnimation();
                    finalV.setVisibility(View.GONE);
                    mTextbookChangeView.setChecked(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


            Animation ani_move = AnimationUtils.loadAnimation(getActivityContext(), R.anim.out_bottom_to_top);

            AnimationSet anim = new AnimationSet(false);
            anim.addAnimation(ani_move);
            anim.addAnimation(aniFade);
            v.startAnimation(anim);

            onLayoutHide();
        }
    }

    /**
     * Empty hook called when the panel starts to show.
     */
    private void onLayoutShow() {

    }

    /**
     * Closing the choose panel reloads the textbook tree for whatever textbook the host now holds.
     */
    private void onLayoutHide() {
        requestCategoryTreeAndHead();
    }


}
