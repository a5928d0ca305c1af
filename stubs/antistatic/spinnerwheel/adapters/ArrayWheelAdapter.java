/*
 * Stand-in for android-spinnerwheel's ArrayWheelAdapter (antistatic.spinnerwheel.adapters): the
 * items a wheel shows, as text in one colour.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.graphics.Color;

public class ArrayWheelAdapter<T> {

    private final T[] mItems;
    private int mTextColor = Color.DKGRAY;
    private final float mTextSize;

    public ArrayWheelAdapter(Context context, T[] items) {
        mItems = items;
        mTextSize = 18 * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public int getItemsCount() {
        return mItems.length;
    }

    public CharSequence getItemText(int index) {
        // An index out of range throws here; the library's adapter returns null instead.
        return String.valueOf(mItems[index]);
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
