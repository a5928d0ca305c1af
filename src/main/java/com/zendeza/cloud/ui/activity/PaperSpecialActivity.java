/*
 * Shows one special math topic as a list of titled groups, each group a row of name buttons that
 * start a keyword search. onCreate reads the topic number from "args-special-type" and sets the
 * title for it. It then fills typeData through initData and binds that list to the ListView
 * through DataAdapter. Each SpecialData holds a group title, its button names, a background choice
 * and an optional heading above the group. Tapping a name opens PaperSearchResultActivity with
 * that name as the keyword and screening turned off.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;

import java.util.ArrayList;
import java.util.List;

public class PaperSpecialActivity extends CloudActivity implements View.OnClickListener {

	private View mLayBackView;
	public TextView tvTitleCenter;
	public ListView content;

	/**
	 * Topic number from 0 to 3, matching the SPECIAL_ constants; it is -1 when the intent carries
	 * no type.
	 */
	private int type;
	/**
	 * Filled once by initData and handed to the adapter by reference; it stays empty for any type
	 * outside 0 to 3.
	 */
	private ArrayList<SpecialData> typeData = new ArrayList<SpecialData>();

	public static final int SPECIAL_PRIMARY_TO_JUNIOR = 0;
	public static final int SPECIAL_ZHONGKAO = 1;
	public static final int SPECIAL_GAOKAO = 2;
	public static final int SPECIAL_CONTEST = 3;

	@Override
	public void onClick(View v) {
		if (v == mLayBackView) {
			back();
		}
	}

	private void initData() {
		// 0:小升初数学;1:中考数学;2:高考数学;3:竞赛数学
		switch (type) {
			case SPECIAL_PRIMARY_TO_JUNIOR:
				initPrimaryToJunior();
				break;
			case SPECIAL_ZHONGKAO:
				initZhongkao();
				break;
			case SPECIAL_GAOKAO:
				initGaokao();
				break;
			case SPECIAL_CONTEST:
				initContest();
				break;
		}
	}

	private void initPrimaryToJunior() {
		typeData.add(new SpecialData(false, "小升初真题", new String[] { "统考真题", "学校真题" }, null));
		typeData.add(new SpecialData(true, "名校小升初", new String[] { "名校真题", "名校模拟" }, null));
		typeData.add(new SpecialData(false, "小升初模拟", new String[] { "普通试卷", "奥数试卷" }, null));
		typeData.add(new SpecialData(true, "小升初复习", new String[] { "小升初复习" }, null));
	}

	private void initZhongkao() {
		typeData.add(new SpecialData(false, "中考真题", new String[] { "自主招生", "中考复习" }, null));
		typeData.add(new SpecialData(true, "中考模拟", new String[] { "统考试卷", "普通试卷" }, null));
		typeData.add(new SpecialData(false, "分类汇编", new String[] { "分类汇编" }, null));
	}

	private void initGaokao() {
		typeData.add(new SpecialData(false, "高考真题", new String[] { "高考真题", "学业考试", "自主招生", "高考复习" }, null));
		typeData.add(new SpecialData(true, "高考模拟", new String[] { "统考试卷", "普通试卷" }, null));
	}

	private void initContest() {
		// Two rows carry a topTitle, this one and the fourth, so the contest list shows two headed
		// sections of three groups each.
		typeData.add(new SpecialData(false, "竞赛试卷", new String[] { "全国竞赛", "地方竞赛", "奥林匹克", "学校竞赛" }, "小学"));
		typeData.add(new SpecialData(true, "杯赛试卷", new String[] { "希望杯", "迎春杯", "现代杯", "育苗杯" }, null));
		typeData.add(new SpecialData(true, "杯赛辅导", new String[] { "竞赛专题" }, null));
		typeData.add(new SpecialData(false, "竞赛试卷", new String[] { "全国竞赛", "地方竞赛", "奥林匹克", "学校竞赛" }, "初中"));
		typeData.add(new SpecialData(true, "杯赛试卷", new String[] { "希望杯", "华罗庚杯", "学用杯", "五羊杯" }, null));
		typeData.add(new SpecialData(true, "杯赛辅导", new String[] { "竞赛专题" }, null));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paper_special);

		mUser = getIntent().getParcelableExtra("extra-args-user");
		refreshUser();

		tvTitleCenter = findView(R.id.tvTitleCenter);
		content = findView(R.id.content);

		mLayBackView = findView(R.id.layBack);
		mLayBackView.setOnClickListener(this);

		// A value of -1 matches no case, so the title stays unset and initData leaves the list
		// empty.
		type = getIntent().getIntExtra("args-special-type", -1);
		switch (type) {
			case SPECIAL_PRIMARY_TO_JUNIOR:
				tvTitleCenter.setText("小升初数学");
				break;
			case SPECIAL_ZHONGKAO:
				tvTitleCenter.setText("中考数学");
				break;
			case SPECIAL_GAOKAO:
				tvTitleCenter.setText("高考数学");
				break;
			case SPECIAL_CONTEST:
				tvTitleCenter.setText("竞赛数学");
				break;
		}

		initData();

		content.setAdapter(new DataAdapter(typeData));
	}

	public void back() {
		onActivityBackPressed();
	}

	private class DataAdapter extends BaseAdapter {

		private List<SpecialData> datas = new ArrayList<SpecialData>();
		/**
		 * Resolved once when the adapter is built and used to color the separator lines.
		 */
		private int lineColor = getResources().getColor(R.color.text_gray_dc);
		private int titleBgB = R.drawable.icon_paper_title_blue;
		private int titleBgY = R.drawable.icon_paper_title_yellow;

		public DataAdapter(List<SpecialData> datas) {
			this.datas = datas;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView draws no rows.
			return datas == null ? 0 : datas.size();
		}

		@Override
		public SpecialData getItem(int position) {
			return datas == null ? null : datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Fresh rows are inflated and their child lookups cached; recycled rows reuse the
			// holder stored in the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.special_item_layout, parent, false);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.container = (ViewGroup) convertView.findViewById(R.id.container);
				holder.layTopTitle = (ViewGroup) convertView.findViewById(R.id.layTopTitle);
				holder.tvTopTitle = (TextView) convertView.findViewById(R.id.tvTopTitle);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			SpecialData item = datas.get(position);

			// A recycled row may still show another item's heading, so both branches set the
			// visibility explicitly.
			if (item.topTitle != null) {
				holder.layTopTitle.setVisibility(View.VISIBLE);
				holder.tvTopTitle.setText(item.topTitle);
			}
			else {
				holder.layTopTitle.setVisibility(View.GONE);
			}

			holder.tvTitle.setText(item.title);

			// Set on every bind because a recycled row may still carry the other background.
			if (item.iconFlag) {
				holder.tvTitle.setBackgroundResource(titleBgB);
			}
			else {
				holder.tvTitle.setBackgroundResource(titleBgY);
			}

			createItemView(holder.container, item.names);

			return convertView;
		}

		private void createItemView(ViewGroup parent, String[] names) {
			// A recycled row still holds the previous item's buttons, so they are removed before
			// the new ones are built.
			parent.removeAllViews();

			int len = names.length;
			Context context = PaperSpecialActivity.this;
			for (int i = 0; i < len; i++) {
				View itemLayout = LayoutInflater.from(context).inflate(R.layout.special_item, null, false);

				TextView tvName = (TextView) itemLayout.findViewById(R.id.tvName);
				tvName.setText(names[i]);
				// The name is stored as the tag so the click handler can read which button was
				// tapped.
				itemLayout.setTag(names[i]);
				itemLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String name = v.getTag().toString();
						Intent intent = new Intent(PaperSpecialActivity.this
								, PaperSearchResultActivity.class);
						intent.putExtra("search_key", name);
						intent.putExtra("extra-args-user", mUser);
						// These are the same extras that PaperSearchActivity.doSearch sends, so
						// the result screen opens without the screening icon.
						intent.putExtra("args-paper-enable-screening", false);
						startActivity(intent);
					}
				});
				parent.addView(itemLayout);

				// A separator goes between names but not after the last one: for two names the
				// container gets name, line, name, which is three children.
				if (i != len - 1) {
					LinearLayout line = new LinearLayout(PaperSpecialActivity.this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					line.setLayoutParams(lp);
					line.setOrientation(LinearLayout.HORIZONTAL);
					line.setBackgroundColor(lineColor);
					parent.addView(line);
				}
			}
		}

		private final class ViewHolder {
			public TextView tvTitle;
			public ViewGroup container;
			public ViewGroup layTopTitle;
			public TextView tvTopTitle;
		}
	}

	public static class SpecialData {
		/** 背景图 true:蓝色；false:黄色 */
		public boolean iconFlag;
		public String title;
		public String[] names;
		public String topTitle;

		public SpecialData(boolean iconFlag, String title, String[] names, String topTitle) {
			this.iconFlag = iconFlag;
			this.title = title;
			this.names = names;
			this.topTitle = topTitle;
		}
	}

}
