/*
 * Builds a choice-question view from the question's options, laid out as side-by-side vertical
 * columns of up to num option rows, each column headed by its own copy of the numbered question
 * title. Each option becomes a CheckedTextView tied to a letter by its index (A, B, C...), and it
 * starts checked when the stored user answer contains that letter. Taps rewrite answer, a string
 * of chosen letters, and pass it to the OnCheckLinstener. In single-choice mode refresh unchecks
 * every other box, so a checking tap leaves only that box checked.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.LearnAbilityEntity;
import com.zendeza.common.util.Lists;

import java.util.List;

public class FixGridLayout extends LinearLayout {
		/**
		 * Options per column; must be above zero, because the column count divides by it.
		 */
		private int num;
		/**
		 * count is the number of options, and 0 when there are none; options maps option index to
		 * its answer letter, so index 0 is A.
		 */
		private int count;String options = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		/**
		 * Letters of the chosen options, such as "AC"; never null once init has run.
		 */
		private String answer;
		/**
		 * true for single choice, false for multiple choice.
		 */
		private boolean type;
		private Context mContext;
		private List<String> mlists = Lists.newArrayList();
		LearnAbilityEntity.Question mQuestion;
		private int questionPosition;

		/**
		 * 
		 * @param context
		 * @param num
		 *            每一列包括文本框的数量
		 * @param mQuestion
		 *            要显示的问题
		 * @param type
		 *            true 为单选题
		 * @param questionPosition
		 */
		public FixGridLayout(Context context,  int num,
				LearnAbilityEntity.Question mQuestion,
				boolean type, int questionPosition) {
			super(context);
			this.mContext = context;
			this.num = num;
			this.mQuestion = mQuestion;
			this.type = type;
			this.questionPosition = questionPosition;
			init();
		}

		private void init() {
			if (mQuestion.options!=null&&mQuestion.options.size()>0) {
				for (int i = 0; i < mQuestion.options.size(); i++) {
					String name = mQuestion.options.get(i);
					mlists.add(name);
				}
				count = mQuestion.options.size();//把集合的内容放入链表中，计算有多少选项
			}
			// A null or empty user answer becomes "", so the contains checks below never see null.
			if (mQuestion.userAnswer!=null&&!mQuestion.userAnswer.equals("")) {
				answer = mQuestion.userAnswer;
			} else {
				answer = "";
			}
			
			// 计算Linearlayout的数
			setOrientation(LinearLayout.HORIZONTAL);
			// Ceiling of count / num: 5 options with num 2 give 2 + 1 = 3 columns, and 0 options
			// give none.
			int llCount;
			if (count % num > 0) {
				llCount = count / num + 1;
			} else {
				llCount = count / num;
			}

			for (int i = 0; i < llCount; i++) {
				LinearLayout llLayout = new LinearLayout(mContext);
				llLayout.setOrientation(LinearLayout.VERTICAL);
				LayoutInflater layoutInflater = LayoutInflater.from(mContext);
				LinearLayout titleLayout = (LinearLayout) layoutInflater
						.inflate(R.layout.view_text_evaluation_title, null);
				TextView questionTitleView = (TextView) titleLayout
						.findViewById(R.id.question_title);
				// The title shows questionPosition + 1, so position 0 reads as question 1.
				questionTitleView.setText(mContext.getString(
						R.string.center_evaluation_question_title,
						questionPosition + 1, mQuestion.content));
				llLayout.addView(titleLayout);
				for (int j = 0; j < count; j++) {
					// Option j lands in column j / num; with num 2, options 0–1 go to column 0 and
					// options 2–3 to column 1.
					if (j / num == i) {
						final String content = mlists.get(j);
						final  String charStr = String.valueOf(options.charAt(j));
						LayoutInflater inflater = LayoutInflater.from(mContext);
						LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.view_checktextview_layout, null);
						LinearLayout layout = (LinearLayout) ll.findViewById(R.id.checkbox_layout);
						final android.widget.CheckedTextView box = (android.widget.CheckedTextView) ll.findViewById(R.id.select_a);
						llLayout.addView(ll);
						Drawable drawableLeft = null;
						// Only options 0 to 3 get a left icon, and later options get a null
						// drawable. setCompoundDrawables draws with the drawable's own bounds, so
						// the bounds are set here.
						if (j == 0){
							drawableLeft = getResources().getDrawable(R.drawable.ic_choice_a);
							if(drawableLeft != null){
								drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getIntrinsicHeight());
							}
						}else if (j == 1){
							drawableLeft = getResources().getDrawable(R.drawable.ic_choice_b);
							if(drawableLeft != null){
								drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getIntrinsicHeight());
							}
						}else if (j == 2){
							drawableLeft = getResources().getDrawable(R.drawable.ic_choice_c);
							if(drawableLeft != null){
								drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getIntrinsicHeight());
							}
						}else if (j == 3){
							drawableLeft = getResources().getDrawable(R.drawable.ic_choice_d);
							if(drawableLeft != null){
								drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getIntrinsicHeight());
							}
						}
						box.setText(content);
						box.setCompoundDrawables(drawableLeft, null, null, null);
						// Preselects the box when the stored answer already holds its letter.
						if (answer.contains(charStr)) {
							box.setChecked(true);
						}
						box.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// A tap toggles the box; a single choice keeps one letter, a
								// multiple choice keeps every checked letter in option order.
								if (type) {
									box.setChecked(!box.isChecked());
									if (box.isChecked()) {
										answer = charStr;
										refresh(box);
									} else {
										answer = "";
									}
								} else {
									box.setChecked(!box.isChecked());
									StringBuilder sb = new StringBuilder();
									for (int k = 0; k < count; k++) {
										String letter = String.valueOf(options.charAt(k));
										// The tapped letter follows the box's new state, and the
										// other letters follow the old answer. With answer "AC",
										// checking B gives "ABC" and unchecking C gives "A".
										if (letter.equals(charStr) ? box.isChecked() : answer.contains(letter)) {
											sb.append(letter);
										}
									}
									answer = sb.toString();
								}
								// Called after every tap, including one that clears the answer to
								// "", so linstener must be set by then.
								linstener.oncheck(answer);
							}
						});
						
					}
				}
				addView(llLayout);
			}
		}
		/**
		 * Unchecks every box except the one passed in by walking each column's child rows; a row
		 * where findViewById finds no select_a box is skipped.
		 */
		private void refresh(android.widget.CheckedTextView box){
			for(int i=0;i<getChildCount();i++){
				LinearLayout llLayout = (LinearLayout) getChildAt(i);
				for(int j=0;j<llLayout.getChildCount();j++){
					LinearLayout  layout = (LinearLayout) llLayout.getChildAt(j);
					android.widget.CheckedTextView  checkBox = (android.widget.CheckedTextView ) layout.findViewById(R.id.select_a);
					if(checkBox!=null&&box!=checkBox){
						checkBox.setChecked(false);
					}
				}
			}
		}
		OnCheckLinstener linstener;

		public void setOnCheckLinstener(OnCheckLinstener linstener) {
			this.linstener = linstener;
		}

		public interface OnCheckLinstener {
			public void oncheck(String answer);
		}
	}
