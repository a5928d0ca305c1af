/*
 * Adapts a list of groups of home-track entries to an ExpandableListView laid out as a timeline.
 * Each outer list is one group, whose header shows the year and month of its first entry's start
 * date. Each inner entry is one child, drawn as a homework card or a news card depending on the
 * exercise type. getChildType picks one of two layouts, and getChildView either inflates a new row
 * or reuses a recycled one through a view-holder stored in the row's tag, then fills in status,
 * subject label and images. Label text also depends on the constructor's role and on the static
 * HomeFragment.partent_type and HomeFragment.gradeName, and news images load through the shared
 * ImageLoader with options built once.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.HomeTrack_StudentParent;
import com.zendeza.cloud.model.HomeTrack_StudentParent.Exercise;
import com.zendeza.cloud.model.HomeTrack_StudentParent.HomeTrack_StudentParent_;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.HomeFragment;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedImageView;

import java.util.List;

public class HomeFragmentStuParAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    Context context;
    /**
     * Outer list is the groups and each inner list is that group's children. Every inner list
     * needs at least one entry, because getGroupView reads index 0 for the header.
     */
    List<List<HomeTrack_StudentParent.HomeTrack_StudentParent_>> studentparentlist;
    /**
     * Holds only the grid adapter created most recently; each multi-image news child replaces it
     * with a new one.
     */
    GridViewImageAdapter gridViewImageAdapter;
    /**
     * Values returned by getChildType. They must stay within 0 to getChildTypeCount() - 1, because
     * the list keeps one pool of recycled rows per type.
     */
    final int TYPE_HomeWork = 0, TYPE_News = 1;
    private DisplayImageOptions mOptions;
    /**
     * Role passed by the caller. Value 5 changes which name appears in the subject labels of both
     * child layouts.
     */
    int mRole = 0;


    /**
     * Builds the display options once so every image load in getChildView shares them.
     * extraForDownloader hands the application's headers to the image downloader along with each
     * request.
     */
    public HomeFragmentStuParAdapter(Context activityContext, List<List<HomeTrack_StudentParent_>> studentparentlist, int role) {
        context = activityContext;
        this.studentparentlist = studentparentlist;
        mRole=role;
        inflater = LayoutInflater.from(context);
        // 预先处理好配置项
        mOptions = new DisplayImageOptions.Builder().cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置从文件加载的图片扫描策略
                .bitmapConfig(Bitmap.Config.RGB_565) // 使用返回Bitmap中占用内存最低的配置
                .showImageOnLoading(R.drawable.ic_cache_img_default_large)
                .showImageForEmptyUri(R.drawable.ic_cache_img_default_large)
                .showImageOnFail(R.drawable.ic_cache_img_default_large).cacheInMemory(true).extraForDownloader(((CloudApplication) CloudApplication.getInstance()).getHeaders()).build();
    }

    @Override
    public int getGroupCount() {
        // One group per inner list, including any empty inner list, which getGroupView cannot
        // render.
        return studentparentlist.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws IndexOutOfBoundsException if groupPosition is outside the outer list.
        return studentparentlist.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return studentparentlist.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return studentparentlist.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is the position itself, which is acceptable only because hasStableIds returns
        // false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child gets id 0. Children are therefore never told apart by id, which again relies
        // on hasStableIds being false.
        return 0;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        HomeTrack_StudentParent_ homeTrack = studentparentlist.get(groupPosition).get(childPosition);
        // Only exercise type 1 is a news card. Every other value, such as 0, 2 or 103, uses the
        // homework layout.
        return homeTrack.exercise.type == 1 ? TYPE_News : TYPE_HomeWork;
    }

    @Override
    public int getChildTypeCount() {
        // Must equal the number of distinct values getChildType can return. The list then hands
        // getChildView only a recycled row of the same type, so the tag cast there matches the
        // holder class.
        return 2;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // The header takes its date and fold state from the group's first child.
        HomeTrack_StudentParent_ homeTrack_studentParent_ = studentparentlist.get(groupPosition).get(0);
        GroupViewHolder groupHolder = null;
        // A new header is inflated only when there is no row to recycle. Its views are looked up
        // once and cached in the tag.
        if (convertView == null) {
            groupHolder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.item_home_homework_adapter_group, parent, false);
            groupHolder.mLineUp = convertView.findViewById(R.id.v_time_line_up);
            groupHolder.mLineDown = convertView.findViewById(R.id.v_time_line_down);
            groupHolder.mTimeAxis = (TextView) convertView.findViewById(R.id.tv_time_axis);
            groupHolder.mCheckedImageView = (CheckedImageView) convertView.findViewById(R.id.civ_fold);
            groupHolder.mLineDownSmall = convertView.findViewById(R.id.v_time_line_down2);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
        // The upper connector is hidden on the first group so the timeline begins at the top
        // header. Both branches set visibility, so a recycled header never keeps the previous
        // state.
        if (groupPosition == 0) {
            groupHolder.mLineUp.setVisibility(View.INVISIBLE);
        } else {
            groupHolder.mLineUp.setVisibility(View.VISIBLE);
        }
        // The short downward line appears only while the group is expanded and joins the header to
        // its first child.
        if (!isExpanded) {
            groupHolder.mLineDownSmall.setVisibility(View.GONE);
        } else {
            groupHolder.mLineDownSmall.setVisibility(View.VISIBLE);
        }
        // startDate.time is expected to hold epoch milliseconds as a decimal string. Text that is
        // not numeric makes parseLong throw NumberFormatException.
        long start_time = Long.parseLong(homeTrack_studentParent_.exercise.startDate.time);
        String starttime = Utils.transferLongToYearMonth(start_time);
        groupHolder.mTimeAxis.setText(starttime);
        // The fold icon follows the first entry's isChecked flag. The state lives in the model, so
        // a recycled header shows the right icon.
        groupHolder.mCheckedImageView.setChecked(homeTrack_studentParent_.exercise.isChecked);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder1 holder1 = null;
        ChildViewHolder2 holder2 = null;
        String starttime = "";
        final HomeTrack_StudentParent_ homeTrack_studentParent_ = studentparentlist.get(groupPosition).get(childPosition);
        Exercise mExercise = studentparentlist.get(groupPosition).get(childPosition).exercise;

        // The start time stays an empty string when startDate is null, so the created-time views
        // show nothing for that entry.
        if (mExercise.startDate != null && !mExercise.startDate.equals("")) {
            long time = Long.parseLong(mExercise.startDate.time);
            starttime = Utils.formatDisplayTime(time);
        }

        int type = getChildType(groupPosition, childPosition);
        int homeworkType = mExercise.type;
        String title_name = mExercise.name;
        String home_subject_name_grade = homeTrack_studentParent_.subjectName;
        // Drops the first two characters of a subject name longer than one character. For example,
        // "abcd" becomes "cd" and a two-character name becomes "". A one-character name is kept as
        // it is.
        if (home_subject_name_grade.length() > 1)
            home_subject_name_grade = home_subject_name_grade.substring(2);

        int status = homeTrack_studentParent_.status;
        //任务量 题目数量
        int quesCount = mExercise.quesCount;
        //正确数 题目数量
        int rightCount = homeTrack_studentParent_.rightCount;

        // Unlike the start date, the due date is parsed with no null check, so every entry needs a
        // numeric dueDate.time.
        long due_time = Long.parseLong(mExercise.dueDate.time);
        long sys_time = System.currentTimeMillis();

        String duetime = Utils.transferLongToDateDue(due_time);
        String message = mExercise.msgAbstract;
        int attachmentCount = mExercise.attachmentCount;
        boolean usePen = mExercise.usePen;

        // Looks up a background for the shortened subject label. A result of 0 leaves the subject
        // tag view untouched.
        int drawableResourceId = Utils.getDrawableResourceId(home_subject_name_grade);

        List<String> imageIds = homeTrack_studentParent_.images;
        // Only one of holder1 and holder2 ends up non-null, matching type. The switch below relies
        // on that to reach the right holder.
        if (convertView == null) {
            switch (type) {
                case TYPE_HomeWork:
                    convertView = inflater.inflate(R.layout.item_home_homework_adapter_child, parent, false);
                    holder1 = new ChildViewHolder1();
                    holder1.tv_item_home_creattime = (TextView) convertView.findViewById(R.id.tv_item_home_creattime);
                    holder1.tv_item_home_homework_title = (TextView) convertView.findViewById(R.id.tv_item_home_homework_title);//作业标题
                    holder1.tv_home_subject_name_grade = (TextView) convertView.findViewById(R.id.tv_home_subject_name_grade);//学科+年级
                    holder1.iv_item_home_type = (ImageView) convertView.findViewById(R.id.iv_item_home_type);//作业类型
                    holder1.tv_item_home_homework_schedule = (TextView) convertView.findViewById(R.id.tv_item_home_homework_schedule);//任务结束的时间
                    holder1.tv_item_home_status = (TextView) convertView.findViewById(R.id.tv_item_home_status);//任务状态
                    holder1.tv_subject_name = (TextView) convertView.findViewById(R.id.tv_subject_name);
                    holder1.tv_item_home_count = (TextView) convertView.findViewById(R.id.tv_item_home_count);
                    convertView.setTag(holder1);
                    break;

                case TYPE_News:
                    convertView = inflater.inflate(R.layout.item_home_new_adapter_child, parent, false);
                    holder2 = new ChildViewHolder2();
                    holder2.tv_home_subject_name_grade = (TextView) convertView.findViewById(R.id.tv_home_subject_name_grade);//学科+年级
                    holder2.iv_item_home_type = (ImageView) convertView.findViewById(R.id.iv_item_home_type);//作业类型
                    holder2.tv_item_home_homework_message = (TextView) convertView.findViewById(R.id.item_home_homework_message);//消息摘要
                    holder2.tv_item_home_creattime = (TextView) convertView.findViewById(R.id.tv_item_home_creattime);//任务发布的时间
                    holder2.tv_news_status = (TextView) convertView.findViewById(R.id.tv_news_status);//消息状态
                    holder2.tv_item_home_count = (TextView) convertView.findViewById(R.id.tv_item_home_count);
                    holder2.iv_news_gridview = (GridView) convertView.findViewById(R.id.iv_news_gridview);//消息的图片
                    holder2.iv_news_single_view = (ImageView) convertView.findViewById(R.id.iv_news_single_view);
                    holder2.tv_subject_name = (TextView) convertView.findViewById(R.id.tv_subject_name);
                    convertView.setTag(holder2);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_HomeWork:
                    holder1 = (ChildViewHolder1) convertView.getTag();
                    break;
                case TYPE_News:
                    holder2 = (ChildViewHolder2) convertView.getTag();
                    break;
            }
        }
        // 角色为5且partent_type为0时, 学科标签改为显示学生的name
        if (mRole == 5 && HomeFragment.partent_type == 0) {
            home_subject_name_grade = homeTrack_studentParent_.studentName;
        }
        switch (type) {
            case TYPE_HomeWork: //作业
                // The count badge is hidden first and shown again only by branches that fill it,
                // so a recycled row does not keep an old count.
                holder1.tv_item_home_count.setVisibility(View.GONE);
                // Status 3 or 5 takes the result branch. Any other status shows whether the due
                // time has passed.
                if (status == 3 || status == 5) {

                    if (homeworkType == 0) {
                        holder1.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_exercise);
                        // With zero questions there is nothing to score, so the looked label is
                        // shown. Otherwise the entry is all correct when rightCount equals
                        // quesCount. For example, 7 right of 10 passes 3 and 10 to the wrong-count
                        // string.
                        if (quesCount == 0) {
                            holder1.tv_item_home_status.setText(R.string.homefragment_status_looked);
                            holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_looked);
                        } else if (rightCount == quesCount) {
                            holder1.tv_item_home_status.setText(R.string.homefragment_status_alltrue);
                            holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_alltrue);
                        } else {
                            holder1.tv_item_home_status.setBackgroundResource(R.drawable.ic_circle_blue_medium);
                            holder1.tv_item_home_status.setText(context.getString(R.string.homefragment_status_wrong));
                            holder1.tv_item_home_count.setVisibility(View.VISIBLE);
                            holder1.tv_item_home_count.setText(context.getString(R.string.homefragment_status_wrong_count, quesCount - rightCount, quesCount));
                        }

                    } else if (homeworkType == 103) {
                        // Type 103 always shows the wrong-count badge without checking for zero
                        // questions or all correct. For example, 5 right of 5 passes 0 and 5.
                        holder1.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_parepare);
                        holder1.tv_item_home_status.setBackgroundResource(R.drawable.ic_circle_blue_medium);
                        holder1.tv_item_home_status.setText(context.getString(R.string.homefragment_status_wrong));
                        holder1.tv_item_home_count.setVisibility(View.VISIBLE);
                        holder1.tv_item_home_count.setText(context.getString(R.string.homefragment_status_wrong_count, quesCount - rightCount, quesCount));

                    } else if (homeworkType == 2) {
                        holder1.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_paper);
                        // For type 2, status 3 shows uncorrected. Status 5 with a totalScore shows
                        // the score text in the count badge. Status 5 without a score falls back
                        // to the corrected label.
                        if (status == 3) {
                            holder1.tv_item_home_status.setText(R.string.homefragment_schedule_uncorrected);
                            holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_uncorrected);
                        } else if (status == 5 && homeTrack_studentParent_.totalScore != null) {
                            holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_score);
                            holder1.tv_item_home_status.setText(context.getString(R.string.homefragment_schedule_score));
                            holder1.tv_item_home_count.setVisibility(View.VISIBLE);
                            holder1.tv_item_home_count.setText(homeTrack_studentParent_.totalScore);
                        } else {
                            holder1.tv_item_home_status.setText(R.string.homefragment_schedule_corrected);
                            holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_corrected);
                        }
                    }

                } else {
                    // Compares wall-clock milliseconds with the due time. A past due time gives
                    // the unfinished label, and otherwise the undone label.
                    if (sys_time > due_time) {
                        holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_unfinish);
                        holder1.tv_item_home_status.setText(R.string.homefragment_schedule_unfinish);
                    } else {
                        holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_uddo);
                        holder1.tv_item_home_status.setText(R.string.homefragment_schedule_undo);
                    }
                    // Only types 0, 103 and 2 set a type icon. Other values leave the icon as the
                    // layout or recycled row had it.
                    if (homeworkType == 0) {
                        holder1.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_exercise);
                    } else if (homeworkType == 103) {
                        holder1.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_parepare);
                    } else if (homeworkType == 2) {
                        holder1.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_paper);
                    }
                }
                // The subject tag is made visible and filled only when a background was found for
                // the label.
                if (drawableResourceId != 0) {
                    holder1.tv_subject_name.setVisibility(View.VISIBLE);
                    holder1.tv_subject_name.setText(home_subject_name_grade);
                    holder1.tv_subject_name.setBackgroundResource(drawableResourceId);
                }

                // starttime is empty when the entry has no start date.
                holder1.tv_item_home_creattime.setText(starttime + "");
                holder1.tv_item_home_homework_title.setText(title_name + "");
                holder1.tv_item_home_homework_schedule.setText(duetime + "");

                // For role 5, partent_type 0 shows the subject name and any other value shows the
                // student's name. Every other role shows the grade name shared through
                // HomeFragment.
                if (mRole == 5) {
                    if (HomeFragment.partent_type == 0) {
                        holder1.tv_home_subject_name_grade.setText("" + homeTrack_studentParent_.subjectName);
                    } else
                        holder1.tv_home_subject_name_grade.setText(homeTrack_studentParent_.studentName);
                } else {
                    holder1.tv_home_subject_name_grade.setText("" + HomeFragment.gradeName);
                }
                break;

            case TYPE_News: //消息
                // Exactly one image uses the single ImageView, two or more use the grid, and none
                // hides both views.
                if (imageIds != null && imageIds.size() > 0) {

                    if (imageIds.size() == 1) {
                        holder2.iv_news_single_view.setVisibility(View.VISIBLE);
                        holder2.iv_news_gridview.setVisibility(View.GONE);
                        // The tag records which image id the view is meant to show. The
                        // placeholder is set before loading so a recycled row does not flash its
                        // previous picture.
                        holder2.iv_news_single_view.setTag(imageIds.get(0));

                        holder2.iv_news_single_view.setImageResource(R.drawable.ic_cache_img_default_large);
                        if (holder2.iv_news_single_view.getTag() != null && holder2.iv_news_single_view.getTag().equals(imageIds.get(0))) {
                            // The image URL is the server base from Requests, then
                            // "/extimg/file/", then the image id.
                            ImageLoader.getInstance().displayImage(Requests.getInstance().getServer(false) + "/extimg/file/" + imageIds.get(0) + "", holder2.iv_news_single_view, mOptions);
                        }
                    } else {

                        holder2.iv_news_single_view.setVisibility(View.GONE);
                        holder2.iv_news_gridview.setVisibility(View.VISIBLE);
                        holder2.iv_news_gridview.setTag(imageIds.get(0));

                        if (holder2.iv_news_gridview.getTag() != null && holder2.iv_news_gridview.getTag().equals(imageIds.get(0))) {
                            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder2.iv_news_gridview.getLayoutParams();
                            // Sizes the grid by rows, allowing one 89dp row for each three images
                            // and at most three rows. For example, 5 images give 89 * 2 = 178dp,
                            // and 9 or more give 267dp, converted to pixels by dip2px.
                            if (imageIds.size() <= 3) {
                                relativeParams.height = Utils.dip2px(context, 89);
                            } else if (imageIds.size() > 3 && imageIds.size() <= 6) {
                                relativeParams.height = Utils.dip2px(context, 89 * 2);
                            } else {
                                relativeParams.height = Utils.dip2px(context, 89 * 3);
                            }

                            holder2.iv_news_gridview.setLayoutParams(relativeParams);
                            // The grid is made inert so it takes no click, press or enabled state
                            // of its own.
                            holder2.iv_news_gridview.setClickable(false);
                            holder2.iv_news_gridview.setPressed(false);
                            holder2.iv_news_gridview.setEnabled(false);
                            // A new adapter is built on every bind, so the grid always shows this
                            // entry's image list.
                            gridViewImageAdapter = new GridViewImageAdapter(context, imageIds);
                            holder2.iv_news_gridview.setAdapter(gridViewImageAdapter);
                        }
                    }

                } else {
                    holder2.iv_news_single_view.setVisibility(View.GONE);
                    holder2.iv_news_gridview.setVisibility(View.GONE);
                }
                // Pen entries use the homework progress labels: 1 or 2 is undone, 3 is uncorrected
                // and 5 is corrected. Other entries use seen or unseen labels. Any other status
                // leaves the status view as it was.
                if (usePen) {
                    if (status == 1 || status == 2) {
                        holder2.tv_news_status.setText(R.string.homefragment_schedule_undo);
                        holder2.tv_news_status.setBackgroundResource(R.drawable.bg_status_uddo);
                    } else if (status == 3) {
                        holder2.tv_news_status.setText(R.string.homefragment_schedule_uncorrected);
                        holder2.tv_news_status.setBackgroundResource(R.drawable.bg_status_uncorrected);
                    } else if (status == 5) {
                        holder2.tv_news_status.setText(R.string.homefragment_schedule_corrected);
                        holder2.tv_news_status.setBackgroundResource(R.drawable.bg_status_corrected);
                    }
                } else {
                    if (status == 1 || status == 2) {
                        holder2.tv_news_status.setText(R.string.homefragment_status_unlooked);
                        holder2.tv_news_status.setBackgroundResource(R.drawable.bg_status_unlooked);
                    } else if (status == 3 || status == 5) {
                        holder2.tv_news_status.setText(R.string.homefragment_status_looked);
                        holder2.tv_news_status.setBackgroundResource(R.drawable.bg_status_looked);
                    }
                }
                // Same rule as the homework card: the tag is shown only when a background exists
                // for the label.
                if (drawableResourceId != 0) {
                    holder2.tv_subject_name.setVisibility(View.VISIBLE);
                    holder2.tv_subject_name.setText(home_subject_name_grade);
                    holder2.tv_subject_name.setBackgroundResource(drawableResourceId);
                }

                // Same role and partent_type rule as the homework card.
                if (mRole == 5) {
                    if (HomeFragment.partent_type == 0) {
                        holder2.tv_home_subject_name_grade.setText("" + homeTrack_studentParent_.subjectName);
                    } else
                        holder2.tv_home_subject_name_grade.setText(homeTrack_studentParent_.studentName);
                } else {
                    holder2.tv_home_subject_name_grade.setText("" + HomeFragment.gradeName);
                }

                // The news card shows the message abstract in place of a title, and the start time
                // as its created time.
                holder2.tv_item_home_homework_message.setText(message + "");
                holder2.tv_item_home_creattime.setText(starttime + "");

                break;
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so the list delivers child clicks for both card types.
        return true;
    }

    /**
     * Caches the header's views after the first inflate so later binds skip findViewById.
     */
    class GroupViewHolder {
        View mLineDownSmall;
        View mLineUp;
        View mLineDown;
        TextView mTimeAxis;
        CheckedImageView mCheckedImageView;
    }

    /**
     * View cache for the homework layout, stored in the row tag for rows of TYPE_HomeWork only.
     */
    private class ChildViewHolder1 {
        TextView tv_item_home_homework_title;
        TextView tv_item_home_creattime;
        TextView tv_item_home_homework_schedule;
        TextView tv_item_home_status;
        TextView tv_home_subject_name_grade;
        TextView tv_subject_name;
        TextView tv_item_home_count;

        ImageView iv_item_home_type;

    }

    /**
     * View cache for the news layout, stored in the row tag for rows of TYPE_News only. It holds
     * both the single-image view and the grid, because each bind shows at most one of them.
     */
    private class ChildViewHolder2 {
        ImageView iv_item_home_type, iv_news_single_view;
        TextView tv_item_home_homework_message, tv_home_subject_name_grade, tv_item_home_creattime, tv_news_status;
        TextView tv_item_home_count;

        GridView iv_news_gridview;
        TextView tv_subject_name;
    }
}
