/*
 * Starts paper browsing from a keyword, a hot topic or a subject, and each path opens another
 * activity with the user from the launching intent forwarded under "extra-args-user". Keyword
 * searches reach doSearch from the keyboard's search action or from the search button. Hot-topic
 * and subject taps take their parameter from the tapped view's tag. A text watcher shows the clear
 * button only while the field holds text.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.view.CloudToast;

public class PaperSearchActivity extends CloudActivity implements TextView.OnEditorActionListener {

	public EditText editSearch;
	public ViewGroup layDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paper_search);

		// Kept in the inherited mUser so that each outgoing intent can forward it.
		mUser = getIntent().getParcelableExtra("extra-args-user");
		refreshUser();

		editSearch = findView(R.id.editSearch);
		layDelete = findView(R.id.layDelete);

		initView();
	}

	private void initView() {
		editSearch.setOnEditorActionListener(this);
		editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the setText("") in delete, so clearing the
				// field also hides the clear button.
				if (s.toString().length() == 0) {
					layDelete.setVisibility(View.GONE);
				}
				else {
					layDelete.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action is consumed, and other actions return false so they get the
		// default handling. Unlike onSearch, this path does not reject an empty keyword.
		switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH:
				doSearch(v.getText().toString());
				return true;
		}
		return false;
	}

	public void hot1(View v) {
		startHot(v);
	}

	public void hot2(View v) {
		startHot(v);
	}

	public void hot3(View v) {
		startHot(v);
	}

	public void hot4(View v) {
		startHot(v);
	}

	public void subMath(View v) {
		startSubject(v);
	}

	public void subPhy(View v) {
		startSubject(v);
	}

	public void subChem(View v) {
		startSubject(v);
	}

	public void subBio(View v) {
		startSubject(v);
	}

	public void subGeo(View v) {
		startSubject(v);
	}

	/**
	 * Opens no screen; it only shows the tapped view's tag text as a long toast.
	 */
	public void subTemp(View v) {
		CloudToast.create(this, v.getTag().toString(), Toast.LENGTH_LONG).show();
	}

	public void back(View v) {
		onActivityBackPressed();
	}

	public void delete(View v) {
		editSearch.setText("");
	}

	public void onSearch(View v) {
		// An empty field shows a hint toast instead of opening the result screen.
		if (editSearch.getText().toString().length() == 0) {
			CloudToast.create(getActivityContext(), getString(R.string.search_paper_hint), Toast.LENGTH_SHORT).show();
		}
		else {
			doSearch(editSearch.getText().toString());
		}
	}

	/**
	 * 执行搜索操作
	 */
	private void doSearch(String keyword) {
		Intent intent = new Intent(this, PaperSearchResultActivity.class);
		intent.putExtra("search_key", keyword);
		intent.putExtra("extra-args-user", mUser);
		intent.putExtra("args-paper-enable-screening", false);
		startActivity(intent);
	}

	private void startHot(View text) {
		// 0:小升初数学;1:中考数学;2:高考数学;3:竞赛数学
		Intent intent = new Intent(this, PaperSpecialActivity.class);
		// The tag must parse as an integer, or Integer.valueOf throws NumberFormatException;
		// PaperSpecialActivity picks its title and list from this value.
		intent.putExtra("args-special-type", Integer.valueOf(text.getTag().toString()));
		intent.putExtra("extra-args-user", mUser);
		startActivity(intent);
	}

	public void startSubject(View v) {
		Intent intent = new Intent(this, PaperSubjectActivity.class);
		// The tag string is passed on unchanged as the subject code that PaperSubjectActivity
		// compares against.
		intent.putExtra("args-paper-subject", v.getTag().toString());
		intent.putExtra("extra-args-user", mUser);
		startActivity(intent);
	}

}
