/*
 * Draws a star map of fifteen points, laid out as fractions of a 720 by 1280 design and scaled to
 * the measured size. Seven subject pictures are child AnimationImageViews, the other eight are a
 * star bitmap painted in onDraw, and straight lines join some of the points. Each onMeasure
 * rebuilds the radii, the pixel coordinates and the CircleBean list, in that order, from the ratio
 * list the constructors fill; onDraw then paints the lines and stars and places the children over
 * their points. The ratio, radius and bean lists are static, so all instances share them and the
 * last one measured defines them. When a subject view finishes its shrink animation, a toast names
 * it and StudyActivity is started.
 */
package com.zendeza.cloud.widgets.subjectview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.StudyActivity;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.AnimationImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class StarViewSecond extends FrameLayout implements AnimationImageView.OnShrinkAnimListener{

	/**
	 * Design size that the ratios are divided by: a ratio of 336/720 puts a point at x = 504 on a
	 * 1080-pixel-wide view.
	 */
	private static final float DEFAULT_HEIGHT = 1280.0f;
    private static final float DEFAULT_WIDTH = 720.0f;

	/**
	 * The type codes given in setBean index this array, e.g. point 1 has type 4 and point 4 has
	 * type 1.
	 */
	public static final String[] subjectStr = {"数学", "物理", "化学", "生物",
            "语文", "地理", "英语", "政治", "历史", "科学"};
	
    public static float mRadius = 60.0f;
    public static final long DEFAULT_MAGNIFY_DURATION = 500;
    private static final int DEFAULT_LINE_COLOR = Color.parseColor("#2f3b57");

    /**
     * Decoded pictures: the subject ones give the first seven radii and the bean bitmaps, and
     * mIcon is scaled and drawn at points 7 to 14.
     */
    private Bitmap mShuxue;
    private Bitmap mShengwu;
    private Bitmap mWuli;
    private Bitmap mYuwen;
    private Bitmap mHuaxue;
    private Bitmap mYingyu;
    private Bitmap mDili;
    private Bitmap mIcon;
    private Paint mCirclePaint;
    private Paint mTextPaint;
    private Context mContext;
    private long mTouchTime;

    /**
     * Child views laid over points 0 to 6; this view listens for the end of their shrink
     * animation.
     */
    private AnimationImageView mMathView;
    private AnimationImageView mEnglishView;
    private AnimationImageView mChemistryView;
    private AnimationImageView mBiologyView;
    private AnimationImageView mPhysicsView;
    private AnimationImageView mGeographyView;
    private AnimationImageView mChineseView;

    /**
     * Radius per point, in the same index order as the coordinates and beans.
     */
    private static List<Float> RADIUS = new ArrayList<>();
    /**
     * Fifteen width and height fractions: seven subject points, then eight star points.
     */
    private static final List<PointF> WIDTH_HEIGHT_RATIO = new ArrayList<>();
    /**
     * Pixel centres for the current size; the beans hold these same PointF objects, so the beans
     * must be rebuilt whenever this list is.
     */
    private List<PointF> mCoordinateList = new ArrayList<>();
    /**
     * Static, so every instance draws and hit-tests against the beans built by the most recent
     * onMeasure.
     */
    private static List<CircleBean> mCircleBeans = new ArrayList<>();
    private Paint mLinePaint;

    /**
     * setRatio refills the shared static ratio list each time an instance is built, so a later
     * instance resets it for all of them.
     */
    public StarViewSecond(Context context) {
        super(context);
        init();
        setRatio();
    }

    public StarViewSecond(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        setRatio();
    }

    private void init() {
        // A FrameLayout without a background skips onDraw, which paints the lines and stars.
        setWillNotDraw(false);
        // The subject pictures size the first seven points; the star is drawn at the others.
        mShuxue = BitmapFactory.decodeResource(getResources(), R.drawable.bg_selfstudy_math);
        mYuwen = BitmapFactory.decodeResource(getResources(), R.drawable.bg_selfstudy_chinese);
        mHuaxue = BitmapFactory.decodeResource(getResources(), R.drawable.bg_selfstudy_chemistry);
        mShengwu = BitmapFactory.decodeResource(getResources(), R.drawable.bg_selfstudy_biology);
        mWuli = BitmapFactory.decodeResource(getResources(), R.drawable.bg_selfstudy_physics);
        mYingyu = BitmapFactory.decodeResource(getResources(), R.drawable.bg_selfstudy_english);
        mDili = BitmapFactory.decodeResource(getResources(), R.drawable.bg_selfstudy_geography);
        mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bg_selfstudy_star);
        // The children are added before the paints are set up, and add order sets their drawing
        // order, with later ones on top.
        initImagView();
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.RED);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(Color.YELLOW);
        mCirclePaint.setStyle(Paint.Style.FILL);//画笔样式为填充

        mLinePaint.setColor(DEFAULT_LINE_COLOR);
        mLinePaint.setStyle(Paint.Style.STROKE);//画笔样式为画线
        mLinePaint.setStrokeWidth(3);

    }

    /**
     * All seven views share one WRAP_CONTENT params object; each registers this as its shrink
     * listener, so onShrinkAnimEnd can tell them apart by identity.
     */
    private void initImagView(){
        mMathView = new AnimationImageView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mMathView.setLayoutParams(params);
        mMathView.setImageResource(R.drawable.bg_selfstudy_math);
        mMathView.setClickable(true);
        mMathView.setOnShrinkAnimListener(this);
        addView(mMathView);

        mEnglishView = new AnimationImageView(getContext());
        mEnglishView.setLayoutParams(params);
        mEnglishView.setImageResource(R.drawable.bg_selfstudy_english);
        mEnglishView.setClickable(true);
        mEnglishView.setOnShrinkAnimListener(this);
        addView(mEnglishView);

        mChemistryView = new AnimationImageView(getContext());
        mChemistryView.setLayoutParams(params);
        mChemistryView.setImageResource(R.drawable.bg_selfstudy_chemistry);
        mChemistryView.setClickable(true);
        mChemistryView.setOnShrinkAnimListener(this);
        addView(mChemistryView);

        mBiologyView = new AnimationImageView(getContext());
        mBiologyView.setLayoutParams(params);
        mBiologyView.setImageResource(R.drawable.bg_selfstudy_biology);
        mBiologyView.setClickable(true);
        mBiologyView.setOnShrinkAnimListener(this);
        addView(mBiologyView);
        
        mPhysicsView = new AnimationImageView(getContext());
        mPhysicsView.setLayoutParams(params);
        mPhysicsView.setImageResource(R.drawable.bg_selfstudy_physics);
        mPhysicsView.setClickable(true);
        mPhysicsView.setOnShrinkAnimListener(this);
        addView(mPhysicsView);

        mGeographyView = new AnimationImageView(getContext());
        mGeographyView.setLayoutParams(params);
        mGeographyView.setImageResource(R.drawable.bg_selfstudy_geography);
        mGeographyView.setClickable(true);
        mGeographyView.setOnShrinkAnimListener(this);
        addView(mGeographyView);

        mChineseView = new AnimationImageView(getContext());
        mChineseView.setLayoutParams(params);
        mChineseView.setImageResource(R.drawable.bg_selfstudy_chinese);
        mChineseView.setClickable(true);
        mChineseView.setOnShrinkAnimListener(this);
        addView(mChineseView);
    }

    /**
     * mStage must parse as an int, or Integer.parseInt throws NumberFormatException. Stage 1 keeps
     * the default background on chemistry, biology, physics and geography; any other stage resets
     * them and then sets their subject pictures. The math, English and Chinese views are left as
     * they are.
     */
    public void initView(User user) {
        if(Integer.parseInt(user.mStage) == 1){
            hideMainIcon();
        }else {
            hideMainIcon();
            mChemistryView.setBackgroundResource(R.drawable.bg_selfstudy_chemistry);
            mBiologyView.setBackgroundResource(R.drawable.bg_selfstudy_biology);
            mPhysicsView.setBackgroundResource(R.drawable.bg_selfstudy_physics);
            mGeographyView.setBackgroundResource(R.drawable.bg_selfstudy_geography);
        }
    }

    private void hideMainIcon(){
        mChemistryView.setBackgroundResource(R.drawable.bg_selfstudy_subject_default);
        mBiologyView.setBackgroundResource(R.drawable.bg_selfstudy_subject_default);
        mPhysicsView.setBackgroundResource(R.drawable.bg_selfstudy_subject_default);
        mGeographyView.setBackgroundResource(R.drawable.bg_selfstudy_subject_default);
    }

    /**
     * The order matters: setBean reads RADIUS and mCoordinateList by index, and setCoordinates
     * needs the ratio list filled by the constructor.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        setRadius(w);
        setCoordinates(w,h);
        setBean();
    }

    /**
     * Each view gets a left and top of centre minus radius, so a picture of width 2r sits centred
     * on its point; for centre (504, 853.5) and radius 60, that is (444, 793) after int
     * truncation.
     */
    private void setImageViewXY(){
    	Utils.setLayout(mMathView,(int)(mCoordinateList.get(0).x - RADIUS.get(0)),(int)(mCoordinateList.get(0).y - RADIUS.get(0)));
    	Utils.setLayout(mChineseView,(int)(mCoordinateList.get(1).x - RADIUS.get(1)),(int)(mCoordinateList.get(1).y - RADIUS.get(1)));
        Utils.setLayout(mEnglishView,(int)(mCoordinateList.get(5).x - RADIUS.get(5)),(int)(mCoordinateList.get(5).y - RADIUS.get(5)));
        Utils.setLayout(mChemistryView,(int)(mCoordinateList.get(2).x - RADIUS.get(2)),(int)(mCoordinateList.get(2).y - RADIUS.get(2)));
        Utils.setLayout(mBiologyView,(int)(mCoordinateList.get(3).x - RADIUS.get(3)),(int)(mCoordinateList.get(3).y - RADIUS.get(3)));
        Utils.setLayout(mPhysicsView,(int)(mCoordinateList.get(4).x - RADIUS.get(4)),(int)(mCoordinateList.get(4).y - RADIUS.get(4)));
        Utils.setLayout(mGeographyView,(int)(mCoordinateList.get(6).x - RADIUS.get(6)),(int)(mCoordinateList.get(6).y - RADIUS.get(0)));
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //首先画点与点的连线
        drawLines(canvas);
        // Only indexes 7 to 14 are painted here, since points 0 to 6 are child views. Each star
        // bitmap is scaled to its diameter on every draw.
        for (int i = 0; i < WIDTH_HEIGHT_RATIO.size(); i++) {
            if (i > 6) {
                float radius = mCircleBeans.get(i).mRadius;
                Bitmap b =  getBitmap(mIcon,radius * 2);
                canvas.drawBitmap(b, mCoordinateList.get(i).x - radius,
                        mCoordinateList.get(i).y - radius, mCirclePaint);
            }
        }
        // The children are positioned after the lines and stars are drawn, using the coordinates
        // from the latest measure.
        setImageViewXY();
    }

    /**
     * Each bean draws from its own centre to every index it lists, so point 0 draws five lines and
     * point 12 draws one, to point 11. A list that is null, empty or starts with -1 draws nothing.
     * An index outside the fifteen coordinates throws IndexOutOfBoundsException.
     */
    private void drawLines(Canvas canvas) {
        for (int i = 0; i < mCircleBeans.size(); i++) {
            CircleBean bean = mCircleBeans.get(i);
            PointF point = bean.mCircleCenter;//获得每个圆的中心
            if (bean.mLineToPointIndex == null || bean.mLineToPointIndex.length <= 0 ||
                    bean.mLineToPointIndex[0] == -1) {
                continue;
            }

            for (int j = 0; j < bean.mLineToPointIndex.length; j++) {
                canvas.drawLine(point.x, point.y, mCoordinateList.get(bean.mLineToPointIndex[j]).x,
                        mCoordinateList.get(bean.mLineToPointIndex[j]).y, mLinePaint);
            }
        }
    }

    /**
     * The list is cleared before refilling, so repeated calls keep exactly fifteen entries; the
     * first seven are in setBean's subject order.
     */
    public static void setRatio() {
        WIDTH_HEIGHT_RATIO.clear();
        WIDTH_HEIGHT_RATIO.add(new PointF(336f / DEFAULT_WIDTH, 569f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(491f / DEFAULT_WIDTH, 309f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(220f / DEFAULT_WIDTH, 356f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(111f / DEFAULT_WIDTH, 633f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(600f / DEFAULT_WIDTH, 598f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(421f / DEFAULT_WIDTH, 759f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(450f / DEFAULT_WIDTH, 993f / DEFAULT_HEIGHT));

        WIDTH_HEIGHT_RATIO.add(new PointF(439f / DEFAULT_WIDTH, 202f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(589f / DEFAULT_WIDTH, 311f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(240f / DEFAULT_WIDTH, 250f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(58f / DEFAULT_WIDTH, 538f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(660f / DEFAULT_WIDTH, 733f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(628f / DEFAULT_WIDTH, 749f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(246f / DEFAULT_WIDTH, 999f / DEFAULT_HEIGHT));
        WIDTH_HEIGHT_RATIO.add(new PointF(277f / DEFAULT_WIDTH, 1036f / DEFAULT_HEIGHT));
    }

    /**
     * The first seven radii are half the decoded picture widths and do not depend on the view
     * width. The rest scale with w: each factor is a design pixel size over 720, e.g. 0.043055557
     * × 720 = 31, giving a radius of 15.5 on a 720-pixel-wide view.
     */
    private void setRadius(int w) {
        RADIUS.clear();
        RADIUS.add(mShuxue.getWidth() / 2.0f);
        RADIUS.add(mYuwen.getWidth() / 2.0f);
        RADIUS.add(mHuaxue.getWidth() / 2.0f);
        RADIUS.add(mShengwu.getWidth() / 2.0f);
        RADIUS.add(mWuli.getWidth() / 2.0f);
        RADIUS.add(mYingyu.getWidth() / 2.0f);
        RADIUS.add(mDili.getWidth() / 2.0f);
        RADIUS.add(w * 0.043055557f / 2.0f);
        RADIUS.add(w * 0.023611112f / 2.0f);
        RADIUS.add(w * 0.027777778f / 2.0f);
        RADIUS.add(w * 0.043055557f / 2.0f);
        RADIUS.add(w * 0.018055556f / 2.0f);
        RADIUS.add(w * 0.029166667f / 2.0f);
        RADIUS.add(w * 0.043055557f / 2.0f);
        RADIUS.add(w * 0.027777778f / 2.0f);
    }

    /**
     * x scales with the width and y with the height, so the layout stretches when the aspect ratio
     * differs from 720:1280. New PointF objects are created on every call.
     */
    public void setCoordinates(int w, int h) {
        mCoordinateList.clear();
        for (int i = 0; i < WIDTH_HEIGHT_RATIO.size(); i++) {
            PointF point = new PointF(w * WIDTH_HEIGHT_RATIO.get(i).x,
                    WIDTH_HEIGHT_RATIO.get(i).y * h);
            mCoordinateList.add(point);
        }
    }

    /**
     * Bean i takes point i and radius i; the first argument is a subjectStr index (-1 for stars),
     * and the trailing ints are the indexes it joins with lines.
     */
    private void setBean() {
        mCircleBeans.clear();
        CircleBean bean0 = new CircleBean(0,mCoordinateList.get(0), RADIUS.get(0), mShuxue,1,2,3,4,5);
        CircleBean bean1 = new CircleBean(4,mCoordinateList.get(1), RADIUS.get(1), mYuwen,4,7,8,2);
        CircleBean bean2 = new CircleBean(2,mCoordinateList.get(2), RADIUS.get(2), mHuaxue,9,3);
        CircleBean bean3 = new CircleBean(3,mCoordinateList.get(3), RADIUS.get(3), mShengwu,6,13,10);
        CircleBean bean4 = new CircleBean(1,mCoordinateList.get(4), RADIUS.get(4), mWuli,5,12);
        CircleBean bean5 = new CircleBean(6,mCoordinateList.get(5), RADIUS.get(5), mYingyu,12,6);
        CircleBean bean6 = new CircleBean(5,mCoordinateList.get(6), RADIUS.get(6), mDili,13,12);
        CircleBean bean7 = new CircleBean(-1,mCoordinateList.get(7), RADIUS.get(7), mIcon,-1);
        CircleBean bean8 = new CircleBean(-1,mCoordinateList.get(8), RADIUS.get(8), mIcon,-1);
        CircleBean bean9 = new CircleBean(-1,mCoordinateList.get(9), RADIUS.get(9), mIcon,-1);
        CircleBean bean10 = new CircleBean(-1,mCoordinateList.get(10), RADIUS.get(10), mIcon,-1);
        CircleBean bean11 = new CircleBean(-1,mCoordinateList.get(11), RADIUS.get(11), mIcon,-1);
        CircleBean bean12 = new CircleBean(-1,mCoordinateList.get(12), RADIUS.get(12), mIcon,11);
        CircleBean bean13 = new CircleBean(-1,mCoordinateList.get(13), RADIUS.get(13), mIcon,14);
        CircleBean bean14 = new CircleBean(-1,mCoordinateList.get(14), RADIUS.get(14), mIcon,-1);
        mCircleBeans.add(bean0);
        mCircleBeans.add(bean1);
        mCircleBeans.add(bean2);
        mCircleBeans.add(bean3);
        mCircleBeans.add(bean4);
        mCircleBeans.add(bean5);
        mCircleBeans.add(bean6);
        mCircleBeans.add(bean7);
        mCircleBeans.add(bean8);
        mCircleBeans.add(bean9);
        mCircleBeans.add(bean10);
        mCircleBeans.add(bean11);
        mCircleBeans.add(bean12);
        mCircleBeans.add(bean13);
        mCircleBeans.add(bean14);
    }
    
    /**
     * The AtomicReference only holds the value, and the result is what Utils.zoomImage returns for
     * a size × size target.
     */
    public Bitmap getBitmap(Bitmap bmp,float size){
    	AtomicReference<Bitmap> compressBitmap = new AtomicReference<>(Utils.zoomImage(bmp, size, size));
        return compressBitmap.get();
    }

    /**
     * Compares squared distance with squared radius to avoid a square root. For centre (504,
     * 853.5), radius 60 and touch (540, 900): 36² + 46.5² = 3458.25 ≤ 3600, so it is a hit. The
     * first match in list order wins, and null means no point was hit.
     */
    private CircleBean getTouchedCircle(float xTouch, float yTouch) {
        CircleBean touched = null;
        for (CircleBean bean : mCircleBeans) {
            if ((bean.mCircleCenter.x - xTouch) * (bean.mCircleCenter.x - xTouch)
                    + (bean.mCircleCenter.y - yTouch) * (bean.mCircleCenter.y - yTouch)
                    <= bean.mRadius * bean.mRadius) {
                touched = bean;
                break;
            }
        }
        return touched;
    }

    /**
     * Every event that reaches this view is consumed and triggers a redraw; no hit test is done
     * here, and the clickable children handle their own touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        invalidate();
        return true;
    }

	/**
	 * A view not matched below gets no toast but still starts the activity.
	 */
	@Override
	public void onShrinkAnimEnd(AnimationImageView v) {
		Intent intent = new Intent(getContext(), StudyActivity.class);
		if(v == mMathView){
			Toast.makeText(getContext(), "点击了数学！",
    				Toast.LENGTH_SHORT).show();
		}else if(v == mEnglishView){
			Toast.makeText(getContext(), "点击了英语！",
    				Toast.LENGTH_SHORT).show();
		}else if(v == mChemistryView){
			Toast.makeText(getContext(), "点击了化学！",
    				Toast.LENGTH_SHORT).show();
		}else if(v == mBiologyView){
			Toast.makeText(getContext(), "点击了生物！",
    				Toast.LENGTH_SHORT).show();
		}else if(v == mChineseView){
			Toast.makeText(getContext(), "点击了语文！",
    				Toast.LENGTH_SHORT).show();
		}else if(v==mGeographyView){
			Toast.makeText(getContext(), "点击了地理！",
    				Toast.LENGTH_SHORT).show();
		}else if(v == mPhysicsView){
			Toast.makeText(getContext(), "点击了物理！",
    				Toast.LENGTH_SHORT).show();
		}
		
		// apply writes asynchronously, so the value may not yet be on disk when StudyActivity
		// starts.
		getContext().getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE)
        .edit().putInt("extra-args-swap-position", 2).apply();
		// The activity is started from the application context, which is not an Activity; Android
		// then requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().getApplicationContext().startActivity(intent);
	}
}
