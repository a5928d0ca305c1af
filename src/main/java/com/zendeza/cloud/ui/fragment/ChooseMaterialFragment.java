/*
 * Shows a list of textbook entries and reports the picked name back to the host activity. The list
 * is built locally in getData as ten Grade entries whose names are a fixed prefix followed by 0 to
 * 9, and is displayed through the same ClassesAdapter the grade screen uses. Tapping an entry
 * passes its name to Callback.onCompleteMaterialChoice and then calls onMaterialBack; the back
 * button calls only onMaterialBack.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Grade;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.adapters.ClassesAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChooseMaterialFragment extends CloudFragment implements View.OnClickListener{
    public static final String TAG = ChooseMaterialFragment.class.getSimpleName();

    private ListView mListView;
    private ClassesAdapter mAdapter;
    private Callback mCallback;
    private TextView tv_title;

    private List<Grade> mData;
    private LinearLayout mLinearLayout;

    public static ChooseMaterialFragment newInstance() {
        return new ChooseMaterialFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement Callback throws, so mCallback is set
        // whenever the fragment is attached.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the " + TAG + "#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_material, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLinearLayout = findView(R.id.ll_back);
        mLinearLayout.setOnClickListener(this);
        tv_title = findView(R.id.tv_title);
        tv_title.setText("选择教材");
        mListView = findView(R.id.list_view);
        // The data must exist before the adapter is created, since the adapter receives this list.
        getData();
        mAdapter = new ClassesAdapter(getActivity(), mData);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCallback != null) {
                    // Reports the chosen name first, then asks the host to leave this screen.
                    mCallback.onCompleteMaterialChoice(mData.get(position).name);
                    mCallback.onMaterialBack();
                }
            }
        });
    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onFragmentBackPressed();
        // Returns true after the base handling, marking the back key as consumed.
        return true;
    }

    private void getData() {
        mData = new ArrayList<>();

        // Fills exactly ten entries, named with the prefix followed by the loop index 0 through 9.
        for (int i = 0; i < 10; i++) {
            Grade grade = new Grade();
            grade.name = "语文" + i;
            mData.add(grade);
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    @Override
    public void onClick(View v) {
        if (v == mLinearLayout) {
            if (mCallback != null) {
                mCallback.onMaterialBack();
            }
        }
    }

    /**
     * Contract the host activity must implement to receive the chosen material and to handle
     * leaving the screen.
     */
    public static interface Callback {
        public void onCompleteMaterialChoice(String material);
        public void onMaterialBack();
    }

}
