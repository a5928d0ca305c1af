/*
 * Builds a full-width ListView popup from one of two code/name tables chosen by type. Rows show
 * the names, and a pick sends back the code with the name. A row tap sets mSelected before
 * closing, so the dismiss listener, which runs on every dismissal, reports a cancel only when no
 * row was picked. Focusable and outside-touchable with a background set, the popup also closes on
 * an outside touch.
 */
package com.zendeza.cloud.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Drop-down list that filters the model compositions: by theme (type 0) or by length (type 1).
 * Picking an entry reports its type, code and name; dismissing without a pick reports a cancel.
 * An empty code means "all".
 */
public class CompositionTypePopup extends PopupWindow {

    public static final int TYPE_SUBJECT = 0;
    public static final int TYPE_WORDS = 1;

    /**
     * Each row is {code, name}. The list shows column 1 in row order, so a click position indexes
     * straight back into this table.
     */
    private static final String[][] SUBJECTS = {
            {"", "全部"}, {"1", "写人"}, {"2", "记事"}, {"3", "写景"}, {"4", "状物"},
            {"5", "想象"}, {"6", "读后感"}, {"7", "日记"}, {"8", "书信"}};
    private static final String[][] WORDS = {
            {"", "全部"}, {"100", "100字"}, {"200", "200字"}, {"300", "300字"}, {"400", "400字"},
            {"500", "500字"}, {"600", "600字"}, {"800", "800字"}, {"1000", "1000字"}};

    public interface CompositionTypeListener {
        /**
         * type is this popup's own type constant; code and name come from the picked row.
         */
        void onSelect(int type, String code, String name);

        void onCancel();
    }

    private final int mType;
    private final CompositionTypeListener mListener;
    private boolean mSelected;

    public CompositionTypePopup(Activity activity, int type, CompositionTypeListener listener) {
        super(activity);
        mType = type;
        mListener = listener;
        // Any type other than TYPE_WORDS gets the theme table, so an unknown type falls back to
        // it.
        final String[][] entries = type == TYPE_WORDS ? WORDS : SUBJECTS;
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = entries[i][1];
        }
        final float density = activity.getResources().getDisplayMetrics().density;
        ListView listView = new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                view.setGravity(Gravity.CENTER_VERTICAL);
                // Rows are at least 44 dp tall, using the density captured as final for this inner
                // class.
                view.setMinHeight((int) (44 * density));
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before close(), because close() dismisses and that fires the dismiss
                // listener below straight away.
                mSelected = true;
                if (mListener != null) {
                    mListener.onSelect(mType, entries[position][0], entries[position][1]);
                }
                close();
            }
        });
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!mSelected && mListener != null) {
                    mListener.onCancel();
                }
            }
        });
    }

    public void close() {
        // On a popup that is not showing, close() does nothing.
        if (isShowing()) {
            dismiss();
        }
    }
}
