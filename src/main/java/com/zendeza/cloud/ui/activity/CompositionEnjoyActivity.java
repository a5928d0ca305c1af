/*
 * Entry screen for compositions. Three school-level buttons open fixed web pages in
 * CompositionHtmlActivity, a hot-topic view searches for its tag in CompositionActivity, and the
 * search button opens the search screen. Each launch passes the current user along and keeps this
 * screen on the back stack.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;

public class CompositionEnjoyActivity extends CloudActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition_enjoy);
        if (getIntent() != null) {
            mUser = getIntent().getParcelableExtra("extra-args-user");
        }
    }

    public void onBack(View view) {
        onActivityBackPressed();
    }

    /**
     * The three level handlers differ only in the title resource and the page address they hand to
     * startHtml.
     */
    public void primaryClick(View view) {
        //小学
        String rqeuestUrl = "http://m.zuowen.com/xiaoxue";
        String title = getString(R.string.primary_school);
        startHtml(title, rqeuestUrl);
    }

    public void juniorHighSchoolClick(View view) {
        //初中
        String rqeuestUrl = "http://m.zuowen.com/chuzhong";
        String title = getString(R.string.junior_high_school);
        startHtml(title, rqeuestUrl);
    }

    public void seniorHighSchoolClick(View view) {
        //高中
        String rqeuestUrl = "http://m.zuowen.com/gaozhong";
        String title = getString(R.string.senior_high_school);
        startHtml(title, rqeuestUrl);
    }

    private void startHtml(String title, String requestUrl) {
        Intent intent = new Intent(this, CompositionHtmlActivity.class);
        intent.putExtra("args-html-req-title", title);
        // This key must match the one CompositionHtmlActivity reads to choose the page it loads.
        intent.putExtra("args-html-req-url", requestUrl);
        intent.putExtra("extra-args-user", mUser);
        startActivity(intent);
    }



    public void startHot(View v) {
        Intent intent = new Intent(this, CompositionActivity.class);
        // The tapped view must carry a tag: its text becomes the keyword, and toString() throws on
        // a view without one.
        intent.putExtra(CompositionActivity.ARGS_KEYWORD, v.getTag().toString());
        intent.putExtra("extra-args-user", mUser);
        startActivity(intent);
    }

    private void startSearch(String grade) {
        Intent intent = new Intent(this, CompositionSearchActivity.class);
        intent.putExtra("args-grade-key", grade);
        intent.putExtra("extra-args-user", mUser);
        startActivity(intent);
    }

    public void onSearch(View view) {
        // No grade extra is passed, so the search screen's grade stays null.
        Intent intent = new Intent(this, CompositionSearchActivity.class);
        intent.putExtra("extra-args-user", mUser);
        startActivity(intent);
    }
}
