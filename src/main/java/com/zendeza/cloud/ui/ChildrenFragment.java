/*
 * Lets the user enter child account ids and bind them, either during sign-in or from the main
 * screen. Rows live in mItems as editable id rows separated by delete rows and ending in an add
 * row. The add and delete click handlers reshape that pattern, and ChildrenAdapter renders it.
 * Typing into an id row goes through ItemTextWatcher to afterTextChanged, which waits briefly,
 * looks up the id and stores the returned nickname on the row. The footer button joins every row
 * that has both an id and a nickname and hands the list to the host activity, which then signs in
 * or sends an add-children request depending on the origin argument.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.BaseFragment;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Objects;

import java.util.List;

import org.json.JSONObject;

/**
 * 关联小孩.
 */
public class ChildrenFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener,
        AdapterView.OnItemClickListener {

    public static final String TAG = "ChildrenFragment";
    /**
     * Bundle key for the origin, read in onViewCreated to choose between the sign-in flow and the
     * add-children request.
     */
    public static final String ARGS_ORIGIN = "args_origin";

    /**
     * Origin values; MAIN also limits the adapter to its first row.
     */
    public static final int ARGS_ORIGIN_MAIN = 0;
    public static final int ARGS_ORIGIN_LOGIN = 1;

    /**
     * Row types returned by getItemViewType; they must stay within 0 to VIEW_TYPE_COUNT - 1 for
     * ListView recycling.
     */
    public static final int VIEW_TYPE_NORMAL = 0;
    public static final int VIEW_TYPE_ADDING = 1;
    public static final int VIEW_TYPE_DELETING = 2;
    public static final int VIEW_TYPE_COUNT = 3;

    /**
     * Caps the size of mItems, counting add and delete rows too. Starting from [normal, add], each
     * add click grows the list by two until it reaches seven rows (normal, delete, normal, delete,
     * normal, delete, normal), so at most four ids can be typed.
     */
    private static final int MAX_CHILD_NUM = 7;

    /**
     * Host activity contract, enforced in onAttach; the host owns the sign-in request and receives
     * the comma-joined child ids.
     */
    public interface Callback {
        void setEnableDoubleBackExit(boolean enabled);

        void signInSuccess(ChildrenFragment f);

        void startSigInRequest(LoginActivity.SignInListener listener);

        void cancelSignInRequest();

        long getUserID();

        boolean isRegisterNewUser();

        void setChildren(String s);
    }

    /**
     * One list row. childId holds the typed text, and childName is set only after a successful
     * lookup of that exact id; it is cleared whenever the text changes.
     */
    static class Item {
        String childId;
        String childName;
        int type = VIEW_TYPE_ADDING;
    }

    /**
     * Caches the views of a recycled normal row together with the watcher on its EditText, so the
     * watcher is added once per inflated view and only its item is swapped on rebind.
     */
    static class ViewHolder {
        EditText childIdView;
        TextView childNameView;
        View childNameTips;
        ItemTextWatcher itemTextWatcher;
    }

    /**
     * The origin is stored in the arguments Bundle, so it survives fragment recreation.
     */
    public static ChildrenFragment newInstance(int origin) {
        ChildrenFragment childrenFragment = new ChildrenFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_ORIGIN, origin);
        childrenFragment.setArguments(args);
        return childrenFragment;
    }

    private Callback mCallback;
    private int mOrigin;

    private ListView mListView;
    private ChildrenAdapter mAdapter;
    /**
     * The initial capacity matches the two rows created on first display.
     */
    private final List<Item> mItems = Lists.newArrayList(2);

    /**
     * Pending nickname lookup; it is cancelled and replaced whenever a newer id is typed.
     */
    private Request mRequest;
    /**
     * Pending add-children request, cancelled on pause or before a new one is sent.
     */
    private Request mAddChildrenRequest;
    /**
     * Delayed lookup task posted to mUiHandler; removing it before reposting means only the latest
     * edit within the delay triggers a request.
     */
    private BaseFragment.FragmentRunnable mChildRunnable;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement Callback because the handlers below call mCallback without null
        // checks.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The activity that contains ChildrenFragment should implement its Callback.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_children, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOrigin = getArguments().getInt(ARGS_ORIGIN);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mListView = findView(R.id.list);
        // The bind button sits in a list footer, so it scrolls with the rows and reaches
        // onItemClick with the header-or-footer view type.
        View footerView = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_round_button, mListView, false);
        mListView.addFooterView(footerView);
        View bindingView = footerView.findViewById(R.id.button);
        bindingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBindingItemClick(v);
            }
        });

        mAdapter = new ChildrenAdapter();
        // Called with position 0 before the adapter is attached, so it seeds the list as [normal,
        // add] and skips the previous-row check.
        onAddItemClick(0);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Double-back-to-exit is turned off while this screen is shown and restored on pause.
        mCallback.setEnableDoubleBackExit(false);
    }

    @Override
    public void onFragmentPause() {
        // Both in-flight requests are cancelled so their callbacks do not act on the fragment
        // while it is paused.
        if (mRequest != null) {
            mRequest.cancel();
        }
        if (mAddChildrenRequest != null) {
            mAddChildrenRequest.cancel();
        }
        mCallback.setEnableDoubleBackExit(true);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        if (isKeyBoardShown()) {
            hideKeyBoard();
        }
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Returns true to mark the back press as handled after delegating to the activity.
        onActivityBackPressed();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCallback != null) {
            // The sign-in request is owned by the activity, so it is cancelled here and the
            // reference dropped.
            mCallback.cancelSignInRequest();
            mCallback = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Because of the footer, the adapter seen here is the ListView's wrapper around
        // ChildrenAdapter. It returns the row types above for rows and -2 for the footer.
        switch (parent.getAdapter().getItemViewType(position)) {
            case VIEW_TYPE_NORMAL:
                onNormalItemClick();
                break;
            case VIEW_TYPE_ADDING:
                onAddItemClick(position);
                break;
            case VIEW_TYPE_DELETING:
                onDeleteItemClick(position);
                break;
            case -2: // Binding Item
                onBindingItemClick(view);
                break;
        }
    }

    private void onAddItemClick(int position) {
        // The clicked add row always follows the last normal row, so the id at position - 1 must
        // be filled before another row is offered.
        if (position > 0) {
            Item item = mItems.get(position - 1);
            if (TextUtils.isEmpty(item.childId)) {
                CloudToast.create(getActivityContext(), getString(R.string.input_validate_child_user_name), 2000).show();
                return;
            }
        }

        if (mItems.size() >= MAX_CHILD_NUM) {
            CloudToast.create(getActivityContext(), getString(R.string.input_child_number_out_of_limit), 2000).show();
            return;
        }

        // The add row itself becomes the delete row for the normal row appended after it.
        if (position > 0) {
            mItems.get(position).type = VIEW_TYPE_DELETING;
        }

        Item normalItem = new Item();
        normalItem.type = VIEW_TYPE_NORMAL;
        mItems.add(normalItem);

        // The add row is dropped once the list is full. For example, clicking add at position 5 of
        // a six-row list turns that row into delete, appends a normal row and stops at seven.
        if (mItems.size() < MAX_CHILD_NUM) {
            Item map = new Item();
            map.type = VIEW_TYPE_ADDING;
            mItems.add(map);
        }

        mAdapter.notifyDataSetChanged();
    }

    private void onDeleteItemClick(int position) {
        // A delete row is always followed by the normal row it removes.
        Item deleteItem = mItems.get(position);
        Item normalItem = mItems.get(position + 1);
        // last is true only when no add row follows, that is, when the list was full. Example: in
        // the seven-row list, deleting at 5 gives 5 + 2 == 7, so the final normal row goes and the
        // delete row reverts to an add row, leaving six rows that end in add.
        boolean last = position + 2 == mItems.size();

        if (last) {
            mItems.remove(normalItem);
            deleteItem.type = VIEW_TYPE_ADDING;
        } else {
            // Otherwise both rows go; for example, [normal, delete, normal, add] with delete at 1
            // becomes [normal, add].
            mItems.remove(deleteItem);
            mItems.remove(normalItem);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void onNormalItemClick() {
        // do nothing.
    }

    private void onBindingItemClick(View v) {
        int N = mItems.size();

        String children = null;
        // Only rows whose id got a nickname back are sent. For ids 123456789 (named) and 987654321
        // (no name yet), children becomes just 123456789.
        for (int i = 0; i < N; i++) {
            Item item = mItems.get(i);
            if (!TextUtils.isEmpty(item.childId) && !TextUtils.isEmpty(item.childName)) {
                if (!TextUtils.isEmpty(children)) {
                    children = children + "," + item.childId;
                } else {
                    children = item.childId;
                }
            }
        }

        if (TextUtils.isEmpty(children)) {
            CloudToast.create(getActivityContext(), getString(R.string.input_at_least_one_child), 2000).show();
            return;
        }

        // The host receives the ids in both origins before any request starts.
        mCallback.setChildren(children);
        // From login, sign-in is delegated to the host; success is reported back with this
        // fragment, and failure is ignored here.
        if (mOrigin == ARGS_ORIGIN_LOGIN) {
            mCallback.startSigInRequest(new LoginActivity.SignInListener() {
                @Override
                public void onSuccess(User user) {
                    mCallback.signInSuccess(ChildrenFragment.this);
                }

                @Override
                public void onFailed() {
                    // do nothing.
                }
            });

        } else if (mOrigin == ARGS_ORIGIN_MAIN) {

            // Only one add-children request is kept in flight; a second tap cancels the first.
            if (mAddChildrenRequest != null) {
                mAddChildrenRequest.cancel();
            }
            mAddChildrenRequest = Requests.getInstance().addChildrenRequest(mCallback.isRegisterNewUser(),
                    String.valueOf(mCallback.getUserID()), children, new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mAddChildrenRequest.cancel();
                    // Network error handling is skipped during new-user registration.
                    if (!mCallback.isRegisterNewUser()) {
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                }

                @Override
                public void onResponse(JSONObject response) {
                    int code = response.optInt("code");
                    // Codes 1 and 2 both count as success; code 2 also carries a message, shown
                    // before the dialog.
                    if (code == 1 || code == 2) {
                        if (code == 2) {
                            String msg = response.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                        }
                        showSuccessDialog();
                    } else {
                        String msg = response.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            CloudToast.create(getActivityContext(), msg, 3500).show();
                        }
                        // Any other code shows the server message if present, then reuses the
                        // error path with a null error.
                        onErrorResponse(null);
                    }
                }
            });
            Requests.add(mAddChildrenRequest);
        }
    }

    private void showSuccessDialog() {
        CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
                getString(R.string.binding_children_success), null, getString(R.string.sure),
                new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                // Confirming leaves the screen through the same path as the back button.
                onFragmentBackPressed();
            }

            @Override
            public void negativeClicked() {
                // do nothing.
            }
        });
        dialog.show();
    }

    public void afterTextChanged(final Item item, Editable s) {

        // Rebinding a row calls setText with its stored id, which fires this method again. Once a
        // nickname is known, this check stops that echo from clearing it and restarting the
        // lookup.
        if (Objects.equals(item.childId, s.toString()) && item.childName != null) {
            return;
        }
        item.childId = s.toString();
        // Any real change drops the previous nickname, so the row hides it and onBindingItemClick
        // ignores the row until a new lookup succeeds.
        item.childName = null;
        // Ids shorter than nine characters are stored but never looked up.
        if (s.length() < 9) {
            return;
        }

        // Cancels the previous pending task and its request so only the newest id is resolved.
        if (mChildRunnable != null) {
            mUiHandler.removeCallbacks(mChildRunnable);
            mChildRunnable = null;
            if (mRequest != null) {
                mRequest.cancel();
                mRequest = null;
            }
        }

        // The id is captured now, and the response later matches rows by this value rather than by
        // the item, so a row edited in the meantime gets no nickname.
        final String childId = s.toString();
        mChildRunnable = new BaseFragment.FragmentRunnable("Child Info Request", this) {
            @Override
            public void go() {
                if (mRequest != null) {
                    mRequest.cancel();
                }
                mRequest = Requests.getInstance().getUserInfo(mCallback.isRegisterNewUser(), childId,
                        new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CloudToast.create(getActivityContext(), getString(R.string.input_validate_child_user_name), 2000).show();
                        mRequest = null;
                        if (!mCallback.isRegisterNewUser()) {
                            onNetWorkError(error, getActivity(), LoginActivity.class);
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Same code rules as the add request, but a success without a user object
                        // is treated as a failure.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            JSONObject user = response.optJSONObject("user");
                            if (user == null) {
                                onErrorResponse(null);
                            } else {
                                mRequest = null;
                                String userNickName = user.optString("userNickName");
                                try {
                                    // Only the first row holding this id is updated.
                                    // notifyDataSetChanged rebinds rows, and the early return in
                                    // afterTextChanged keeps that rebind from clearing the name.
                                    for (Item i : mItems) {
                                        if (childId.equals(i.childId)) {
                                            i.childName = userNickName;
                                            mAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }
                });
                Requests.add(mRequest);
            }
        };
        // The 100 ms delay debounces typing, because each keystroke within it removes the previous
        // task.
        mUiHandler.postDelayed(mChildRunnable, 100);
    }

    /**
     * Forwards only the final text to afterTextChanged, together with the row the watcher is
     * currently bound to; the item field is reassigned on every rebind.
     */
    class ItemTextWatcher implements TextWatcher {

        Item item;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            ChildrenFragment.this.afterTextChanged(item, s);
        }
    }

    class ChildrenAdapter extends BaseAdapter {

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            // From the main screen only the first normal row is shown, so add and delete rows
            // never appear there.
            if (mOrigin == ARGS_ORIGIN_MAIN) {
                return 1;
            } else {
                return mItems.size();
            }
        }

        /**
         * Three types give ListView separate recycling pools, so the convertView passed to each
         * builder below always has the matching layout.
         */
        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            switch (getItemViewType(position)) {
                case VIEW_TYPE_NORMAL:
                    view = getNormalView(position, convertView, parent, parent.getContext());
                    break;
                case VIEW_TYPE_ADDING:
                    view = getAddingView(position, convertView, parent, parent.getContext());
                    break;
                case VIEW_TYPE_DELETING:
                    view = getDeletingView(position, convertView, parent, parent.getContext());
                    break;
                default:
                    view = null;
                    break;
            }
            return view;
        }

        /**
         * Add and delete rows are static layouts, so a recycled view is returned unchanged.
         */
        private View getAddingView(int position, View view, ViewGroup parent, Context context) {
            View v;
            if (view == null) {
                v = LayoutInflater.from(context).inflate(R.layout.view_item_children_add, parent, false);
            } else {
                v = view;
            }
            return v;
        }

        private View getDeletingView(int position, View view, ViewGroup parent, Context context) {
            View v;
            if (view == null) {
                v = LayoutInflater.from(context).inflate(R.layout.view_item_children_delete, parent, false);
            } else {
                v = view;
            }
            return v;
        }

        private View getNormalView(int position, View view, ViewGroup parent, Context context) {
            View v;
            ViewHolder vh;
            if (view == null) {
                v = LayoutInflater.from(context).inflate(R.layout.view_item_children_normal, parent, false);
                vh = new ViewHolder();
                vh.childIdView = (EditText) v.findViewById(R.id.child_id);
                vh.childNameView = (TextView) v.findViewById(R.id.child_name);
                vh.childNameTips = v.findViewById(R.id.child_name_tips);
                vh.itemTextWatcher = new ItemTextWatcher();
                vh.childIdView.addTextChangedListener(vh.itemTextWatcher);
                v.setTag(vh);
            } else {
                v = view;
                vh = (ViewHolder) v.getTag();
            }
            Item item = getItem(position);
            // The watcher's item is switched before setText, so the change fired by setText
            // updates this row and not the one the view showed before.
            vh.itemTextWatcher.item = item;
            vh.childIdView.setText(item.childId);
            vh.childIdView.setFocusable(true);
            // Focus is requested on every bind, and the cursor is placed at the end of the id.
            vh.childIdView.requestFocus();
            vh.childIdView.setSelection(vh.childIdView.getText().toString().length());
            // The nickname and its label appear only when both id and nickname are set, matching
            // the rows the bind button will send.
            if (!TextUtils.isEmpty(item.childId) && !TextUtils.isEmpty(item.childName)) {
                vh.childNameView.setText(item.childName);
                vh.childNameView.setVisibility(View.VISIBLE);
                vh.childNameTips.setVisibility(View.VISIBLE);
            } else {
                vh.childNameView.setVisibility(View.GONE);
                vh.childNameTips.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
