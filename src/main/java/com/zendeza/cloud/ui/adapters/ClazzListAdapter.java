/*
 * Shows classes a teacher can join. Each row has the name, number, head teacher, other teachers,
 * student count, and a check box that only the row tap changes. Teacher data is parsed on each
 * bind from the class's JSON text, separating the head teacher from the rest and gathering every
 * teacher's subject. Checking a class is refused when an already-chosen subject from the listener
 * is also covered by the class's teachers, or when mClassLimit classes are already checked;
 * unchecking has no checks. Taps do nothing until setListener has run.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.Teacher;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.widgets.VerticalImageSpan;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ClazzListAdapter extends BaseAdapter {

    private Context mContext;
    /** 班级列表 */
    private List<Clazz> mClazzList = Lists.newArrayList();
    private ClassAdapterListener mListener;

    /**
     * Maximum number of classes checked at once; the constructor's value replaces this default.
     */
    public int mClassLimit = 5;

    public ClazzListAdapter(Context context, List<Clazz> clazzList, int classlimit) {
        mContext = context;
        mClazzList = clazzList;
        mClassLimit = classlimit;
    }

    @Override
    public int getCount() {
        return mClazzList.size();
    }

    @Override
    public Object getItem(int position) {
        return mClazzList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_join_class, parent, false);
            vh = new ViewHolder();
            vh.classInfo = (TextView) convertView.findViewById(R.id.class_name);
            vh.classNumber = (TextView) convertView.findViewById(R.id.class_number);
            vh.classBoss = (TextView) convertView.findViewById(R.id.class_boss);
            vh.classTeachers = (TextView) convertView.findViewById(R.id.class_teachers);
            vh.joinedStudent = (TextView) convertView.findViewById(R.id.joined_student);
            vh.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final Clazz clazz = mClazzList.get(position);

        StringBuilder sbName = new StringBuilder();
        StringBuilder sbSubject = new StringBuilder();
        String bossName = "";
        if (!TextUtils.isEmpty(clazz.mTeachers)) {
            try {
                // A JSON error is swallowed, and the row shows whatever names and subjects were
                // gathered before it.
                JSONArray arr = new JSONArray(clazz.mTeachers);

                for (int j = 0; j < arr.length(); j++) {
                    Teacher teacher = new Teacher(arr.optJSONObject(j));
                    // Only the last teacher flagged as boss is kept. Other teachers are joined
                    // with trailing spaces, for example "Li Wang ".
                    if (teacher.mIsBoss) {
                        bossName = teacher.mNickName;
                    } else {
                        sbName.append(teacher.mNickName).append(" ");
                    }
                    // Subjects are collected for all teachers, the boss included, and this string
                    // is what the click check searches.
                    sbSubject.append(teacher.mSubject).append(" ");

                }
            } catch (JSONException e) {
            }
        }
        final String subjectStr = sbSubject.toString();
        SpannableString spannableString = this.getSpanStringHeader(mContext.getString(R.string.class_joined_headerteacher), R.drawable.ic_class_creator_new, bossName);
        vh.classBoss.setText(spannableString);


        // The extra line spacing is scaled by screen density.
        vh.classTeachers.setLineSpacing(mContext.getResources().getDisplayMetrics().density / 72f * 34, 1f);
        SpannableString spannableString2 = this.getSpanString(mContext.getString(R.string.class_joined_teacher), R.drawable.ic_class_creator_new, sbName.toString());
        vh.classTeachers.setText(spannableString2);

        vh.classInfo.setLineSpacing(mContext.getResources().getDisplayMetrics().density / 72f * 56, 1f);
        vh.classInfo.setText(clazz.mName);

        vh.classNumber.setText(mContext.getString(R.string.class_number_2, " " + clazz.mClassNumber));

        vh.joinedStudent.setText(mContext.getString(R.string.class_joined_student, " " + clazz.mStudentSize));
        try {
            int studentsize = clazz.mStudentSize;
            // Rows with a nonzero student count remove the compound drawables from the name view.
            if (studentsize != 0) {
                vh.classInfo.setCompoundDrawables(null, null, null, null);
            }
        } catch (NumberFormatException e) {
        }


        // The box ignores touches, so every toggle goes through the row listener and its checks.
        vh.checkBox.setClickable(false);
        vh.checkBox.setChecked(clazz.isChecked());
        final ViewHolder holder = vh;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    String subjectStrs = mListener.getSubject();
                    // The chosen subjects come as comma-separated text, and each piece may carry
                    // JSON brackets and quotes, which are stripped below. For ["2","5"], the
                    // pieces ["2" and "5"] reduce to 2 and 5.
                    String[] subjects = subjectStrs.split(",");
                    if (!clazz.isChecked()) {
                        for (String subject : subjects) {
                            try {
                                if (!TextUtils.isEmpty(subjectStr) && !TextUtils.isEmpty(subject)) {
                                    if (subject.length() > 1 && subject.startsWith("[") && subject.endsWith("]")) {
                                        subject = subject.substring(1, subject.length() - 1);
                                    }
                                    if (subject.length() > 1 && subject.contains("\"")) {
                                        subject = subject.substring(subject.indexOf("\"") + 1, subject.lastIndexOf("\"")).trim();
                                    }

                                    // A substring test on the stage followed by the subject: stage
                                    // 3 and subject 5 look for 35 in this class's teacher
                                    // subjects. A match shows the subject's name and rejects the
                                    // tap.
                                    if (subjectStr.contains(mListener.getStage() + subject)) {
                                        CloudToast.create(mContext,
                                                mContext.getString(R.string.class_same_subject_exist, Utils.getSubjectName(Integer.parseInt(subject))), 3500).show();
                                        return;
                                    }
                                }
                            } catch (NumberFormatException e) {
                                continue;
                            }
                        }

                        // Counted before this class is checked, so with a limit of 5 the check is
                        // refused while five classes are already held.
                        if (getCheckedClazzList().size() == mClassLimit) {
                            CloudToast.create(mContext,
                                    mContext.getString(R.string.class_create_max_tips, mClassLimit), 3500).show();
                            return;
                        }

                        clazz.setChecked(true);
                    } else {
                        clazz.setChecked(false);
                    }
                    holder.checkBox.setChecked(clazz.isChecked());
                    // Reports the names of every checked class after the change, not the Clazz
                    // objects.
                    mListener.onCheckedChanged(getCheckedClazzInfo());
                }
            }
        });
        return convertView;
    }

    public List<Clazz> getCheckedClazzList() {
        List<Clazz> list = Lists.newArrayList();
        for (Clazz clazz : mClazzList) {
            if (clazz.isChecked()) {
                list.add(clazz);
            }
        }
        return list;
    }

    public List<String> getCheckedClazzInfo() {
        List<String> list = Lists.newArrayList();
        for (Clazz clazz : mClazzList) {
            if (clazz.isChecked()) {
                list.add(clazz.mName);
            }
        }
        return list;
    }

    public void setListener(ClassAdapterListener listener) {
        mListener = listener;
    }

    static class ViewHolder {
        private TextView classInfo;
        private TextView classNumber;
        private TextView classBoss;
        private TextView classTeachers;
        private TextView joinedStudent;
        private CheckBox checkBox;

    }

    public interface ClassAdapterListener {
        void onCheckedChanged(List<String> classes);

        /**
         * 获取学段
         */
        int getStage();

        /**
         * 已经选择了的学科,如果新选的班级学科一样则不允许加入该班级
         */
        String getSubject();
    }

    /**
     * Returns the label, two spaces and the names as plain span text, with no image span attached.
     */
    private SpannableString getSpanString(String before, int resId, String after) {
        String str = "  ";
        str += after;
        SpannableString spanText = new SpannableString(before + str);

        Drawable drawable = mContext.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return spanText;
    }

    private SpannableString getSpanStringHeader(String before, int resId, String after) {
        String str = "  ";
        str += after;
        str += "  ";
        // A trailing "1" is the single character the image span covers; ImageSpan draws the
        // drawable in place of the text it covers, so the icon appears after the name. With a
        // 5-character label and the name "Li", str is "  Li  " (6 characters) and the span covers
        // index 11 to 12.
        SpannableString spanText = new SpannableString(before + str + "1");

        Drawable drawable = mContext.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        VerticalImageSpan imageSpan = new VerticalImageSpan(drawable);
        spanText.setSpan(imageSpan, before.length() + str.length(), before.length() + str.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanText;
    }

}
