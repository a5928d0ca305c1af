/*
 * Expandable-list adapter over a list of groups, each holding PrepareFilter_ items. A group header
 * shows a timeline: a year-month label taken from the group's first item, a fold arrow checked
 * from that item's isChecked, and connector lines that depend on position and expansion. Child
 * rows show an item's display time, name, subject and published status. Headers and child rows are
 * recycled through holders stored in view tags.
 */
package com.zendeza.cloud.ui.prepare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.prepare.model.PrepareFilter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedImageView;

import java.util.List;

public class PrepareFragmentTeaAdapter extends BaseExpandableListAdapter {

	/**
	 * The outer list holds groups and each inner list holds that group's rows; every group needs
	 * at least one item, because the header reads index 0.
	 */
	List<List<PrepareFilter.PrepareFilter_>> teacherlist;

	private LayoutInflater inflater;
	Context context;
	int mRole = 0;

	public PrepareFragmentTeaAdapter(
			Context activityContext,
			List<List<PrepareFilter.PrepareFilter_>> teacherlist,
			int role) {
		this.context = activityContext;
		this.teacherlist = teacherlist;
		this.mRole = role;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return teacherlist.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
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
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are all 0, and hasStableIds reports false, so the list does not rely on ids to
		// track rows.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder groupHolder = null;
		// The group's first item stands for the whole group: its createTime gives the header month
		// and its isChecked sets the arrow.
		PrepareFilter.PrepareFilter_ prepareFilter = teacherlist.get(
				groupPosition).get(0);
		if (convertView == null) {

			groupHolder = new GroupViewHolder();
			convertView = inflater.inflate(
					R.layout.item_home_homework_adapter_group, parent, false);

			// 竖线UP
			groupHolder.mLineUp = convertView.findViewById(R.id.v_time_line_up);
			// 竖线DOWN
			groupHolder.mLineDown = convertView
					.findViewById(R.id.v_time_line_down);
			// 年月
			groupHolder.mTimeAxis = (TextView) convertView
					.findViewById(R.id.tv_time_axis);
			// 箭头
			groupHolder.mCheckedImageView = (CheckedImageView) convertView
					.findViewById(R.id.civ_fold);
			groupHolder.mLineDownSmall = convertView
					.findViewById(R.id.v_time_line_down2);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupViewHolder) convertView.getTag();

		}
		// The first group hides the upward line so the timeline starts at the top header; later
		// groups show it so the line joins the previous group.
		if (groupPosition == 0) {
			groupHolder.mLineUp.setVisibility(View.INVISIBLE);
		} else {
			groupHolder.mLineUp.setVisibility(View.VISIBLE);
		}
		// The short downward line appears only while the group is expanded, linking the header to
		// its children.
		if (!isExpanded) {
			groupHolder.mLineDownSmall.setVisibility(View.GONE);
		} else {
			groupHolder.mLineDownSmall.setVisibility(View.VISIBLE);
		}
		if (prepareFilter != null) {
			// createTime is a numeric string parsed to a long; a non-numeric value throws here.
			long create_time = Long.parseLong(prepareFilter.createTime);

			String creatTime = Utils.transferLongToYearMonth(create_time);
			groupHolder.mTimeAxis.setText(creatTime);
			groupHolder.mCheckedImageView
					.setChecked(prepareFilter.isChecked);
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		PrepareFilter.PrepareFilter_ prepareFilter = teacherlist
				.get(groupPosition).get(childPosition);
		// Parsed on every bind, before view reuse, under the same numeric rule as the header.
		long creat_time = Long.parseLong(prepareFilter.createTime);
		String creattime = Utils.formatDisplayTime(creat_time);

		String prepareName = prepareFilter.name;
		String subjectName = prepareFilter.subjectName;
		ChildViewHolder1 childHolder1 = null;

		if (convertView == null) {

			childHolder1 = new ChildViewHolder1();
			convertView = inflater.inflate(
					R.layout.item_prepare_homework_adapter_child, parent, false);

			childHolder1.tv_item_home_creattime = (TextView) convertView
					.findViewById(R.id.tv_item_home_creattime);// 创建时间

			childHolder1.tv_item_home_homework_title = (TextView) convertView
					.findViewById(R.id.tv_item_home_homework_title);// 题目名字

			childHolder1.tv_home_subject_name_grade = (TextView) convertView
					.findViewById(R.id.tv_home_subject_name_grade);// 学科

			childHolder1.tv_item_home_status = (TextView) convertView
					.findViewById(R.id.tv_item_home_status);// 是否发布

			childHolder1.tv_item_home_count = (TextView) convertView
					.findViewById(R.id.tv_item_home_count);// 作答人数
			convertView.setTag(childHolder1);

		} else {
			childHolder1 = (ChildViewHolder1) convertView.getTag();

		}
		childHolder1.tv_item_home_creattime.setText("" + creattime);
		childHolder1.tv_home_subject_name_grade.setText(subjectName);
		childHolder1.tv_item_home_homework_title.setText(prepareName);

		// 根据发布状态设置文字和背景
		if (prepareFilter.status != null
				&& prepareFilter.status.equals("0")) {
			childHolder1.tv_item_home_status.setText("未发布");
			childHolder1.tv_item_home_status
					.setBackgroundResource(R.drawable.bg_status_prepare_unpublished);
		} else {
			childHolder1.tv_item_home_status.setText("已发布");
			childHolder1.tv_item_home_status
					.setBackgroundResource(R.drawable.bg_status_prepare_published);
		}

		return convertView;
	}

	/**
	 * Returning true lets child rows receive click events.
	 */
	@Override
	public boolean isChildSelectable(int i, int i2) {
		return true;
	}

	private class ChildViewHolder1 {

		TextView tv_item_home_count;
		TextView tv_home_subject_name_grade;
		TextView tv_item_home_creattime;
		TextView tv_item_home_homework_title;
		TextView tv_item_home_status;

	}

	class GroupViewHolder {
		// 年月
		TextView mTimeAxis;
		// 竖线UP
		View mLineUp;
		// 竖线DOWN
		View mLineDown;
		// 箭头
		CheckedImageView mCheckedImageView;
		View mLineDownSmall;

	}
}
