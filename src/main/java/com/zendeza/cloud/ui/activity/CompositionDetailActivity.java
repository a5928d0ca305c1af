/*
 * Hosts the detail fragment for one composition and owns its title bar. The fragment gets the
 * composition from a serialized intent extra through getCompoData and asks for the favourite icon
 * to be swapped through updateRightImg. A tap on the right side of the title bar is passed back to
 * the fragment's onRightClick.
 */
package com.zendeza.cloud.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Composition;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.fragment.CompositionDetailFragment;

public class CompositionDetailActivity extends CloudActivity implements CompositionDetailFragment.CompositionDetailCallback, View.OnClickListener {
    public static final int RESULT_CODE_COMPOSITION_DETAIL = 0;

    public TextView tvTitleCenter;
    public ViewGroup layTitleRight;
    public ImageView imgTitleRight;

    private CompositionDetailFragment compositionDetailFragment;

    public static final String EXTRA_ARGS_URL = "extra-args-url";

    private boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition_detail);
        if (getIntent() != null) {
            mUser = getIntent().getParcelableExtra("extra-args-user");
        }
        compositionDetailFragment = CompositionDetailFragment.newInstance();
        getSupportFragmentTransaction()
                .replace(R.id.container, compositionDetailFragment, CompositionDetailFragment.TAG)
                .commit();

        tvTitleCenter = findView(R.id.tvTitleCenter);
        layTitleRight = findView(R.id.layTitleRight);
        imgTitleRight = findView(R.id.imgTitleRight);
        layTitleRight.setOnClickListener(this);
        tvTitleCenter.setText(getString(R.string.composition_detail));
        // The right title area starts hidden, so the favourite tap does nothing until it is made
        // visible, while its icon is already set to show.
        layTitleRight.setVisibility(View.GONE);
        imgTitleRight.setVisibility(View.VISIBLE);
    }

    public void onBack(View view) {
        onActivityBackPressed();
    }

    public void onTitleRightClick() {
        compositionDetailFragment.onRightClick();
    }


    @Override
    public Composition getCompoData() {
        // Read from the intent on every call, not cached; an absent extra gives null, and the cast
        // passes null through.
        return (Composition)getIntent().getSerializableExtra("args-compo-data");
    }

    @Override
    public void updateRightImg(boolean isFavorite) {
        // true shows the pressed collection icon and false the normal one.
        if (isFavorite) {
            imgTitleRight.setImageResource(R.drawable.title_collection_pressed);
        } else {
            imgTitleRight.setImageResource(R.drawable.title_collection_normal);
        }
    }

    @Override
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    @Override
    public User getCurrentUser() {
        return mUser;
    }


    @Override
    public boolean onActivityBackPressed() {
        return super.onActivityBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the right title area is registered with this listener.
        if (v == layTitleRight) {
            onTitleRightClick();
        }
    }
}
