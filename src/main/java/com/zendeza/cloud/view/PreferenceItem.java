/*
 * Builds a settings row with a left text and, on the right, either a text or a round icon,
 * optionally with a drawable after the right text. Values come from XML attributes in init or from
 * the chainable setters. Each setter stores its value and only touches a view once onFinishInflate
 * has looked up the child views. onFinishInflate runs only for views inflated from XML, so an
 * instance built in code keeps null child fields and its setters just record values.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;

public class PreferenceItem extends RelativeLayout{

    private int rightTextIcon;
    private TextView mLeftTextView;
    private TextView mRightTextView;
    private CircleImageView mRightIconView;
    
    private String leftText;
    private String rightText;
    private int rightIconId;

    public PreferenceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public PreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PreferenceItem(Context context) {
        super(context);
        init(context, null, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        // first inflate the layout
        LayoutInflater.from(context).inflate(R.layout.item_preference, this, true);

        // read attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceItem, defStyle, 0);

        // Style attributes are read by position 0 to 3: left text, right text, right icon and
        // right-text icon. A resource id of 0 means unset and is skipped.
        int res = a.getResourceId(0, 0);
        if(res > 0) {
            setLeftText(res);
        }

        res = a.getResourceId(1, 0);
        if(res > 0) {
            setRightText(res);
        }

        res = a.getResourceId(2, 0);
        if(res > 0) {
           setRightIcon(res);
        }
        
        res = a.getResourceId(3, 0);
        if(res > 0) {
           setRightTextIcon(res);
        }

        // Returns the TypedArray to the pool; it must not be read after this call.
        a.recycle();
    }

    /**
     * The setter calls made from init run before the child views are looked up, so they only store
     * values. Here the stored text and icon are applied again. The right icon is applied last, so
     * when both are set the icon wins and the right text is hidden. The right text icon is
     * re-applied here as well.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftTextView = (TextView) findViewById(R.id.tv_left);
        mRightTextView = (TextView) findViewById(R.id.tv_right);
        mRightIconView = (CircleImageView) findViewById(R.id.iv_right);
        setLeftText(leftText);
        setRightText(rightText);
        if (rightTextIcon > 0) {
            setRightTextIcon(rightTextIcon);
        }
        if (rightIconId > 0) {
            setRightIcon(rightIconId);
        }
    }
    
    private PreferenceItem setLeftText(int resId){
        // An id of 0 or less yields an empty string instead of a resource lookup.
        return setLeftText(resId>0 ? getResources().getString(resId) : "");
    }
    
    /**设置最左侧文字*/
    public PreferenceItem setLeftText(String text){
        leftText = text;
    	if (mLeftTextView != null) {
    		mLeftTextView.setText(text);
    	}
    	return this;
    }

    private PreferenceItem setRightText(int resId){
        return setRightText(resId>0 ? getResources().getString(resId) : "");
    }
    
    /**设置最右侧文字*/
    public PreferenceItem setRightText(String text){
        rightText = text;
        // Right text and right icon exclude each other. Showing the text hides the icon and
        // setRightIcon does the reverse, so the last call wins.
        if (mRightTextView != null && mRightIconView != null) {
            mRightTextView.setText(text);
            mRightTextView.setVisibility(VISIBLE);
            mRightIconView.setVisibility(GONE);
        }
        return this;
    }
    
    /**设置右侧icon*/
    public PreferenceItem setRightIcon(int resId){
    	rightIconId = resId;
    	if (mRightIconView != null && mRightTextView != null) {
    	    mRightIconView.setImageResource(resId);
            mRightIconView.setVisibility(VISIBLE);
            mRightTextView.setVisibility(GONE);
        }
    	return this;
    }
    
    /**设置右侧文字的右边的icon*/
    public PreferenceItem setRightTextIcon(int resId){
        rightTextIcon = resId;
        if (mRightTextView != null) {
            Drawable d = null;
            try {
                // A missing resource is swallowed, which leaves the current compound drawable
                // unchanged.
                d = getResources().getDrawable(resId);
            } catch (Resources.NotFoundException e) {
            }
            if (d != null) {
                // setCompoundDrawables needs bounds already set on the drawable, so its minimum
                // size is used: a 24 by 24 icon gets bounds 0, 0, 24, 24.
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                mRightTextView.setCompoundDrawables(null, null, d, null);
            }
        }
        return this;
    }

    /**获取最左侧文字*/
    public String getLeftText(){
    	// A text that was never set reads as empty rather than null.
    	return leftText == null ? "" : leftText;
    }
    
    /**获取最右侧文字*/
    public String getRightText(){
        return rightText == null ? "" : rightText;
    }
    
    public CircleImageView getRightIconView() {
        // Null until onFinishInflate has run.
        return mRightIconView;
    }
    
    public TextView getRightTextView() {
        return mRightTextView;
    }
}
