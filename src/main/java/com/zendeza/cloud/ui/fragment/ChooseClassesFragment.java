/*
 * Lists grades fetched from the server and records the one the user picks before handing off to
 * the oral-arithmetic screen. Each resume cancels any earlier request and asks again with the user
 * id, token and mobile number supplied by the host Callback. The response's "grades" field is
 * parsed into the list behind the adapter. A tapped row is saved to SPUtils, and a stored
 * "first_input_arithmetic" flag, true until first cleared, decides whether the host activity is
 * finished or simply told to show the arithmetic view; the back button and back key follow the
 * same flag.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Grade;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.activity.OralArithmeticActivity;
import com.zendeza.cloud.ui.adapters.ClassesAdapter;
import com.zendeza.cloud.util.SPUtils;
import com.zendeza.cloud.view.CloudToast;

import java.util.List;

import org.json.JSONObject;

public class ChooseClassesFragment extends CloudFragment implements View.OnClickListener{
    public static final String TAG = ChooseClassesFragment.class.getSimpleName();
    private ListView mListView;
    private ClassesAdapter mAdapter;
    private Callback mCallback;
    private Request mRequest;
    /**
     * Parsed grades backing the adapter; item clicks index into this same list, so it is replaced
     * together with the adapter on each load.
     */
    private List<Grade> mGrades;
    private LinearLayout mLinearLayout;
    private TextView tv_title, tv_modify, tv_material;

    public static ChooseClassesFragment newInstance() {
        return new ChooseClassesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement Callback because credentials, the current user and navigation
        // all come from it; any other activity fails here at attach time.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the " + TAG + "#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_classes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLinearLayout = findView(R.id.ll_back);
        mLinearLayout.setOnClickListener(this);
        tv_modify = findView(R.id.tv_modify);
        tv_modify.setOnClickListener(this);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_material = (TextView) view.findViewById(R.id.tv_material);
        mListView = findView(R.id.list_view);
        tv_title.setText(getString(R.string.title_choose_stage));
        // The modify action starts hidden, so its branch in onClick is reached only if the view is
        // made visible again.
        tv_modify.setVisibility(View.GONE);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Reloads on every resume, so returning to this screen refreshes the list.
        loadData();
    }

    public void resumeFragment() {
    }

    private void loadData() {
        // Cancels a still-running request so only the latest response fills the list.
        if (mRequest != null) {
            mRequest.cancel();
        }
        Requests.add(mRequest = Requests.getInstance().getClassesData(mCallback.getZytUserId(), mCallback.getZytToken(), mCallback.getZytMobile(),
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 both carry a grade list; code 2 also shows the server
                        // message for two seconds before the list is shown.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            String grades = response.optString("grades");

                            handleResult(grades);
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }

                            // Any other code shows the server message, if there is one, for 3.5
                            // seconds and then falls through to the error handler's failure toast.
                            onErrorResponse(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CloudToast.create(getActivityContext(), "请求失败: " + error, 2000).show();
                    }
                }));
    }

    private void handleResult(String result) {
        Gson gson = new Gson();

        // The "grades" value is a JSON array string, deserialised into a list of Grade through the
        // TypeToken's generic type.
        mGrades = gson.fromJson(result, new TypeToken<List<Grade>>() {}.getType());
        mAdapter = new ClassesAdapter(getActivity(), mGrades);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen grade's id and name are stored under fixed keys for later screens to
                // read.
                SPUtils.getInstance().putString("pass_grade_id", mGrades.get(position).id);
                SPUtils.getInstance().putString("pass_grade_name", mGrades.get(position).name);
                // The flag defaults to true when never stored, so the first pick takes the branch
                // that clears it, starts OralArithmeticActivity with the user and credentials, and
                // finishes this host.
                boolean isFirst = SPUtils.getInstance().getBoolean("first_input_arithmetic", true);
                if (isFirst) { // 第一次做口算
                    SPUtils.getInstance().putBoolean("first_input_arithmetic", false);
                    Intent intent = new Intent(getActivityContext(), OralArithmeticActivity.class);
                    intent.putExtra("extra-args-user", mCallback.getCurrentUser());
                    intent.putExtra("zyt_user_id", mCallback.getZytUserId());
                    intent.putExtra("zyt_token", mCallback.getZytToken());
                    intent.putExtra("zyt_phone", mCallback.getZytMobile());
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
                // Runs after either branch, so the callback is told to show the arithmetic view
                // even when the activity has just been finished.
                mCallback.showOralArithmetic();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mLinearLayout) {
            // Same first-time rule as the back key: before any pick the host is closed, afterwards
            // control returns to the arithmetic view.
            boolean isFirst = SPUtils.getInstance().getBoolean("first_input_arithmetic", true);
            if (isFirst) { // 第一次做口算
                getActivity().finish();
            } else {
                mCallback.showOralArithmetic();
            }
        } else if (v == tv_modify) {
            if (mCallback != null) {
                // Asks the host to switch to material choice, passing the value 3.
                mCallback.chooseMaterial(3);
            }
            onHiddenChanged(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onFragmentBackPressed() {
        boolean isFirst = SPUtils.getInstance().getBoolean("first_input_arithmetic", true);
        if (isFirst) { // 第一次做口算
            getActivity().finish();
        } else {
            mCallback.showOralArithmetic();
        }
        // Always true, so the host never applies its own back handling for this fragment.
        return true;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Stops the request so a response cannot update the list while paused.
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    /**
     * Contract the host activity must implement; it supplies credentials and the current user and
     * performs navigation.
     */
    public static interface Callback {
        public void chooseMaterial(int choose);
        public void showOralArithmetic();
        public String getZytUserId();
        public String getZytToken();
        public String getZytMobile();
        public String getMaterial();
        public User getCurrentUser();
    }

}
