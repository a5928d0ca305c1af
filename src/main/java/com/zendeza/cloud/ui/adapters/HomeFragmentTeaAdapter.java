/*
 * Feeds an expandable list with a teacher's home timeline: each group is an inner list of items,
 * the group header shows the month of the group's first item with a fold indicator, and each child
 * row is drawn either as an assignment row or as a news row, depending on the item's type field.
 * getChildType picks the row kind. getChildTypeCount tells the list there are two kinds, so a
 * recycled row view is only handed back to a row of the same kind. getChildView creates or reuses
 * a holder for that kind, then fills it from the item's counts, dates, text and images. Single
 * images load through one set of display options built in the constructor, which also passes the
 * application's request headers to the downloader.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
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
import com.zendeza.cloud.model.HomeTrack_Teacher;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedImageView;

import java.util.List;

public class HomeFragmentTeaAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    /**
     * Outer list indexes groups and each inner list indexes that group's children; the adapter
     * reads these lists on every call, and getGroupView reads index 0 of each inner list.
     */
    List<List<HomeTrack_Teacher.HomeTrack_Teacher_>> teacherlist;
    private DisplayImageOptions mOptions;

    int mRole = 0;

    Context context;
    /**
     * The two row kinds returned by getChildType; the list's recycling needs every returned kind
     * to lie in 0 to getChildTypeCount() - 1, so adding a kind means raising that count too.
     */
    final int TYPE_HomeWork = 0;

    final int TYPE_News = 1;

    /**
     * Replaced by a new adapter each time a multi-image news row is bound, so it only ever refers
     * to the grid adapter of the last such row.
     */
    GridViewImageAdapter gridViewImageAdapter;

    public HomeFragmentTeaAdapter(Context activityContext, List<List<HomeTrack_Teacher.HomeTrack_Teacher_>> teacherlist, int role) {
        context = activityContext;
        this.teacherlist = teacherlist;
        mRole = role;
        inflater = LayoutInflater.from(context);
        // IN_SAMPLE_INT decodes at an integer down-sampling factor and RGB_565 stores two bytes
        // per pixel, which keeps memory low for large pictures; one placeholder covers loading,
        // empty URI and failure. The cast requires CloudApplication.getInstance() to return a
        // CloudApplication, or construction throws ClassCastException.
        mOptions = new DisplayImageOptions.Builder().cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.ic_cache_img_default_large)
                .showImageForEmptyUri(R.drawable.ic_cache_img_default_large)
                .showImageOnFail(R.drawable.ic_cache_img_default_large)
                .cacheInMemory(true)
                .extraForDownloader(((CloudApplication) CloudApplication.getInstance()).getHeaders())
                .build();
    }

    @Override
    public int getGroupCount() {
        return teacherlist.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child count is the size of the group's inner list; an empty inner list gives a group
        // with no rows.
        return teacherlist.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return teacherlist.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return teacherlist.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is just its position; with hasStableIds false the list does not rely on ids
        // surviving data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child gets id 0, which is only workable because hasStableIds returns false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildType( final int groupPosition, final int childPosition) {
        // An item with type 1 is a news row; any other type, and a null item, give an assignment
        // row. For example type 103 returns TYPE_HomeWork, so it is drawn with the assignment
        // layout.
        HomeTrack_Teacher.HomeTrack_Teacher_ mHomeTrack_Teacher_ = teacherlist.get(groupPosition).get(childPosition);

        if (mHomeTrack_Teacher_ != null) {
            if (mHomeTrack_Teacher_.type == 1) {
                /**新动态**/
                return TYPE_News;
            } else {
                return TYPE_HomeWork;
            }
        }
        return TYPE_HomeWork;
    }

    @Override
    public int getChildTypeCount() {
        // Must match the number of distinct values getChildType can return (TYPE_HomeWork and
        // TYPE_News).
        return 2;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        GroupViewHolder group_holder;
        // The group's first item stands for the whole group; an empty inner list makes get(0)
        // throw IndexOutOfBoundsException.
        HomeTrack_Teacher.HomeTrack_Teacher_ mHomeTrack_Teacher_ = teacherlist.get(groupPosition).get(0);

        // Inflate and look up views once, keep them in the tag, and reuse them when the list
        // passes back a recycled header.
        if (convertView == null) {
            group_holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.item_home_homework_adapter_group, parent, false);
            group_holder.mLineUp = convertView.findViewById(R.id.v_time_line_up);
            group_holder.mLineDown = convertView.findViewById(R.id.v_time_line_down);
            group_holder.mTimeAxis = (TextView) convertView.findViewById(R.id.tv_time_axis);
            group_holder.mCheckedImageView = (CheckedImageView) convertView.findViewById(R.id.civ_fold);
            group_holder.mLineDownSmall = convertView.findViewById(R.id.v_time_line_down2);
            convertView.setTag(group_holder);
        } else {
            group_holder = (GroupViewHolder) convertView.getTag();
        }


        // The first header hides the line above its dot so the timeline starts there; INVISIBLE
        // keeps the space, so headers keep the same layout whatever their position.
        if(groupPosition == 0){
            group_holder.mLineUp.setVisibility(View.INVISIBLE);
        }else{
            group_holder.mLineUp.setVisibility(View.VISIBLE);
        }

        // The short line below the dot is shown only while the group is expanded.
        if(!isExpanded){
            group_holder.mLineDownSmall.setVisibility(View.GONE);
        }else{
            group_holder.mLineDownSmall.setVisibility(View.VISIBLE);
        }

        if (mHomeTrack_Teacher_ != null) {
            // createTime.time is parsed as epoch milliseconds. A non-numeric or null string throws
            // here and breaks the whole list; an item without createTime shows no month.
            String creatTime = mHomeTrack_Teacher_.createTime == null ? ""
                    : Utils.transferLongToYearMonth(Long.parseLong(mHomeTrack_Teacher_.createTime.time));
            group_holder.mTimeAxis.setText(creatTime);
            /***赋值checkbox**/
            group_holder.mCheckedImageView.setChecked(mHomeTrack_Teacher_.isChecked);
        }

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        ChildViewHolder1 holder1 = null;

        ChildViewHolder2 holder2 = null;

        // The row kind is decided before anything is inflated, so a recycled convertView is
        // already of this kind and the cast from its tag matches.
        int type = getChildType(groupPosition, childPosition);

        HomeTrack_Teacher.HomeTrack_Teacher_ mTeacher_ = teacherlist.get(groupPosition).get(childPosition);
        // Start and due dates are parsed for every row, news rows included, so both startDate and
        // dueDate must be present and hold numeric epoch-millisecond strings or Long.parseLong
        // throws.
        long start_time = Long.parseLong(mTeacher_.startDate.time);
        // An item without createTime shows no creation time.
        String creattime = mTeacher_.createTime == null ? "" : Utils.formatDisplayTime(Long.parseLong(mTeacher_.createTime.time));
        long due_time = Long.parseLong(mTeacher_.dueDate.time);
        long time = System.currentTimeMillis();
        // The full due-date text; it is the schedule text when status is not 2, and the due part
        // of the range when the years differ.
        String duetime = Utils.transferLongToDateDue(due_time);
        String title_name = mTeacher_.name;
        String message = mTeacher_.msgAbstract;
        String home_subject_name_grade = mTeacher_.assignClasses;

        int completeStuCount = mTeacher_.completeStuCount;
        int assignStuCount = mTeacher_.assignStuCount;
        int attachmentCount = mTeacher_.attachmentCount;
        boolean usePen = mTeacher_.usePen;
        int correctionCount = mTeacher_.correctionCount;
        int homeworkType = mTeacher_.type;
        List<String> imageIds = mTeacher_.images;

        int homeType = mTeacher_.status;

        String homeStarTime = Utils.transferLongToDateDue(start_time);
        String homeDueTime = "";
        long homeStarYear = mTeacher_.startDate.year;
        long homeDueYear = mTeacher_.dueDate.year;
        // If the start and due dates fall in the same year, the due date uses the second format
        // (transferLongToDateDueNoYear). Otherwise the full due-date format is used, so a range that
        // crosses years stays unambiguous.
        if (homeStarYear == homeDueYear) {
            homeDueTime = Utils.transferLongToDateDueNoYear(due_time);
        } else {
            homeDueTime = duetime;
        }

        // First pass only obtains a holder: afterwards exactly one of holder1 or holder2 is
        // non-null, matching type, and the second switch uses only that one.
        switch (type) {
            case TYPE_HomeWork:
                /***作业**/
                if (convertView == null) {
                    holder1 = new ChildViewHolder1();
                    convertView = inflater.inflate(R.layout.item_home_homework_adapter_child, parent, false);
                    holder1.tv_item_home_creattime = (TextView) convertView.findViewById(R.id.tv_item_home_creattime);
                    holder1.tv_item_home_homework_title = (TextView) convertView.findViewById(R.id.tv_item_home_homework_title);
                    holder1.tv_home_subject_name_grade = (TextView) convertView.findViewById(R.id.tv_home_subject_name_grade);
                    holder1.iv_item_home_type = (ImageView) convertView.findViewById(R.id.iv_item_home_type);
                    holder1.tv_item_home_homework_schedule = (TextView) convertView.findViewById(R.id.tv_item_home_homework_schedule);
                    holder1.tv_item_home_status = (TextView) convertView.findViewById(R.id.tv_item_home_status);
                    holder1.tv_item_home_count = (TextView) convertView.findViewById(R.id.tv_item_home_count);
                    holder1.tv_subject_name = (TextView) convertView.findViewById(R.id.tv_subject_name);
                    convertView.setTag(holder1);
                } else {
                    holder1 = (ChildViewHolder1) convertView.getTag();
                }
                break;

            case TYPE_News:
                /***新动态**/
                if (convertView == null) {
                    holder2 = new ChildViewHolder2();

                    convertView = inflater.inflate(R.layout.item_home_new_adapter_child, parent, false);
                    holder2.tv_home_subject_name_grade = (TextView) convertView.findViewById(R.id.tv_home_subject_name_grade);
                    holder2.iv_item_home_type = (ImageView) convertView.findViewById(R.id.iv_item_home_type);
                    holder2.tv_item_home_homework_message = (TextView) convertView.findViewById(R.id.item_home_homework_message);
                    holder2.tv_item_home_creattime = (TextView) convertView.findViewById(R.id.tv_item_home_creattime);
                    holder2.tv_news_status = (TextView) convertView.findViewById(R.id.tv_news_status);
                    holder2.tv_item_home_count = (TextView) convertView.findViewById(R.id.tv_item_home_count);
                    holder2.iv_news_gridview = (GridView) convertView.findViewById(R.id.iv_news_gridview);
                    holder2.iv_news_single_view = (ImageView) convertView.findViewById(R.id.iv_news_single_view);
                    holder2.tv_subject_name = (TextView) convertView.findViewById(R.id.tv_subject_name);
                    convertView.setTag(holder2);
                } else {
                    holder2 = (ChildViewHolder2) convertView.getTag();
                }
                break;
        }

        // Second pass fills the holder obtained above; the branches for each kind read the same
        // counts but judge progress differently.
        switch (type) {
            case TYPE_HomeWork:
                // The count line starts hidden and is shown only in the unfinished branches, so a
                // recycled row never keeps a count from the item it showed before.
                holder1.tv_item_home_count.setVisibility(View.GONE);
                // Type 0 is finished when every assigned student completed and unfinished when
                // fewer did; if completeStuCount exceeds assignStuCount neither branch runs and
                // the status text is not set for this row.
                if (homeworkType == 0) {
                    holder1.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_exercise);
                    if (completeStuCount == assignStuCount) {
                        holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_finish);
                        holder1.tv_item_home_status.setText(context.getString(R.string.homefragment_status_allfinish));
                    } else if (completeStuCount < assignStuCount) {
                        holder1.tv_item_home_status.setBackgroundResource(R.drawable.ic_circle_orange_medium);
                        String status = context.getString(R.string.homefragment_status_unfinish);
                        holder1.tv_item_home_status.setText(status + "");
                        holder1.tv_item_home_count.setVisibility(View.VISIBLE);
                        // The format gets the number still missing and the total; with 30 assigned
                        // and 25 complete it receives (5, 30).
                        String unfinish_count = context.getString(R.string.homefragment_status_unfinish_count, assignStuCount - completeStuCount, assignStuCount);
                        holder1.tv_item_home_count.setText(unfinish_count);
                    }
                } else if (homeworkType == 103) {
                    holder1.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_parepare);
                    holder1.tv_item_home_status.setBackgroundResource(R.drawable.ic_circle_orange_medium);
                    String status = context.getString(R.string.homefragment_status_unfinish);
                    holder1.tv_item_home_status.setText(status);
                    holder1.tv_item_home_count.setVisibility(View.VISIBLE);

                    String unfinish_count = context.getString(R.string.homefragment_status_unfinish_count, assignStuCount - completeStuCount, assignStuCount);
                    holder1.tv_item_home_count.setText(unfinish_count);
                } else if (homeworkType == 2) {
                    holder1.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_paper);
                    if (completeStuCount == 0) {
                        holder1.tv_item_home_status.setBackgroundResource(R.drawable.ic_circle_orange_medium);
                        String status = context.getString(R.string.homefragment_status_unfinish);
                        holder1.tv_item_home_status.setText(status + "");
                        holder1.tv_item_home_count.setVisibility(View.VISIBLE);

                        String unfinish_count = context.getString(R.string.homefragment_status_unfinish_count, assignStuCount - completeStuCount, assignStuCount);
                        holder1.tv_item_home_count.setText(unfinish_count);

                    } else if (completeStuCount > correctionCount) {
                        holder1.tv_item_home_status.setText(R.string.homefragment_schedule_uncorrected);
                        holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_uncorrected_tea);
                    } else if (completeStuCount == correctionCount && completeStuCount == assignStuCount) {
                        holder1.tv_item_home_status.setBackgroundResource(R.drawable.bg_status_finish);
                        holder1.tv_item_home_status.setText(context.getString(R.string.homefragment_status_allfinish));
                    } else {
                        holder1.tv_item_home_status.setBackgroundResource(R.drawable.ic_circle_orange_medium);
                        String status = context.getString(R.string.homefragment_status_unfinish);
                        holder1.tv_item_home_status.setText(status + "");

                        holder1.tv_item_home_count.setVisibility(View.VISIBLE);
                        String unfinish_count = context.getString(R.string.homefragment_status_unfinish_count, assignStuCount - completeStuCount, assignStuCount);
                        holder1.tv_item_home_count.setText(unfinish_count);
                    }
                }

                // Appending an empty string turns a null creation text into the word null rather
                // than throwing; creattime is never null here.
                holder1.tv_item_home_creattime.setText(creattime + "");
                // Status 2 shows the start-to-due range, with the due year dropped when both dates
                // share a year; any other status shows only the full due date.
                if (homeType == 2) {
                    holder1.tv_item_home_homework_schedule.setText(context.getString(R.string.homefragment_teacher_status_set_time, homeStarTime, homeDueTime));
                } else {
                    holder1.tv_item_home_homework_schedule.setText(duetime + "");
                }
                // A null assignClasses value shows as the text null because of the string
                // concatenation.
                holder1.tv_home_subject_name_grade.setText(home_subject_name_grade + "");
                holder1.tv_item_home_homework_title.setText(title_name);
                break;

            case TYPE_News:
                // One image uses the single ImageView and hides the grid, two or more use the grid
                // and hide the single view, and a null or empty list hides both.
                if (imageIds != null && imageIds.size() > 0) {
                    if (imageIds.size() == 1) {
                        holder2.iv_news_single_view.setVisibility(View.VISIBLE);
                        holder2.iv_news_gridview.setVisibility(View.GONE);
                        // The tag is set to the same id just above, so the check before loading
                        // passes whenever that id is non-null and skips the load only for a null
                        // id.
                        holder2.iv_news_single_view.setTag(imageIds.get(0));
                        // The placeholder is set first so a recycled view does not show the
                        // previous row's picture while the new one loads.
                        holder2.iv_news_single_view.setImageResource(R.drawable.ic_cache_img_default_large);

                        if (holder2.iv_news_single_view.getTag() != null && holder2.iv_news_single_view.getTag().equals(imageIds.get(0))) {
                            // The URL is the server base, then /extimg/file/, then the image id,
                            // loaded with the shared options built in the constructor.
                            ImageLoader.getInstance().displayImage(Requests.getInstance().getServer(false) + "/extimg/file/" + imageIds.get(0) + "", holder2.iv_news_single_view, mOptions);
                        }
                    } else {
                        holder2.iv_news_single_view.setVisibility(View.GONE);
                        holder2.iv_news_gridview.setVisibility(View.VISIBLE);
                        holder2.iv_news_gridview.setTag(imageIds.get(0));
                        if (holder2.iv_news_gridview.getTag() != null && holder2.iv_news_gridview.getTag().equals(imageIds.get(0))) {
                            // The cast requires the grid's parent in the news layout to be a
                            // RelativeLayout.
                            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder2.iv_news_gridview.getLayoutParams();
                            // Height grows in steps of 89dp per band of three images: 2 or 3
                            // images give 89dp, 4 to 6 give 178dp, 7 or more give 267dp. For
                            // example 5 images set 178dp.
                            if (imageIds.size() <= 3) {
                                relativeParams.height = Utils.dip2px(context, 89);
                            } else if (imageIds.size() > 3 && imageIds.size() <= 6) {
                                relativeParams.height = Utils.dip2px(context, 178);
                            } else {
                                relativeParams.height = Utils.dip2px(context, 267);
                            }
                            holder2.iv_news_gridview.setLayoutParams(relativeParams);
                            // The grid is made non-clickable, unpressed and disabled so it does
                            // not take click or pressed states itself.
                            holder2.iv_news_gridview.setClickable(false);
                            holder2.iv_news_gridview.setPressed(false);
                            holder2.iv_news_gridview.setEnabled(false);
                            // A fresh grid adapter is built on every bind, so a recycled grid
                            // always shows this row's image ids.
                            gridViewImageAdapter = new GridViewImageAdapter(context, imageIds);
                            holder2.iv_news_gridview.setAdapter(gridViewImageAdapter);
                        }

                    }
                } else {
                    holder2.iv_news_single_view.setVisibility(View.GONE);
                    holder2.iv_news_gridview.setVisibility(View.GONE);
                }

                // Hidden by default for the same reason as in the assignment branch; only
                // unfinished or not-looked states show it.
                holder2.tv_item_home_count.setVisibility(View.GONE);
                // News items marked usePen follow the same ladder as type 2 assignments: nothing
                // submitted, then uncorrected, then all done, else unfinished.
                if (usePen) {
                    if (completeStuCount == 0) {
                        holder2.tv_news_status.setBackgroundResource(R.drawable.ic_circle_orange_medium);
                        String status = context.getString(R.string.homefragment_status_unfinish);
                        holder2.tv_news_status.setText(status + "");
                        holder2.tv_item_home_count.setVisibility(View.VISIBLE);

                        String unfinish_count = context.getString(R.string.homefragment_status_unfinish_count, assignStuCount - completeStuCount, assignStuCount);
                        holder2.tv_item_home_count.setText(unfinish_count);

                    } else if (completeStuCount > correctionCount) {
                        holder2.tv_news_status.setText(R.string.homefragment_schedule_uncorrected);
                        holder2.tv_news_status.setBackgroundResource(R.drawable.bg_status_uncorrected_tea);
                    } else if (completeStuCount == correctionCount && completeStuCount == assignStuCount) {
                        holder2.tv_news_status.setBackgroundResource(R.drawable.bg_status_finish);
                        holder2.tv_news_status.setText(context.getString(R.string.homefragment_status_allfinish));
                    } else {
                        holder2.tv_news_status.setBackgroundResource(R.drawable.ic_circle_orange_medium);
                        String status = context.getString(R.string.homefragment_status_unfinish);
                        holder2.tv_news_status.setText(status + "");

                        holder2.tv_item_home_count.setVisibility(View.VISIBLE);
                        String unfinish_count = context.getString(R.string.homefragment_status_unfinish_count, assignStuCount - completeStuCount, assignStuCount);
                        holder2.tv_item_home_count.setText(unfinish_count);
                    }
                } else {
                    // Without usePen, an item counts as fully looked when complete plus corrected
                    // equals assigned. With 30 assigned, 12 complete and 10 corrected the sum is
                    // 22, so the row shows not looked with (8, 30).
                    if (completeStuCount + correctionCount == assignStuCount) {
                        holder2.tv_news_status.setBackgroundResource(R.drawable.bg_status_looked);
                        holder2.tv_news_status.setText(context.getString(R.string.homefragment_status_alllooked));
                    } else {
                        holder2.tv_news_status.setBackgroundResource(R.drawable.ic_circle_orange_medium);
                        String status = context.getString(R.string.homefragment_status_nolooked);
                        holder2.tv_news_status.setText(status + "");

                        holder2.tv_item_home_count.setVisibility(View.VISIBLE);
                        String unlooked_count = context.getString(R.string.homefragment_status_unfinish_count, assignStuCount - completeStuCount - correctionCount, assignStuCount);
                        holder2.tv_item_home_count.setText(unlooked_count);
                    }
                }

                holder2.tv_home_subject_name_grade.setText(home_subject_name_grade + "");

                // TextUtils.isEmpty is true for null as well as "", so a missing abstract hides
                // the message line instead of showing blank text.
                if (TextUtils.isEmpty(message)) {
                    holder2.tv_item_home_homework_message.setVisibility(View.GONE);
                } else {
                    holder2.tv_item_home_homework_message.setVisibility(View.VISIBLE);
                    holder2.tv_item_home_homework_message.setText(message + "");
                }

                holder2.tv_item_home_creattime.setText(creattime + "");

                // News rows always use the message icon, whatever their counts or images.
                holder2.iv_item_home_type.setImageResource(R.drawable.icon_homeitem_message);
                break;
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list report clicks on every child row.
        return true;
    }


    /**
     * Views of a group header, kept in the header view's tag so lookups happen only when a header
     * is inflated.
     */
    class GroupViewHolder {
        View mLineUp;
        View mLineDown;
        View mLineDownSmall;
        TextView mTimeAxis;
        CheckedImageView mCheckedImageView;
    }

    /**
     * Views of the assignment row layout, cached in the row's tag; only rows of TYPE_HomeWork
     * carry this holder.
     */
    private class ChildViewHolder1 {
        TextView tv_item_home_creattime;
        TextView tv_item_home_homework_title;
        TextView tv_home_subject_name_grade;
        ImageView iv_item_home_type;
        TextView tv_item_home_homework_schedule;
        TextView tv_item_home_status;
        TextView tv_item_home_count;
        TextView tv_subject_name;
    }

    /**
     * Views of the news row layout, cached in the row's tag; only rows of TYPE_News carry this
     * holder, including both image views, of which at most one is visible at a time.
     */
    private class ChildViewHolder2 {

        TextView tv_home_subject_name_grade;
        ImageView iv_item_home_type;
        TextView tv_item_home_homework_message;
        TextView tv_item_home_creattime;
        TextView tv_news_status;
        TextView tv_item_home_count;
        GridView iv_news_gridview;
        ImageView iv_news_single_view;
        TextView tv_subject_name;
    }
}
