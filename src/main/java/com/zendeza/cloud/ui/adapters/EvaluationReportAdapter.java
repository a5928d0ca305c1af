/*
 * Shows one card per evaluation record with the student's details and two buttons, one for the
 * ability test and one for the subject test. Each button's text, color and background reflect
 * whether its test is done. Its click handler is set anew on every bind for that row's record. The
 * handler either opens EvaluationItemActivity with extras that pick which screen to show or, for
 * an unfinished subject test, hands control to the fragment callback. The callback also supplies
 * the user id and user object placed in the extras.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.ui.EvaluationItemActivity;
import com.zendeza.cloud.ui.EvaluationReportFragment;

import java.util.HashMap;
import java.util.List;

public class EvaluationReportAdapter extends BaseAdapter {

    /**
     * Held by reference and not copied; changes to it appear only after notifyDataSetChanged.
     */
    List<EvaluationEntity> evaluations;
    Context context;
    /**
     * Supplies the user id and user for the extras, and shows the subject-test fragment in place
     * when that test is pending.
     */
    EvaluationReportFragment.Callback callback;
    private LayoutInflater inflater;

    public EvaluationReportAdapter(Context activityContext, List<EvaluationEntity> evaluations, EvaluationReportFragment.Callback callback) {
        this.context = activityContext;
        this.inflater = LayoutInflater.from(context);
        this.evaluations = evaluations;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return evaluations.size();
    }

    @Override
    public Object getItem(int position) {
        return evaluations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Fetched up front so the listeners below capture this row's record; because they are
        // reattached on every bind, a recycled row never keeps a handler for an earlier record.
        final EvaluationEntity mEvaluation = evaluations.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_evaluation_report, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mNameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.mAgeView = (TextView) convertView.findViewById(R.id.tv_age);
            viewHolder.mGenderView = (TextView) convertView.findViewById(R.id.tv_sex);
            viewHolder.mPhoneView = (TextView) convertView.findViewById(R.id.tv_phone);
            viewHolder.mSchoolView = (TextView) convertView.findViewById(R.id.tv_school);
            viewHolder.mGradeView = (TextView) convertView.findViewById(R.id.tv_grade);
            viewHolder.mLearnReportView = (TextView) convertView.findViewById(R.id.ctv_learn_report);
            viewHolder.mKnowledgeReportView = (TextView) convertView.findViewById(R.id.ctv_knowledge_report);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String gender;
        // Only the string "1" maps to male; every other value shows female.
        if (mEvaluation.gender.equals("1")) {
            gender = context.getString(R.string.male);
        } else {
            gender = context.getString(R.string.female);
        }
        // Each line is a formatted string resource with the field as its argument, so the label
        // wording lives in the resources.
        viewHolder.mNameView.setText(context.getString(R.string.center_evaluation_report_item_name, mEvaluation.studentName));
        viewHolder.mAgeView.setText(context.getString(R.string.center_evaluation_report_item_age, mEvaluation.age));
        viewHolder.mGenderView.setText(context.getString(R.string.center_evaluation_report_item_gender, gender));
        viewHolder.mPhoneView.setText(context.getString(R.string.center_evaluation_report_item_phone, mEvaluation.phoneNumber));
        viewHolder.mGradeView.setText(context.getString(R.string.center_evaluation_report_item_grade, mEvaluation.gradeName));
        viewHolder.mSchoolView.setText(context.getString(R.string.center_evaluation_report_item_school, mEvaluation.school));

        // A done test gets the seek_abilitytest text in dark blue on bg_btn_round_fifth, and a
        // pending one gets start_abilitytest in yellow on bg_btn_round_sixth. The subject button
        // below follows the same pattern with its own strings.
        if (mEvaluation.competenceDone) {
            viewHolder.mLearnReportView.setText(context.getString(R.string.center_evaluation_report_seek_abilitytest));
            viewHolder.mLearnReportView.setTextColor(context.getResources().getColor(R.color.color_darkblue));
            viewHolder.mLearnReportView.setBackgroundResource(R.drawable.bg_btn_round_fifth);
        } else {
            viewHolder.mLearnReportView.setText(context.getString(R.string.center_evaluation_report_start_abilitytest));
            viewHolder.mLearnReportView.setTextColor(context.getResources().getColor(R.color.color_circle_yellow));
            viewHolder.mLearnReportView.setBackgroundResource(R.drawable.bg_btn_round_sixth);
        }
        if (mEvaluation.subjectDone) {
            viewHolder.mKnowledgeReportView.setText(context.getString(R.string.center_evaluation_report_seek_subjecttest));
            viewHolder.mKnowledgeReportView.setTextColor(context.getResources().getColor(R.color.color_darkblue));
            viewHolder.mKnowledgeReportView.setBackgroundResource(R.drawable.bg_btn_round_fifth);
        } else {
            viewHolder.mKnowledgeReportView.setText(context.getString(R.string.center_evaluation_report_start_subjecttest));
            viewHolder.mKnowledgeReportView.setTextColor(context.getResources().getColor(R.color.color_circle_yellow));
            viewHolder.mKnowledgeReportView.setBackgroundResource(R.drawable.bg_btn_round_sixth);
        }

        viewHolder.mLearnReportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                Intent learnAbilityIntent = new Intent(context, EvaluationItemActivity.class);
                // A done ability test opens screen 1 with only the evaluation id. A pending one
                // opens screen 2 with the user id, the user, the whole record and the
                // save_user_info flag.
                if (mEvaluation.competenceDone) {
                    learnAbilityIntent.putExtra("showfragment", 1);
                    learnAbilityIntent.putExtra("eid", mEvaluation.id);
                } else {
                    learnAbilityIntent.putExtra("showfragment", 2);
                    learnAbilityIntent.putExtra("userid", callback.getUserId());
                    learnAbilityIntent.putExtra("extra-args-user", callback.getUser());
                    learnAbilityIntent.putExtra("evaluation_user_info", mEvaluation);
                    learnAbilityIntent.putExtra("save_user_info", true);
                }
                // evaluation_position is written as 2 to the app's private preferences before the
                // activity starts. This happens on both branches here and on the done branch of
                // the subject button.
                SharedPreferences preferences = context.getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE);
                preferences.edit().putInt("evaluation_position", 2).apply();
                context.startActivity(learnAbilityIntent);
            }
        });
        viewHolder.mKnowledgeReportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a done subject test opens the activity, as screen 4 with the full user
                // extras plus the evaluation id and grade number. A pending one is passed to the
                // callback, and no activity is started here.
                if (mEvaluation.subjectDone) {
                    Intent subjectIntent = new Intent(context, EvaluationItemActivity.class);
                    subjectIntent.putExtra("showfragment", 4);
                    subjectIntent.putExtra("userid", callback.getUserId());
                    subjectIntent.putExtra("extra-args-user", callback.getUser());
                    subjectIntent.putExtra("evaluation_user_info", mEvaluation);
                    subjectIntent.putExtra("save_user_info", true);
                    subjectIntent.putExtra("eid", mEvaluation.id);
                    subjectIntent.putExtra("grade", mEvaluation.gradeNo);
                    SharedPreferences preferences = context.getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE);
                    preferences.edit().putInt("evaluation_position", 2).apply();
                    context.startActivity(subjectIntent);
                } else {
                    callback.showEvaluationKnowledgeFragment();
                }
            }
        });
        return convertView;
    }

    /**
     * Holds the card's eight text views, found once when the row is inflated.
     */
    private class ViewHolder {
        TextView mNameView;
        TextView mAgeView;
        TextView mGenderView;
        TextView mSchoolView;
        TextView mGradeView;
        TextView mPhoneView;
        TextView mLearnReportView;
        TextView mKnowledgeReportView;
    }

}
