/*
 * Shows a tappable field that picks one value from a fixed list and keeps both its display name
 * and its code. XML attributes give the hint, default name and code, and a type that selects one
 * row of the parallel datas and codes tables. Tapping opens a PopMenu of that row's names;
 * choosing position pos stores datas[type][pos] and codes[type][pos] and shows the name, with
 * subject names passed through PaperUtils.parseSubject. reset returns to the defaults.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.util.PaperUtils;

public class TypeSelectView extends LinearLayout {
    public static final int TYPE_UNKNOW = -1;
    public static final int TYPE_GRADE = 0;
    public static final int TYPE_TERM = 1;
    public static final int TYPE_SUBJECT = 2;
    public static final int TYPE_YEAR = 3;
    public static final int TYPE_PAPERTYPE = 4;
    public static final int TYPE_AREA = 5;
    /**
     * Current selection, read directly by callers; null until an attribute or a pick sets it.
     */
    public String name;
    public String code = null;
    /**
     * Must be TYPE_UNKNOW or 0 to 5, because it indexes datas and codes directly.
     */
    public int type = TYPE_UNKNOW;
    private TextView tvTypeText;
    private ViewGroup layRightArrow;
    private String hintText;
    private String defaultName;
    private String defaultCode;
    private Context context;

    /**
     * Rows follow the TYPE_ constants 0 to 5. Field initializers run right after the LinearLayout
     * constructor, so getResources() already works here.
     */
    private final String[][] datas = {
            getResources().getStringArray(R.array.paper_grade),
            getResources().getStringArray(R.array.paper_term),
            getResources().getStringArray(R.array.paper_sub_name),
            getResources().getStringArray(R.array.paper_year),
            getResources().getStringArray(R.array.paper_type),
            getResources().getStringArray(R.array.paper_area)
    };
    /**
     * Must match datas row for row and item for item, since a pick uses the same pos in both.
     */
    private final String[][] codes = {
            getResources().getStringArray(R.array.paper_grade_code),
            getResources().getStringArray(R.array.paper_term_code),
            getResources().getStringArray(R.array.paper_sub_code),
            getResources().getStringArray(R.array.paper_year_code),
            getResources().getStringArray(R.array.paper_type_code),
            getResources().getStringArray(R.array.paper_area_code)
    };

    public TypeSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TypeSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.type_select_layout, this, true);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.TypeSelectView, defStyle, 0);
        // Walks only the attributes actually set, so an absent one leaves its field's initial
        // value.
        int n = ta.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = ta.getIndex(i);
            // indices into R.styleable.TypeSelectView
            switch (attr) {
                case 2:
                    hintText = ta.getString(attr);
                    break;
                case 0:
                    defaultName = ta.getString(attr);
                    name = defaultName;
                    break;
                case 1:
                    defaultCode = ta.getString(attr);
                    code = defaultCode;
                    break;
                case 3:
                    // The -1 fallback equals TYPE_UNKNOW.
                    type = ta.getInteger(attr, -1);
                    break;
            }
        }
        ta.recycle();
    }

    @Override
    protected void onFinishInflate() {
        // Runs once the inflater has built this view from XML, after init has set hintText and
        // name; tvTypeText is bound only here, and reset needs it.
        super.onFinishInflate();
        tvTypeText = (TextView) findViewById(R.id.tvTypeText);
        tvTypeText.setHint(hintText);
        tvTypeText.setText(name);
        layRightArrow = (ViewGroup) findViewById(R.id.layRightArrow);
        ViewGroup layRoot = (ViewGroup) findViewById(R.id.layRoot);

        layRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no type set, a tap does nothing.
                if (type != TYPE_UNKNOW) {
                    // A new menu is built on each tap, given this view's current width.
                    final PopMenu popup = new PopMenu(context, getWidth());
                    popup.addItems(datas[type]);
                    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                            name = datas[type][pos];
                            code = codes[type][pos];
                            // Only the shown text goes through PaperUtils.parseSubject; name keeps
                            // the raw entry.
                            if (type == TYPE_SUBJECT) {
                                tvTypeText.setText(PaperUtils.parseSubject(name));
                            } else {
                                tvTypeText.setText(name);
                            }
                            popup.dismiss();
                        }
                    });
                    popup.showAsDropDown(TypeSelectView.this);
                }
            }
        });
    }

    public void reset() {
        // Restores the attribute defaults, which stay null when those attributes were not set, and
        // shows them the same way a pick does.
        name = defaultName;
        code = defaultCode;
        if (type == TYPE_SUBJECT) {
            tvTypeText.setText(PaperUtils.parseSubject(name));
        } else {
            tvTypeText.setText(name);
        }
    }
}
