/*
 * Search entry for compositions that keeps each user's five newest keywords in a content provider.
 * The adapter loads them newest first. A submitted keyword moves to the top of that history and is
 * handed to CompositionActivity, and this screen finishes. Typing hides the history and shows a
 * clear button; an empty box brings the history back, and the footer row deletes the user's whole
 * history. mUser must be non-null, since every history query and change keys on its id.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Keyword;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.view.CloudToast;

import java.util.ArrayList;
import java.util.List;

public class CompositionSearchActivity extends CloudActivity implements TextView.OnEditorActionListener {
    public EditText search;
    /**
     * Rebuilt when the history is cleared, so its constructor queries again.
     */
    private SugKeywordAdapter sugAdapter = null;
    public ListView keywordListView;
    private View footerView;
    public ViewGroup layDelete;

    private String keyword;
    private String grade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition_search);
        if (getIntent() != null) {
            grade = getIntent().getStringExtra("args-grade-key");
            mUser = getIntent().getParcelableExtra("extra-args-user");
        }
        // The box always starts empty; no keyword is read from the intent.
        keyword = "";
        initView();
    }

    private void initView() {
        search = findView(R.id.search);
        keywordListView = findView(R.id.keywordListView);
        layDelete = findView(R.id.layDelete);

        search.setText(keyword);
        search.setSelection(keyword.length());
        search.setOnEditorActionListener(this);

        footerView = createFooterView();

        sugAdapter = new SugKeywordAdapter();
        // The footer that clears history is added only when there is history to clear.
        if (sugAdapter.getCount() > 0) {
            keywordListView.addFooterView(footerView);
        }
        keywordListView.setAdapter(sugAdapter);

        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every stored keyword of this user, then drops the footer and rebuilds
                // the adapter, whose fresh query comes back empty.
                getContentResolver().delete(
                        CloudContact.KeyWord.CONTENT_URI,
                        "user_id=? ",
                        new String[] { ""+mUser.mId });

                keywordListView.removeFooterView(footerView);
                sugAdapter = new SugKeywordAdapter();
                keywordListView.setAdapter(sugAdapter);
            }
        });

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text brings back the history and hides the clear button. Any text hides
                // the history, which is not filtered by what is typed.
                if (s.toString().length() == 0){
                    layDelete.setVisibility(View.GONE);
                    keywordListView.setVisibility(View.VISIBLE);
                } else {
                    layDelete.setVisibility(View.VISIBLE);
                    keywordListView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void onSearch(View view) {
        // The text is trimmed, so a box of only spaces gives length 0 and shows the empty-keyword
        // toast instead of searching.
        doSearch(search.getText().toString().trim());
    }


    public void onDelete(View view) {
        search.setText("");
    }

    public void onBack(View view) {
        onActivityBackPressed();
    }

    // load footer view
    private View createFooterView() {
        LayoutInflater inflater = getLayoutInflater();
        View footerView = inflater.inflate(R.layout.search_footer_view, null, false);
        return footerView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId,
                                  KeyEvent event) {
        boolean handled = false;

        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves them to default handling.
                doSearch(v.getText().toString());
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    private void doSearch(String keyword) {
        // A non-empty keyword is saved to the history before CompositionActivity is launched; an
        // empty one only shows a toast.
        if (keyword.length() > 0 && sugAdapter != null) {
            sugAdapter.addKeyword(keyword);

            Intent intent = new Intent(this, CompositionActivity.class);
            intent.putExtra(CompositionActivity.ARGS_KEYWORD, search.getText().toString());
            intent.putExtra("args-grade-key", grade);
            intent.putExtra("extra-args-user", mUser);
            startActivity(intent);
            finish();
        } else if (keyword.length() == 0) {

            CloudToast.create(getActivityContext(), getString(R.string.input_keyword_not_null), Toast.LENGTH_SHORT).show();

        }
    }

    private class SugKeywordAdapter extends BaseAdapter {
        private List<Keyword> datas = new ArrayList<Keyword>();
        /**
         * Position of the suggestion last tapped, or -1 when none; only that row gets the pressed
         * colour.
         */
        private int selectItem = -1;

        public SugKeywordAdapter() {
            reLoadData();
        }

        private void reLoadData() {
            datas.clear();
            // The user id is bound as text, and the sort string carries the limit, so only the
            // five rows with the highest _id come back; after seven searches the two oldest are
            // not listed.
            Cursor c = getContentResolver().query(CloudContact.KeyWord.CONTENT_URI, null, "user_id=? ",
                    new String[] { ""+mUser.mId }  , "_id DESC limit 5");
            while( c.moveToNext()) {
                datas.add(new Keyword(c));
            }
            // The cursor is closed once its rows have been copied into Keyword objects.
            c.close();
        }

        public void addKeyword(String query) {
            Keyword k = new Keyword(query);
            k.setUserId(""+mUser.mId);
            k.setTimeline(System.currentTimeMillis());

            // Deleting any row with the same keyword and user first keeps a repeated search from
            // being listed twice. The new insert then has the highest _id and sorts first.
            String where = "keyword=? AND user_id=? ";
            // delete keyword old
            getContentResolver().delete(CloudContact.KeyWord.CONTENT_URI, where,
                    new String[] { query, ""+mUser.mId });

            // insert to top
            getContentResolver().insert(CloudContact.KeyWord.CONTENT_URI, k.contentValues());
            reLoadData();

            // Removing before adding leaves exactly one footer, whether or not one was already
            // there.
            if (getCount() > 0){
                keywordListView.removeFooterView(footerView);
                keywordListView.addFooterView(footerView);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas == null ? 0 : datas.size();
        }

        @Override
        public Keyword getItem(int position) {
            return datas == null ? null : datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.suggest_keyword_item,
                        parent, false);
                holder.tvKeyword = (TextView) convertView.findViewById(R.id.tvKeyword);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvKeyword.setText(datas.get(position).mKeyword);

            // A new listener is set on each bind, so a recycled row fills the box with the keyword
            // now at its position. The tap does not search: setting the text also hides the list
            // through the text watcher.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectItem = position;
                    String value = datas.get(position).mKeyword;
                    search.setText(value);
                    if (value != null) {
                        search.setSelection(value.length());
                    }
                    notifyDataSetChanged();
                }
            });

            // highlight the selected suggestion
            if (selectItem == position ) {
                convertView.setBackgroundColor(getResources().getColor(R.color.listitem_press_color));
            } else {
                convertView.setBackgroundColor(getResources()
                        .getColor(R.color.transparent));
            }
            return convertView;
        }

        private final class ViewHolder {
            public TextView tvKeyword;
        }
    }

}
