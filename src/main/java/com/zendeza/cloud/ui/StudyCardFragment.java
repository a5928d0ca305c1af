/*
 * Shows a chapter's sections as swipeable cards in a Gallery, with a row of dots below that marks
 * the selected card. When the view is created, card sizes are derived from the screen size, the
 * views are bound, a list of sections is built and handed to handleResponse. handleResponse turns
 * each section into a SectionAdapter entry with a lock flag, then binds those entries to a fresh
 * PassAdapter and rebuilds the dots. Clicks on the card buttons, the chapter name and the header
 * go to the hosting activity through the Callback interface, so the activity must implement it
 * before attach.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PassSections;
import com.zendeza.cloud.util.DensityUtils;
import com.zendeza.cloud.util.ScreenUtil;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自主学习章节界面
 *
 */
public class StudyCardFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener, HeadView.HeadRightViewClickListener {

    public static final String TAG = StudyCardFragment.class.getSimpleName();

    //卡片封面的高度
    public final static int STANDED_CARD_HEIGHT = 792;

    //标准的高度
    public final static int STANDED_HEIGHT = 1280;

    /**
     * Medal levels from a section's score: 100 is gold, 80 and up silver, 60 and up bronze,
     * anything lower CUP_NONE; setData only checks whether the level is CUP_NONE to decide if the
     * next section unlocks.
     */
    public  static final int CUP_NONE = -1;
    public  static final int CUP_BRONZE = 0;
    public  static final int CUP_GOLD = 1;
    public  static final int CUP_SILVER = 2;

    /**
     * Set in onAttach and used by the click handlers and the card buttons to ask the activity for
     * navigation.
     */
    private Callback mCallback;
    private String mChapterName;
    private HeadView mHeadView;
    private RelativeLayout mContent;
    private LinearLayout mTitleBoard;
    public ViewGroup layDotPanel;
    private ScrollView mScrollView;
    private ContentView mContentView;
    /**
     * Index of the Gallery item last reported as selected, updated by the listener set in
     * initDots.
     */
    protected int currentPageIndex = 0;
    /**
     * Card sizes in pixels, filled by setMargins before any card is built and read by
     * PassAdapter.getView.
     */
    private int mCardHeight;
    private int mCardMarginLeft;
    private int mCardWith;
    private int mCardsMargins;
    private Gallery mGallery;
    private String mChapterId;

    /**
     * One indicator view per section, in section order, so a Gallery position indexes straight
     * into this list.
     */
    private List<View> dots = new ArrayList<View>();
    private PassAdapter mAdapter;
    private List<PassSections> mData;
    private TextView tv_chapter_name;
    /**
     * Display entries built from mData by setData; the same list instance is handed to each
     * PassAdapter, so clearing it also empties the adapter that holds it.
     */
    private List<SectionAdapter> mDataAdapter;

    public static final StudyCardFragment newInstance() {
        StudyCardFragment fragment = new StudyCardFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, so later code can call mCallback without checking its type.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the " + TAG + "#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study_card, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: sizes are needed by init for the Gallery spacing, init creates
        // mDataAdapter and binds views that handleResponse uses, and getData fills mData, which is
        // null until then.
        setMargins();
        receiveData();
        init(view);
        resumeFragment();
        getData();
        //测试
        handleResponse(mData);
    }

    private void setMargins() {
        // Card width is the screen width less a 30dp margin on each side; for example, a 60px
        // margin on a 1080px-wide screen gives 960px cards.
        this.mCardMarginLeft = DensityUtils.dp2px(30, ScreenUtil.scale);
        this.mCardWith = ScreenUtil.screenWidth - mCardMarginLeft * 2;
        this.mCardHeight = getCardHeight();
        this.mCardsMargins = DensityUtils.dp2px(16, ScreenUtil.scale);
    }
    /**
     * Scales the card to the same share of screen height that the two constants' values give, 792
     * of 1280; a 1920px-high screen gives 1920 × 0.61875 = 1188px, and the cast drops any
     * fraction.
     */
    private int getCardHeight() {
        float ratio = 792f / 1280f;
        return (int) (ScreenUtil.screenHeigh * ratio);
    }
    public void receiveData() {

    }

