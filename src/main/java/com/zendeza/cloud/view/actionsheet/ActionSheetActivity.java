/*
 * Shows a full-screen action sheet and returns the chosen item's id to the caller as an activity
 * result. The title and a serializable list of items arrive as intent extras. onCreate sizes the
 * window and hides the title row when the title is empty. It then inflates one text button per
 * item into a container and picks each button's rounded-corner background by its position. Tapping
 * an item sets RESULT_OK with an item_id extra and finishes. Tapping the backdrop or calling
 * clickCancel goes through onBackPressed instead of setting a result here.
 */
package com.zendeza.cloud.view.actionsheet;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.CloudActivity;

import java.util.ArrayList;

public class ActionSheetActivity extends CloudActivity {

	private static final String TAG = ActionSheetActivity.class.getSimpleName();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // This must run before setContentView, because a window feature can't be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_sheet);
        // Stretch the window to MATCH_PARENT in both directions so the clickable action_sheet view
        // can cover the whole screen.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		ArrayList<ActionSheetItem> items = (ArrayList<ActionSheetItem>)intent.getSerializableExtra("items");
		final View contentView = findViewById(R.id.action_sheet);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

		// set title
		TextView titleTextView = (TextView) findViewById(R.id.action_sheet_title);
		LinearLayout containerLayout = (LinearLayout) findViewById(R.id.action_sheet_button_layout);
        containerLayout.getBackground().setAlpha(10);
		if (title.contentEquals("")) titleTextView.setVisibility(View.GONE);
		titleTextView.setText(title);
		titleTextView.setEnabled(false);
        // add buttons
        int index = 0;
        for (final ActionSheetItem item : items) {
            TextView button = (TextView) LayoutInflater.from(this).inflate(R.layout.item_actionsheet_list, containerLayout, false);

            button.setBackgroundResource(R.drawable.bg_stroke_no_radius_white_blue);

            button.setText(item.getItemTitle());
            button.setGravity(Gravity.CENTER);
            final int itemId = item.getItemId();
            // Later checks override earlier ones. With the title hidden and a single item, the
            // top, bottom and top-bottom backgrounds are set in turn, so top-bottom is the one
            // that stays.
            if(titleTextView.getVisibility() == View.GONE && (items.indexOf(item) == 0)){
                button.setBackgroundResource(R.drawable.bg_stroke_top_radius_white_blue);
            }
            if((items.indexOf(item) == (items.size() - 1))){
                button.setBackgroundResource(R.drawable.bg_stroke_bottom_radius_white_blue);
            }
            if(titleTextView.getVisibility() == View.GONE && (items.size() == 1)){
                button.setBackgroundResource(R.drawable.bg_stroke_top_bottom_radius_white_blue);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("item_id", itemId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            // buttons go after the layout's first child
            index++;
            // Pre-incrementing puts the first button at position 1 and each later one right after
            // the one before it, which keeps the list order.
            containerLayout.addView(button, index);
        }

        getSharedPreferences("com.zendeza.cloud", MODE_PRIVATE).edit().putInt("extra-args-swap-position", 3).apply();
	}

	/**
	 * Returning true consumes any touch that reaches the activity without being handled by a view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
    
    public void clickCancel(View view) {
        onBackPressed();
    }
    
    public void clickTitle(View view) {
    }

    @Override
    public void onBackPressed() {
        super.onActivityBackPressed();
    }

    public interface ActionSheetListener {
        public void onClickItem(int itemId);
    }


}
