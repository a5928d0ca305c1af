/*
 * Lists the sections of the current chapter as swipeable cards with a page-dot indicator; each
 * card shows a cup for its best score and whether it is unlocked. On each resume, resumeFragment
 * reads the chapter from the host Callback, sets the title and card spacing, then requests the
 * section list. The response path parses the list, builds SectionAdapter models in setData, sizes
 * the cards in handleResponse, and attaches PassAdapter and the dots. Tapping an unlocked card's
 * button passes that card's section id to the host. The pending request is cancelled on pause, on
 * back and on that tap.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PassSections;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.util.DensityUtils;
import com.zendeza.cloud.util.ScreenUtil;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PassFragment extends CloudFragment implements ContentView.ContentListener, View.OnClickListener {

    public static final String TAG = PassFragment.class.getSimpleName();

    public ViewGroup layDotPanel;
    private TextView tvGrade;

    /**
     * Holds the latest pass-data request so cancelRequest can stop it on pause, on back, on a card
     * tap or after an error reply.
     */
    private Request mRequest;

    public static final int CUP_NONE = -1;
    public static final int CUP_BRONZE = 0; // 60分
    public static final int CUP_GOLD = 1; // 100分
    public static final int CUP_SILVER = 2; // 80分

    private RelativeLayout mTitleBoard, mContent;
    private Gallery mGallery;
    private PassAdapter mAdapter;
    private TextView tv_chapter_name;
    private ScrollView mScrollView;
    /**
     * Updated by the gallery selection listener to the currently centred card.
     */
    protected int currentPageIndex = 0;
    /**
     * Indicator views in the same order as the cards; initDots rebuilds this list only when its
     * size differs from the section count.
     */
    private List<View> dots = new ArrayList<>();
    private LinearLayout mLinearLayout;

    private String mChapterId;
    private String mChapterName;
    /**
     * Card models built by setData; PassAdapter is given this same list, so clearing or filling it
     * changes what the gallery shows.
     */
    private List<SectionAdapter> mDataAdapter;
    /**
     * Raw parsed sections; initDots also uses it to decide how many dots to create.
     */
    private List<PassSections> mData;

    private int mCardMarginLeft; // 卡片距离左边的距离
    private int mCardWith; // 卡片的宽度
    private int mCardHeight; // 卡片的高度
    private int mCardsMargins = 0; // 卡片之间的距离

    private Callback mCallback;

    private ContentView mContentView;

    public static PassFragment newInstance() {
        return new PassFragment();
    }

    public interface Callback {
        void hidePass();

        OralArithmeticFragment.ChapterBean getChapter();

        String getZytUserId();

        String getZytToken();

        String getZytMobile();

        User getCurrentUser();

        /**
         * Receives the id of the section whose button was tapped, so the host can start that
         * section.
         */
        void SetSectionId(String id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callback)) {
            // Requires the host to implement Callback, so mCallback is never null after attach.
            throw new IllegalArgumentException("The container activity should implement the "
                    + TAG + "#Callback.");
        }

        this.mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pass, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Card width and spacing depend only on screen metrics, so they are computed once, before
        // any card is built.
        setMargins();
        mLinearLayout = findView(R.id.ll_back);
        mLinearLayout.setOnClickListener(this);

        tvGrade = findView(R.id.tvGrade);
        tvGrade.setOnClickListener(this);

        layDotPanel = findView(R.id.layDotPanel);
        mContent = (RelativeLayout) view.findViewById(R.id.content_content);
        mTitleBoard = (RelativeLayout) view.findViewById(R.id.rl_board);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
        mGallery = (Gallery) view.findViewById(R.id.gallery_card);
        tv_chapter_name = (TextView) view.findViewById(R.id.tv_chapter_name);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);

        // Created empty here and filled on each successful response; handleResponse clears it
        // first, so reloading does not duplicate cards.
        mDataAdapter = new ArrayList<>();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        resumeFragment();
    }

    private void setMargins() {
        // Every card leaves 55dp on each side, so its width is the screen width minus twice that
        // margin.
        mCardMarginLeft = DensityUtils.dp2px(55, ScreenUtil.scale);
        mCardWith = ScreenUtil.screenWidth - mCardMarginLeft * 2;
        mCardsMargins = DensityUtils.dp2px(26, ScreenUtil.scale);
    }

    public void receiveData() {
        OralArithmeticFragment.ChapterBean chapterBean = mCallback.getChapter();
        mChapterId = chapterBean.id;
        mChapterName = chapterBean.name;
    }

    private void init() {
        tv_chapter_name.setText(mChapterName);
        mGallery.setSpacing(mCardsMargins);
    }

    /**
     * The chapter is re-read on every resume, so the title, the request and the cards always
     * follow the host's current chapter.
     */
    public void resumeFragment() {
        receiveData();
        init();
        loadData();
    }

    public void loadData() {
        mContentView.showLoadingView();
        // The request is stored while being queued, so cancelRequest can reach it before any reply
        // arrives.
        Requests.add(mRequest = Requests.getInstance().getPassData(
                mCallback.getZytUserId(),
                mCallback.getZytToken(), mCallback.getZytMobile(), mChapterId,
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mContentView.showContentView();
                        int code = response.optInt("code");
                        // Codes 1 and 2 are both accepted. Any other code shows the server message
                        // for 3500 ms if it is non-empty, then takes the error path through
                        // onErrorResponse.
                        if (code != 1 && code != 2) {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg,
                                        3500).show();
                            }
                            onErrorResponse(null);
                            return;
                        }
                        // Code 2 still loads the sections, after a shorter 2000 ms toast of the
                        // message.
                        if (code == 2) {
                            String msg = response.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                        }

                        Gson gson = new Gson();
                        // The sections field is read as a string and parsed by Gson into a list; a
                        // missing or empty list shows the empty view instead of cards.
                        String sections = response.optString("sections");
                        mData = gson.fromJson(sections, new TypeToken<List<PassSections>>() {
                        }.getType());

                        if (mData != null && mData.size() > 0) {
                            handleResponse(mData);
                        } else {
                            mContentView.showEmptyView();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cancelling before showing the error view also stops the request when
                        // this path is reached from a rejected reply.
                        cancelRequest();
                        mContentView.showErrorView();
                    }
                }));
    }

    private void cancelRequest() {
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    private void handleResponse(List<PassSections> data) {
        // Clears the card models so a reload replaces the earlier cards instead of appending to
        // them.
        if (mDataAdapter != null && mDataAdapter.size() > 0) {
            mDataAdapter.clear();
        }
        setData(data);
        // Unspecified specs with size 0 let the title board report its natural height without
        // being limited by its parent.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mTitleBoard.measure(w, h);
        int standardCardHeight = DensityUtils.dp2px(300, ScreenUtil.scale);
        int standardCardTitleHeight = DensityUtils.dp2px(50, ScreenUtil.scale);
        // Expected space is a 300dp card plus a 50dp title plus two 40dp margins, 430dp in all.
        int expectHeight = standardCardHeight + standardCardTitleHeight
                + DensityUtils.dp2px(40, ScreenUtil.scale) * 2;
        int titleBoard = mTitleBoard.getMeasuredHeight();
        int realHeight = ScreenUtil.screenHeigh - ScreenUtil.getStatusHeight(getActivity());
        int contentHeight = realHeight - DensityUtils.dp2px(50, ScreenUtil.scale) - titleBoard;
        // If the remaining screen is shorter than that, the content is stretched to the expected
        // height and the card keeps 300dp; otherwise the card fills the content minus two 60dp
        // margins.
        if (contentHeight < expectHeight) {
            contentHeight = expectHeight;
            mCardHeight = standardCardHeight;
        } else {
            mCardHeight = contentHeight - DensityUtils.dp2px(60, ScreenUtil.scale) * 2;
        }
        // The cast requires mContent to sit in a FrameLayout; otherwise it throws
        // ClassCastException.
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        param.height = contentHeight;
        mContent.setLayoutParams(param);
        // A new adapter is created after mCardHeight is set, because getView reads that height for
        // every card.
        mAdapter = new PassAdapter(getActivity(), mDataAdapter);
        mGallery.setAdapter(mAdapter);
        initDots();
    }

    /**
     * Builds one card model per section, in order, so the gallery position equals the index in
     * data.
     */
    private void setData(List<PassSections> data) {
        if (data != null && data.size() > 0) {
            int count = data.size();
            // True when the card just built earned a cup (a score of 60 or more); it decides
            // whether the next card is unlocked.
            boolean isPrePass = false;
            for (int i = 0; i < count; i++) {
                PassSections section = data.get(i);
                SectionAdapter adapter = null;
                int cup;
                int score = section.getScore();
                // The first card is never locked; its image reflects its own score alone.
                if (i == 0) { // 第一张卡
                    if (score == 100) {
                        cup = CUP_GOLD;
                        adapter = new SectionAdapter(section.getId(), section.getName(),
                                R.drawable.pass_glod, section.getScore(),
                                section.getSeconds(), false);
                    } else if (score >= 80) {
                        cup = CUP_SILVER;
                        adapter = new SectionAdapter(section.getId(), section.getName(),
                                R.drawable.pass_silver, section.getScore(), section.getSeconds(),
                                false);
                    } else if (score >= 60) {
                        cup = CUP_BRONZE;
                        adapter = new SectionAdapter(section.getId(), section.getName(),
                                R.drawable.pass_bronze, section.getScore(), section.getSeconds(),
                                false);
                    } else {
                        cup = CUP_NONE;
                        adapter = new SectionAdapter(section.getId(), section.getName(),
                                R.drawable.pass_unlock, section.getScore(), section.getSeconds(),
                                false);
                    }
                    mDataAdapter.add(adapter);
                    if (cup != CUP_NONE) {
                        isPrePass = true;
                    } else {
                        isPrePass = false;
                    }
                } else {
                    // A locked card leaves isPrePass false, so every card after it is locked too.
                    // Scores 100, 70, 40, 90 give gold, bronze, an unlocked card without a cup,
                    // then a locked card despite its 90.
                    if (!isPrePass) {
                        adapter = new SectionAdapter(section.getId(), section.getName(),
                                R.drawable.pass_lock, section.getScore(), section.getSeconds(),
                                true);
                        mDataAdapter.add(adapter);
                    } else {
                        if (score >= 100) {
                            cup = CUP_GOLD;
                            adapter = new SectionAdapter(section.getId(), section.getName(),
                                    R.drawable.pass_glod, section.getScore(), section.getSeconds(),
                                    false);
                        } else if (score >= 80) {
                            cup = CUP_SILVER;
                            adapter = new SectionAdapter(section.getId(), section.getName(),
                                    R.drawable.pass_silver, section.getScore(),
                                    section.getSeconds(), false);
                        } else if (score >= 60) {
                            cup = CUP_BRONZE;
                            adapter = new SectionAdapter(section.getId(), section.getName(),
                                    R.drawable.pass_bronze, section.getScore(),
                                    section.getSeconds(), false);
                        } else {
                            cup = CUP_NONE;
                            adapter = new SectionAdapter(section.getId(), section.getName(),
                                    R.drawable.pass_unlock, section.getScore(),
                                    section.getSeconds(), false);
                        }
                        mDataAdapter.add(adapter);
                        if (cup != CUP_NONE) {
                            isPrePass = true;
                        } else {
                            isPrePass = false;
                        }
                    }
                }
            }
        }
    }

    private void initDots() {
        // Dots are rebuilt only when none exist or their count differs from the sections, so a
        // reload with the same count keeps the old dots and the old selection listener.
        if (mData != null && mData.size() > 0
                && (dots.size() == 0 || dots.size() != mData.size())) {
            dots.clear();
            layDotPanel.removeAllViews();
            int left = Utils.PX(9);
            for (int i = 0; i < mData.size(); i++) {
                View dot = new View(getActivity(), null, R.style.dot_style);
                LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(Utils.PX(7),
                        Utils.PX(7));
                if (i > 0)
                    pl.setMargins(left, 0, 0, 0);
                // The first dot starts highlighted because the gallery opens on position 0.
                if (i == 0)
                    dot.setBackgroundResource(R.drawable.circle_dot_color);
                else
                    dot.setBackgroundResource(R.drawable.circle_dot_gray);
                dot.setLayoutParams(pl);
                dots.add(dot);
                layDotPanel.addView(dot);
            }

            mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Starts at 0 to match the dot highlighted at build time; it tracks the last
                // highlighted dot so only that one is greyed.
                private int oldPosition = 0;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    currentPageIndex = position;
                    // A position outside the dot list is caught here, so the gallery keeps working
                    // even without a matching dot.
                    try {
                        dots.get(oldPosition).setBackgroundResource(R.drawable.circle_dot_gray);
                        dots.get(position).setBackgroundResource(R.drawable.circle_dot_color);
                        oldPosition = position;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    public void onErrorClick(View view) {
    }

    /**
     * Drops everything from the decimal point on, without rounding: 87.5 gives "87.5" and then
     * "87", and 100 gives "100.0" and then "100".
     */
    public static String getScore(float score) {
        String strScore = String.valueOf(score);
        if (strScore.indexOf(".") != -1) {
            strScore = strScore.substring(0, strScore.indexOf("."));
        }
        return strScore;
    }

    /**
     * Formats a duration as minutes and seconds: 125 gives m 2 and s 5, so the result is 2分5秒; 45
     * gives 0分45秒; zero or negative gives 0秒.
     */
    public static String getTimeString(int seconds) {
        String result = "0分0秒";
        if (seconds <= 0) {
            result = "0秒";
        } else if (seconds < 60) {
            result = "0分" + seconds + "秒";
        } else if (seconds >= 60) {
            int m = seconds / 60;
            int s = seconds - m * 60;
            result = m + "分" + s + "秒";
        }
        return result;
    }

    /**
     * Per-card display model built by setData: section id and name, cup or lock image, score,
     * seconds and lock flag.
     */
    private class SectionAdapter {
        public String id;
        public String name;
        public int imageId;
        public float score;
        public int seconds;
        public boolean isLock;

        public SectionAdapter(String id, String name, int imageId,
                float score, int seconds, boolean isLock) {
            super();
            this.id = id;
            this.name = name;
            this.imageId = imageId;
            this.score = score;
            this.seconds = seconds;
            this.isLock = isLock;
        }
    }

    public class PassAdapter extends BaseAdapter {

        private Context mContext;
        private List<SectionAdapter> mDatas;

        public PassAdapter(Context context, List<SectionAdapter> data) {
            mContext = context;
            mDatas = data;
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each call inflates a new card and sizes its title strip to the card width by 40dp and
         * its body to mCardWith by mCardHeight.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_cover_flow_oral, null);
            LinearLayout ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
            LinearLayout ll_title = (LinearLayout) view.findViewById(R.id.ll_title);

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ll_title
                    .getLayoutParams();
            param.width = mCardWith;
            param.height = DensityUtils.dp2px(40, ScreenUtil.scale);
            ll_title.setLayoutParams(param);

            LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) ll_content
                    .getLayoutParams();
            param1.width = mCardWith;
            param1.height = mCardHeight;
            ll_content.setLayoutParams(param1);

            SectionAdapter section = mDatas.get(position);

            ImageView iv_cup = (ImageView) view.findViewById(R.id.iv_cup);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            final TextView tv_pass = (TextView) view.findViewById(R.id.tv_pass);

            tv_title.setText(section.name);
            // The first card and the others differ only when the score is below 60: the first
            // always offers to start, while a later card shows a waiting label if it is locked.
            if (position == 0) {
                iv_cup.setImageResource(section.imageId);
                if (section.score < 60) {
                    tv_score.setText("");
                    tv_score.setVisibility(View.INVISIBLE);
                    tv_time.setText("");
                    tv_time.setVisibility(View.INVISIBLE);
                    tv_pass.setText("开始闯关");
                    tv_pass.setBackgroundResource(R.drawable.selector_pass_button_cover);
                } else {
                    String s = PassFragment.getScore(section.score);
                    tv_score.setText("准确率: " + s + "%");
                    String time = PassFragment.getTimeString(section.seconds);
                    tv_time.setText(time);
                    tv_pass.setText("重新闯关");
                    tv_pass.setBackgroundResource(R.drawable.selector_pass_button_cover);
                }
            } else {
                iv_cup.setImageResource(section.imageId);
                if (section.score < 60) {
                    tv_score.setText("");
                    tv_score.setVisibility(View.INVISIBLE);
                    tv_time.setText("");
                    if (section.isLock) {
                        tv_pass.setText("待开启");
                        tv_pass.setBackgroundResource(R.drawable.pass_notpass_btn);
                    } else {
                        tv_pass.setText("开始闯关");
                        tv_pass.setBackgroundResource(R.drawable.selector_pass_button_cover);
                    }
                } else {
                    String s = PassFragment.getScore(section.score);
                    tv_score.setText("准确率: " + s + "%");
                    String time = PassFragment.getTimeString(section.seconds);
                    tv_time.setText(time);
                    tv_pass.setText("重新闯关");
                    tv_pass.setBackgroundResource(R.drawable.selector_pass_button_cover);
                }
            }

            // Only unlocked cards get a click listener, so tapping a locked card's button does
            // nothing.
            if (!section.isLock) {
                tv_pass.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            // The pending list request is cancelled before the host switches to
                            // the chosen section, so a late reply does not rebuild this screen.
                            cancelRequest();
                            mCallback.SetSectionId(mDatas.get(position).id);
                        }
                    }
                });
            }
            return view;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mLinearLayout)
            back();
        else if (v == tvGrade)
            gradeClick();
    }

    /**
     * Cancels any pending request before the host hides this screen.
     */
    public void back() {
        cancelRequest();
        mCallback.hidePass();
    }

    public void gradeClick() {
        Utils.showToast("选择年级");
    }

    /**
     * Consumes the back key by returning true, after asking the host to hide this screen as the
     * back link does.
     */
    @Override
    public boolean onFragmentBackPressed() {
        mCallback.hidePass();
        return true;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        cancelRequest();
    }

}