    /**
     * 初始化View
     */
    private void init(View view) {
        // findView and ScreenUtil come from CloudFragment and util code; the head view only
        // reports left clicks here, which end in onFragmentBackPressed.
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        mContent = (RelativeLayout) view.findViewById(R.id.content);
        mTitleBoard = (LinearLayout) view.findViewById(R.id.rl_board);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
        mGallery = (Gallery) view.findViewById(R.id.gallery_card);
        tv_chapter_name = (TextView) view.findViewById(R.id.tv_chapter_name);
        mContentView = findView(R.id.content_view);
        layDotPanel = findView(R.id.layDotPanel);
        tv_chapter_name.setOnClickListener(this);
        // Sets the gap between neighbouring cards, so setMargins must already have run.
        mGallery.setSpacing(mCardsMargins);
        // Created empty here; handleResponse and setData fill it later.
        mDataAdapter = new ArrayList<SectionAdapter>();

    }

    public void resumeFragment() {
        loadData();
    }

    /**
     * Builds ten sections with ids "10000" to "10009", scores 70 to 79 and seconds 0 to 9, each
     * with three child titles; even indexes get type 0 (normal card), odd ones type 1 (complete
     * card).
     */
    private void getData() {
        mData = new ArrayList<PassSections>();
        for (int i = 0; i < 10; i++) {
            PassSections ps = new PassSections();
            ps.setName("Hello World" + i);
            ps.setId("1000"+ i);
            ps.setScore(i + 70);
            ps.setSeconds(i);
            List<String> titleList = new ArrayList<String>();
            for (int j = 0; j < 3; j++) {
                String subTitle = "练习" + j;
                titleList.add(subTitle);
            }
            ps.setChildren(titleList);
            if (i % 2 == 0) {
                ps.setType(0);
            } else {
                ps.setType(1);
            }
            mData.add(ps);
        }
    }

    public void loadData() {
    }

    /**
     * Clears old entries, rebuilds them from data, then binds a new adapter; setData on a null or
     * empty list leaves mDataAdapter empty, so the Gallery shows no cards.
     */
    private void handleResponse(List<PassSections> data) {
        if (mDataAdapter != null && mDataAdapter.size() > 0) {
            mDataAdapter.clear();
        }
        setData(data);
        mAdapter = new PassAdapter(getActivity(), mDataAdapter);
        mGallery.setAdapter(mAdapter);

        // The dots are counted from mData rather than from the data argument, so the two must
        // describe the same sections.
        initDots();

    }

