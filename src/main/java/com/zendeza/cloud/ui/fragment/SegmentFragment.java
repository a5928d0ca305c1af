/*
 * Shows the grades of one school stage as a vertical list of tappable rows, and opens the grade
 * screening screen for the row that was tapped. newInstance stores the stage index and subject as
 * arguments, and onViewCreated reads them back. initView then inflates one row for each grade
 * string of that stage. A click on a row sends that grade, the stored subject and the host's user
 * to PaperGradeScreeningActivity, so the host must be a CloudActivity.
 */
package com.zendeza.cloud.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.activity.PaperGradeScreeningActivity;
import com.zendeza.cloud.util.PaperUtils;
import com.zendeza.common.BaseFragment;

public class SegmentFragment extends BaseFragment {

    public static final String TAG = SegmentFragment.class.getSimpleName();

    /**
     * Grade codes for each stage are kept as strings because they go to PaperUtils.parseGrade and
     * into the intent extra unchanged.
     */
    public static final String[] gradePrimary = {"3", "4", "5", "6"};
    public static final String[] gradeJunior = {"7", "8", "9"};
    public static final String[] gradeSenior = {"10", "11", "12"};

    /**
     * Stage indexes, and each must match the position of its grade array in gradeData.
     */
    public static final int PRIMARY = 0;
    public static final int JUNIOR = 1;
    public static final int SENIOR = 2;

    /**
     * Indexed by type, so a type outside 0 to 2 makes initView throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[][] gradeData = {gradePrimary, gradeJunior, gradeSenior};

    public ViewGroup container;

    private int type;

    private String subject;

    /**
     * Stores type and subject under the same keys that onViewCreated reads, so they come back when
     * the fragment is re-created.
     */
    public static SegmentFragment newInstance(int type, String subject) {
        SegmentFragment instance = new SegmentFragment();
        Bundle b = new Bundle();
        b.putInt("type", type);
        b.putString("subject", subject);
        instance.setArguments(b);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_segment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        container = findView(R.id.container);
        // A missing type falls back to 0, the primary stage, and a missing subject is null.
        type = getArguments().getInt("type", 0);
        subject = getArguments().getString("subject");
        // Must come after the three assignments above, because initView indexes gradeData by type
        // and adds rows to container.
        initView();
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView() {
        // For SENIOR this adds three rows, for grades 10, 11 and 12, in array order.
        for (int i = 0; i < gradeData[type].length; i++) {
            container.addView(createItem(gradeData[type][i]));
        }
    }

    /**
     * grade is final so the click listener can capture it, while subject is read from the field
     * when the click happens.
     */
    private View createItem(final String grade) {
        String gradeName = PaperUtils.parseGrade(getActivityContext(), grade);

        // Inflated without a parent, so the row is attached only by the addView call in initView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.segment_item_layout, null, false);
        TextView tvGradeName = (TextView) view.findViewById(R.id.tvGradeName);
        tvGradeName.setText(gradeName);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PaperGradeScreeningActivity.class);
                intent.putExtra("args-paper-grade", grade);
                intent.putExtra("args-paper-subject", subject);
                // Casts the host activity, so a host that is not a CloudActivity throws
                // ClassCastException on the click.
                intent.putExtra("extra-args-user", ((CloudActivity) getActivity()).mUser);
                startActivity(intent);
            }
        });
        return view;
    }

}
