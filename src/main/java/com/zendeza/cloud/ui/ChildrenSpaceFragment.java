/*
 * Lists the current parent's children and lets the parent switch into a child's space or start
 * binding a new child. Each time the fragment resumes, it reads the role from the host, shows a
 * loading view and fetches the children with a signed request. The response refills the shared
 * list that the adapter reads, while a failure shows the error view, whose click retries. The host
 * activity must implement Callback, which supplies the user ID and performs the switch or the bind
 * action. A tap on a child row switches directly when the parent-password preference is set, and
 * otherwise asks for a password in a dialog.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Children;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudResetPwdDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChildrenSpaceFragment extends CloudFragment implements
        ContentView.ContentListener, View.OnClickListener, AdapterView.OnItemClickListener , HeadView.HeadLeftViewClickListener{

    private static final String TAG = "ChildrenSpaceFragment";

    private HeadView headView;
    private ListView mListView;
    private ContentView mContentView;
    private ChildrenSpaceAdapter mAdapter;
    /**
     * Created once and shared by reference with the adapter; the response handler clears and
     * refills it in place, so the adapter sees the new rows after notifyDataSetChanged.
     */
    private List<Children.Children_> mChildrens=Lists.newArrayList();
    /**
     * Kept so that opening a second dialog dismisses the previous one, and so the positive button
     * can read the typed password.
     */
    private CloudResetPwdDialog mCloudPwdDialog;

    /**
     * The request now in flight; it is cancelled on pause and before each new fetch, and set to
     * null on error.
     */
    private Request mChildrenRequest;
    private Callback mCallback;

    public static ChildrenSpaceFragment newInstance() {
        return new ChildrenSpaceFragment();
    }
    private int mRole;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time because every later step (user ID, role, switching, binding) goes
        // through the callback.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the ChildrenSpaceFragment#Callback.");
        }
        mCallback = (Callback)activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_children_space, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headView=findView(R.id.head_view);
        mListView = findView(R.id.list_view);
        mContentView = findView(R.id.content);
        mListView.setOnItemClickListener(this);
        mContentView.setContentListener(this);

        mAdapter=new ChildrenSpaceAdapter(mChildrens);
        mListView.setAdapter(mAdapter);
    }
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Role and data are refreshed on every resume, not only on first creation, so coming back
        // to this screen reloads the list.
        mRole = mCallback.getRole();
        initData();
    }

    @Override
    public void onFragmentPause() {
        // Stops a pending fetch so its response does not update the views while paused.
        if (mChildrenRequest != null) {
            mChildrenRequest.cancel();
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Returning true marks the back press as handled here, after it is passed to the
        // activity-level handling.
        super.onActivityBackPressed();
        return true;
    }

    private void initData() {
        mContentView.showLoadingView();
        requestChildren();
    }
    private void requestChildren() {
        // Only one fetch runs at a time; a retry or a resume drops the previous one.
        if (mChildrenRequest != null) {
            mChildrenRequest.cancel();
        }
        // The same timestamp goes into the signed map and into the request, so the signature
        // covers the exact value that is sent.
        final long currentTimes = System.currentTimeMillis();
        final Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                .put("parentID", Utils.emptyConverter(String.valueOf(mCallback.getUserID())))

                .put("ts", Utils.emptyConverter(currentTimes + ""))
                .put("key", "YOUR_APP_KEY").build();
        // The signature covers parentID, ts and key, but only the ID, the signature and the
        // timestamp are passed to the request.
        final String psign = Utils.sign(maps);
        Requests.add(mChildrenRequest = Requests.getInstance().getChildrenRequest(String.valueOf(mCallback.getUserID()),
                psign,currentTimes, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mContentView.showErrorView();
                mChildrenRequest.cancel();
                // Cleared so that a later fetch has nothing left to cancel.
                mChildrenRequest = null;
            }

            @Override
            public void onResponse(JSONObject response) {
                final int code = response.optInt("code");
                // Codes 1 and 2 both count as success, and 2 also shows its message for 2000 ms.
                // Any other code, such as 0, shows its message for 3500 ms if it is non-empty,
                // then takes the error path with a null error and ends on the error view.
                if (code != 2 && code != 1) {
                    final String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                } else {
                    if (code == 2) {
                        final String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    final Children mChildren = Utils.jsonToolGetObject(response.toString(), Children.class);
                    // Refilled in place rather than replaced, so the adapter still holds the same
                    // list object.
                    if(mChildrens!=null){
                        mChildrens.clear();
                    }else{
                        mChildrens=new ArrayList<Children.Children_>();
                    }
                    // Copies every parsed child first; the adapter refresh and the switch to the
                    // content view come only after the list is complete.
                    for(Children.Children_ c:mChildren.children){mChildrens.add(c);}
                    mAdapter.notifyDataSetChanged();
                    mContentView.showContentView();
                }
            }
        }));
    }

    @Override
    public void onErrorClick(View view) {
        initData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no headers, three children and one footer, positions 0 to 2 are child rows and
        // position 3 is the footer, which starts binding a new child; positions past that do
        // nothing.
        int count = 0;
        if (mChildrens != null) {
            count = mChildrens.size();
        }
        if (position >= mListView.getHeaderViewsCount()) {
            if (position < mListView.getHeaderViewsCount() + count) {
                Children.Children_ children_=null;
                if(mChildrens!=null) children_=mChildrens.get(position);
                if(children_!=null) {
                    // When this preference is true, the switch goes straight to the host with
                    // empty password strings; otherwise the parent must type one first.
                    if (getPreferences().getBoolean("args-parent-has-password", false)) {
                        mCallback.switchToChild("", "", children_.id, "");
                    }else{
                        onSwitchToChild(children_.id);
                    }
                }
            } else if (position < mListView.getHeaderViewsCount() + count + mListView.getFooterViewsCount()) {
                onBindNewChild();
            }
        }
    }


    private void onSwitchToChild(final String childId) {
        // Keeps at most one password dialog open.
        if (mCloudPwdDialog != null) {
            mCloudPwdDialog.dismiss();
        }
        final String title = getActivityContext().getString(R.string.dialog_title_switch_to_child);
        final String msg = getActivityContext().getString(R.string.dialog_msg_switch_to_child);
        mCloudPwdDialog = new CloudResetPwdDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, title, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                final String inputPwd = mCloudPwdDialog.getPwd();
                // An empty entry only shows a hint toast; the host is called only with a non-empty
                // password, and that password is encrypted first.
                if (TextUtils.isEmpty(inputPwd)) {
                    CloudToast.create(getActivityContext(), getString(R.string.class_manger_tip_nopwd), 2000).show();
                } else {
                    mCallback.switchToChild("", Utils.encryptPwd(inputPwd), childId, "");
                }
            }
            @Override
            public void negativeClicked() {
            }
        }).setMessage("");
        mCloudPwdDialog.show();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Reads the fragment's list by reference, so it shows the in-place refill once notified.
     */
    class ChildrenSpaceAdapter extends BaseAdapter{
        private List<Children.Children_> childrenList;
        public ChildrenSpaceAdapter(List<Children.Children_> childrenList) {
            this.childrenList = childrenList;
        }

        @Override
        public int getCount() {
            return childrenList==null?0:childrenList.size();
        }

        @Override
        public Object getItem(int position) {
            return childrenList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Children.Children_ children=childrenList.get(position);
            ViewHolder holder = null;
            // Inflates a row and caches its name view in the tag only when no recycled view is
            // offered; recycled rows reuse the cached holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_children_space, parent,false);
                holder.childName=(TextView)convertView.findViewById(R.id.tv_child_name);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.childName.setText(children.userNickName);
            return convertView;
        }
        class ViewHolder {
            TextView childName;
        }
    }

    private void onBindNewChild() {
        // Hands this fragment to the host's showChildrenFragment; this is the action for the
        // footer row.
        mCallback.showChildrenFragment(this);

    }

    /**
     * Contract the host activity must fulfil. The fragment passes empty strings for loginName and
     * password, the child id as identify, and either an empty string or the encrypted typed
     * password as newPwd.
     */
    public interface Callback {
        void switchToChild(String loginName, String newPwd, String identify, String password);
        void showChildrenFragment(final ChildrenSpaceFragment childrenSpaceFragment);
        public int getRole();
        public long getUserID();
    }

    @Override
    public void onLeftViewClick(TextView view) {

    }
}