    /**
     * Walks the sections in order and sets each entry's lock flag from the one before it. The
     * first section is never locked; each later one is locked unless the previous section reached
     * at least 60. A locked entry leaves isPrePass false, so every section after it is locked too.
     * For scores 90, 50, 85: 90 is silver and the next is open, 50 is open but gives CUP_NONE, so
     * 85 and all later sections are locked.
     */
    private void setData(List<PassSections> data) {
        if (data != null && data.size() > 0) {
            int count = data.size();
            boolean isPrePass = false;
            int passKey = CUP_NONE;
            SectionAdapter sa;
            for (int i = 0; i < count; i++) {
                PassSections section = data.get(i);
                // The first section's gold test is an exact match with 100, while later sections
                // use >= 100; below 100 both paths give the same result.
                if (i == 0) {
                    if (section.getScore() == 100) {
                        passKey = CUP_GOLD;
                        // All four branches build the same entry with the same image resource;
                        // only passKey differs between them.
                        sa = new SectionAdapter(section.getId(), section.getName(), R.drawable.bg_status_uncorrected_tea,
                                section.getScore(), section.getSeconds(), false, section.getType());
                    } else if (section.getScore() >= 80) {
                        passKey = CUP_SILVER;
                        sa = new SectionAdapter(section.getId(), section.getName(), R.drawable.bg_status_uncorrected_tea,
                                section.getScore(), section.getSeconds(), false, section.getType());
                    } else if (section.getScore() >= 60) {
                        passKey = CUP_BRONZE;
                        sa = new SectionAdapter(section.getId(), section.getName(), R.drawable.bg_status_uncorrected_tea,
                                section.getScore(), section.getSeconds(), false, section.getType());
                    } else {
                        passKey = CUP_NONE;
                        sa = new SectionAdapter(section.getId(), section.getName(), R.drawable.bg_status_uncorrected_tea,
                                section.getScore(), section.getSeconds(), false, section.getType());
                    }

                    mDataAdapter.add(sa);

                    if (passKey != CUP_NONE) {
                        isPrePass = true;
                    } else {
                        isPrePass = false;
                    }
                } else {
                    // The previous section did not pass or was itself locked, so this one is
                    // locked and keeps isPrePass false.
                    if (!isPrePass) {
                        sa = new SectionAdapter(section.getId(), section.getName(), R.drawable.bg_status_uncorrected_tea,
                                section.getScore(), section.getSeconds(), true, section.getType());
                        mDataAdapter.add(sa);
                    } else {
                        if (section.getScore() >= 100) {
                            passKey = CUP_GOLD;
                            sa = new SectionAdapter(section.getId(), section.getName(), R.drawable.bg_status_uncorrected_tea,
                                    section.getScore(), section.getSeconds(), false, section.getType());
                        } else if (section.getScore() >= 80) {
                            passKey = CUP_SILVER;
                            sa = new SectionAdapter(section.getId(), section.getName(), R.drawable.bg_status_uncorrected_tea,
                                    section.getScore(), section.getSeconds(), false, section.getType());
                        } else if (section.getScore() >= 60) {
                            passKey = CUP_BRONZE;
                            sa = new SectionAdapter(section.getId(), section.getName(), R.drawable.bg_status_uncorrected_tea,
                                    section.getScore(), section.getSeconds(), false, section.getType());
                        } else {
                            passKey = CUP_NONE;
                            sa = new SectionAdapter(section.getId(), section.getName(), R.drawable.bg_status_uncorrected_tea,
                                    section.getScore(), section.getSeconds(), false, section.getType());
                        }

                        mDataAdapter.add(sa);

                        if (passKey != CUP_NONE) {
                            isPrePass = true;
                        } else {
                            isPrePass = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * 初始化指示点
     */
    private void initDots() {
        // Rebuilds only when there are no dots yet or their count differs from mData, so calling
        // it again with the same number of sections keeps the current dots and listener.
        if (mData != null && mData.size() > 0 && (dots.size() == 0 || dots.size() != mData.size())) {
            dots.clear();
            layDotPanel.removeAllViews();
            // Each dot is 7dp square with a 9dp left margin from the second dot on; the first
            // starts highlighted to match Gallery position 0.
            int left = DensityUtils.dp2px(9, ScreenUtil.scale);
            for (int i = 0; i < mData.size(); i++) {
                View dot = new View(getActivity(), null, R.style.dot_style);
                LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(DensityUtils
                        .dp2px(7, ScreenUtil.scale), DensityUtils.dp2px(7, ScreenUtil.scale));
                if (i > 0) {
                    pl.setMargins(left, 0, 0, 0);
                }
                if (i == 0) {
                    dot.setBackgroundResource(R.drawable.circle_dot_color);
                } else {
                    dot.setBackgroundResource(R.drawable.circle_dot_gray);
                }
                dot.setLayoutParams(pl);
                dots.add(dot);
                layDotPanel.addView(dot);
            }
            // A rebuild installs a new listener whose oldPosition starts at 0, which matches the
            // highlighted first dot.
            mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private int oldPosition = 0;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    currentPageIndex = position;
                    try {
                        // Greys the previously highlighted dot and highlights the new one; a
                        // position outside the dots list throws, and the exception is printed and
                        // swallowed, so oldPosition stays unchanged.
                        dots.get(oldPosition).setBackgroundResource(R.drawable.circle_dot_gray);
                        dots.get(position).setBackgroundResource(R.drawable.circle_dot_color);
                        oldPosition = position;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }
    }

    @Override
    public void onClick(View v) {
        // Sends each click to the activity by view id; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.ll_back:
                mCallback.showStudySectionTreeFragment(this);
                break;
            case R.id.tv_chapter_name:
                mCallback.showSelfStudySingleTestReportFragment(this);
                break;
        }
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public void onRightViewClick(TextView view) {

    }

    @Override
    public boolean onFragmentBackPressed() {
        // Returns true whatever the superclass call does.
        super.onActivityBackPressed();
        return true;
    }

    /**
     * Cuts the float's text form at the decimal point, so 87.5f gives "87" and 100.0f gives "100";
     * the value is truncated, not rounded.
     */
    public static String getScore(float d) {
        String str = String.valueOf(d);
        if (str.indexOf(".") != -1) {
            str = str.substring(0, str.indexOf("."));
        }
        return str;
    }

    /**
     * Formats seconds as minutes and seconds: 0 or less gives "0秒", 45 gives "0分45秒", and 125
     * gives m = 2, s = 125 − 120 = 5, so "2分5秒".
     */
    public static String getTimeString(int time) {
        String str = "0分0秒";
        if (time <= 0) {
            str = "0秒";
        } else {
            if (time < 60) {
                str = "0分" + time + "秒";
            } else if (time >= 60) {
                int m = time / 60;
                int s = time - (m * 60);
                str = m + "分" + s + "秒";
            }
        }

        return str;
    }

    public void back(){
    }

    public interface Callback {
        void showSelfStudySelectExerciseFragment(StudyCardFragment fragment);
        void showSelfStudySingleTestReportFragment(StudyCardFragment fragment);
        void showSelfStudyTestReportFragment(StudyCardFragment fragment);
        void showStudySectionTreeFragment(StudyCardFragment fragment);
    }

    /**
     * Holds the display values of one card: score and seconds are copied from a section, and
     * isLock is set by setData.
     */
    private class SectionAdapter {
        public String id;
        public String name;
        public int imageId;
        public float score;
        public int seconds;
        public boolean isLock;
        public int type;
        public SectionAdapter(String i, String n, int iId, float s, int sec, boolean l, int tp) {
            id = i;
            name = n;
            imageId = iId;
            score = s;
            seconds = sec;
            isLock = l;
            type = tp;
        }
    }

    /**
     * Feeds the Gallery one card per SectionAdapter entry, using one of two layouts chosen by the
     * entry's type.
     */
    public class PassAdapter extends BaseAdapter {

        public static final int TYPE_COMPLETE = 1;
        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_COUNT = 2;

        private Context mContext;

        private List<SectionAdapter> mDatas;

        /**
         * Keeps a reference to the list it is given rather than a copy, so later changes to that
         * list show up in the adapter.
         */
        public PassAdapter(Context c, List<SectionAdapter> data) {

            mContext = c;

            mDatas = data;

        }

        public int getCount() {

            return mDatas.size();

        }

        public Object getItem(int position) {

            return mDatas.get(position);

        }

        public long getItemId(int position) {

            return position;

        }

        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        /**
         * The entry's type is used directly as the view type, so it must be 0 or 1 to stay inside
         * TYPE_COUNT.
         */
        public int getItemViewType(int position) {
            SectionAdapter sa = (SectionAdapter) getItem(position);
            return sa.type;
        }

        /**
         * Inflates a new card each call and replaces the incoming convertView; for a type other
         * than the two known ones, the convertView passed in is returned unchanged.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            if (type == TYPE_NORMAL) {

                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cover_flow_study, null);
                //背景
                FrameLayout fl_content = (FrameLayout)convertView.findViewById(R.id.fl_content);
                LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_content);
                LinearLayout ll_title = (LinearLayout) convertView.findViewById(R.id.ll_title);
                LinearLayout.LayoutParams param = (android.widget.LinearLayout.LayoutParams) ll_title
                        .getLayoutParams();

                // Sizes the title strip to the card width and 97dp high, and the body to mCardWith
                // by mCardHeight from setMargins.
                param.width = mCardWith;
                param.height = DensityUtils.dp2px(97, ScreenUtil.scale);
                // 调整尺寸
                ll_title.setLayoutParams(param);
                android.widget.LinearLayout.LayoutParams param1 = (android.widget.LinearLayout.LayoutParams) fl_content
                        .getLayoutParams();
                param1.width = mCardWith;
                param1.height = mCardHeight;
                fl_content.setLayoutParams(param1);

                final SectionAdapter section = mDatas.get(position);
                //图标
                ImageView iv_cup = (ImageView)convertView.findViewById(R.id.iv_cup);
                //标题
                TextView tv_title = (TextView)convertView.findViewById(R.id.tv_title);
                //准确率
                TextView tv_score = (TextView)convertView.findViewById(R.id.tv_score);
                //时间
                TextView tv_time = (TextView)convertView.findViewById(R.id.tv_time);

                //开始闯关
                TextView tv_pass = (TextView) convertView.findViewById(R.id.tv_pass);
                //查看练习
                TextView btn_pass = (TextView) convertView.findViewById(R.id.btn_pass);

                tv_title.setText(section.name);

                // The first card shows no lock state. Below 60 it hides score and time and offers
                // a start, otherwise it shows accuracy and time and offers a retry.
                if (position == 0) {
                    iv_cup.setImageResource(section.imageId);

                    if (section.score < 60) {
                        tv_score.setText("");
                        tv_score.setVisibility(View.INVISIBLE);
                        tv_time.setText("");
                        tv_time.setVisibility(View.INVISIBLE);
                        tv_pass.setText("开始闯关");
                        tv_pass.setBackgroundResource(R.drawable.bg_status_uncorrected_tea);
                    } else {
                        String s = getScore(section.score);
                        tv_score.setText("准确率: " + s + "%");
                        tv_time.setText(getTimeString(section.seconds));
                        tv_pass.setText("重新闯关");
                        tv_pass.setBackgroundResource(R.drawable.bg_status_uncorrected_tea);
                    }

                } else {
                    iv_cup.setImageResource(section.imageId);

                    // Later cards below 60 clear the time text but leave it visible, and show
                    // "待开启" when locked or a start label when open.
                    if (section.score < 60) {
                        tv_score.setText("");
                        tv_score.setVisibility(View.INVISIBLE);
                        tv_time.setText("");
                        if (section.isLock) {
                            tv_pass.setText("待开启");
                            tv_pass.setBackgroundResource(R.drawable.bg_status_uncorrected_tea);
                        } else {
                            tv_pass.setText("开始闯关");
                            tv_pass.setBackgroundResource(R.drawable.bg_status_uncorrected_tea);
                        }
                    } else {
                        // Any card at 60 or above shows its truncated accuracy and its formatted
                        // time, whether or not it is the first card.
                        String s = getScore(section.score);
                        tv_score.setText("准确率: " + s + "%");
                        tv_time.setText(getTimeString(section.seconds));

                        tv_pass.setText("重新闯关");
                    }
                }

                // The start button gets a click listener only on unlocked cards.
                if (!section.isLock) {
                    tv_pass.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCallback != null) {
                            }
                        }
                    });
                }

                // The exercise button is wired on every normal card, locked or not, and asks the
                // activity to show exercise selection.
                btn_pass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.showSelfStudySelectExerciseFragment(StudyCardFragment.this);
                    }
                });
            } else if (type == TYPE_COMPLETE) {
                // Complete cards only resize their body to the card dimensions; they do not bind
                // any section text.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cover_flow_complete, null);

                LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_content_complete);
                //背景
                FrameLayout fl_content = (FrameLayout)convertView.findViewById(R.id.fl_content);

                android.widget.LinearLayout.LayoutParams param = (android.widget.LinearLayout.LayoutParams) fl_content
                        .getLayoutParams();
                param.width = mCardWith;
                param.height = mCardHeight;
                fl_content.setLayoutParams(param);
            }

            return convertView;
        }
    }
}
