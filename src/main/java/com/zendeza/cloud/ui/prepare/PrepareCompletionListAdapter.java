/*
 * Binds per-student ClassReport rows, each with a name, time used, and right, wrong and unanswered
 * counts, into recycled row views. Row taps are forwarded to an OnItemClickListener along with
 * that row's report. setData replaces the whole list and refreshes the view.
 */
package com.zendeza.cloud.ui.prepare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.DoneEntity;
import com.zendeza.cloud.ui.prepare.model.ClassReport;
import com.zendeza.common.util.Lists;

import java.util.List;

public class PrepareCompletionListAdapter extends BaseAdapter {
	private List<ClassReport> mList = Lists.newArrayList();
	private Context mContext;
	private OnItemClickListener mListener;

	public PrepareCompletionListAdapter(Context c, List<ClassReport> list,
			OnItemClickListener listener) {
		this.mContext = c;
		// The caller's list is kept by reference, so later changes to it only appear after
		// notifyDataSetChanged; a null list makes getCount throw.
		this.mList = list;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_teacher_record, parent, false);
			holder.mTvName = (TextView) convertView
					.findViewById(R.id.item_completion_name);// 姓名
			holder.mTvTime = (TextView) convertView
					.findViewById(R.id.item_completion_true);// 用时
			holder.mTvNumRight = (TextView) convertView
					.findViewById(R.id.item_completion_usetime);// 正确数
			holder.mTvNumWrong = (TextView) convertView
					.findViewById(R.id.item_completion_tv04);// 错误数
			holder.mTvNumNotAnswered = (TextView) convertView
					.findViewById(R.id.item_completion_tv05);// 未答数
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final View finalConvertView = convertView;
		final ClassReport report = mList.get(position);
		holder.mTvName.setText(report.studentName);
		holder.mTvTime.setText(report.timeLong);
		holder.mTvNumRight.setText(report.rightCount);
		holder.mTvNumWrong.setText(report.wrongCount);
		holder.mTvNumNotAnswered.setText(report.unfinishCount);
		// Both count views are forced visible on every bind, so a recycled row's visibility never
		// depends on its earlier use.
		holder.mTvNumWrong.setVisibility(View.VISIBLE);
		holder.mTvNumNotAnswered.setVisibility(View.VISIBLE);
		// The listener is set again on every bind so that a recycled row reports its current
		// position and report rather than the ones it was first built for.
		finalConvertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener, taps are ignored; setClickListener can supply one later.
				if (mListener != null) {
					mListener.onViewClick(parent, finalConvertView, position,
							report);
				}
			}
		});
		return convertView;
	}

	/**
	 * Returns the adapter so the call can be chained.
	 */
	public PrepareCompletionListAdapter setClickListener(
			OnItemClickListener listener) {
		mListener = listener;
		return this;
	}

	private class ViewHolder {
		TextView mTvName;// 姓名
		TextView mTvTime;// 用时
		TextView mTvNumRight;// 做对的数量
		TextView mTvNumWrong;// 做错的数量
		TextView mTvNumNotAnswered;// 未答的数量
	}

	public interface OnItemClickListener {

		void onViewClick(View parent, View v, int position, ClassReport report);

		void onActionRemind(View parent, View v, int position, DoneEntity done);

	}

	public List<DoneEntity> getNotDoneList() {
		return null;
	}

	/**
	 * Swaps in the new list and redraws at once; the same null rule as in the constructor applies.
	 */
	public void setData(List<ClassReport> list) {
		this.mList = list;
		notifyDataSetChanged();
	}
}
