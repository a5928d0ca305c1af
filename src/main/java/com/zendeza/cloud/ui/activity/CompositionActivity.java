/*
 * Shows composition results for a keyword passed in the intent, in a fragment that reads the
 * keyword back through getKeyword. The search box is display only: tapping it opens the search
 * screen and finishes this one. A new intent delivered to a running instance updates the keyword
 * and reloads the fragment's data.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.fragment.CompositionFragment;

public class CompositionActivity extends CloudActivity implements CompositionFragment.CompositionCallback, View.OnClickListener {
    public static final String ARGS_KEYWORD = "search_key";
    public static final String  ARGS_SUBJECT_KEY = "args-subject-key";
    public static final String  ARGS_WORDS_KEY = "args-words-key";
    public static final String  ARGS_ENABLE_KEYWORD = "args-enable-keyword";

    private CompositionFragment compositionFragment;

    public EditText search;

    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition);
        if (getIntent() != null) {
            mUser = getIntent().getParcelableExtra("extra-args-user");
        }
        compositionFragment = CompositionFragment.newInstance();

        getSupportFragmentTransaction()
                .replace(R.id.container, compositionFragment, CompositionFragment.TAG)
                .commit();

        initView();
        decodeIntent(getIntent());
    }

    private void initView() {
        search = findView(R.id.search);
        // Not focusable, so no keyboard opens here; a tap goes to onClick and on to the search
        // screen.
        search.setFocusable(false);
        search.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because decodeIntent reads the user from getIntent(), which
        // would otherwise still return the old intent.
        setIntent(intent);
        decodeIntent(intent);
        // The filter is reset before loading, and loadData runs after decodeIntent so that the new
        // keyword is already in the box.
        compositionFragment.resetFilter();
        compositionFragment.loadData(false);
    }

    private void decodeIntent(Intent intent) {
        String keyword = intent.getStringExtra(ARGS_KEYWORD);
        mUser = getIntent().getParcelableExtra("extra-args-user");
        search.setText(keyword);
    }

    public void onSearch(View view) {
        doSearch();
    }

    public void onBack(View view) {
        onActivityBackPressed();
    }

    private void doSearch() {
        Intent intent = new Intent(getActivityContext(), CompositionSearchActivity.class);
        intent.putExtra("extra-args-user", mUser);
        startActivity(intent);
        // Finishing leaves only one result screen open; the search screen starts a fresh one with
        // the new keyword.
        finish();
    }

    @Override
    public String getKeyword() {
        // The fragment's query term; since the box can't be edited, this is the text last set from
        // the intent.
        return search.getText().toString();
    }

    @Override
    public void onClick(View v) {
        if (v == search) {
            doSearch();
        }
    }
}
