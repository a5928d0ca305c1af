/*
 * Builds the whole layout in code: a title, five NumberPicker wheels and two text buttons on a
 * rounded white panel. The wheels hold the state; getDate reads them into a Calendar and showDate
 * writes one back. Each turn of a wheel runs onWheelChanged, which fits the day range to the month
 * and snaps an earlier pick back to mMinDate. The month wheel runs 1-12 while Calendar and
 * timeInfo use 0-11, so each crossing adds or takes away 1.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Date and time picker dialog: year, month, day, hour and minute wheels with OK / cancel buttons,
 * which go to the CloudDialog listener. timeInfo is the time shown first ({year, month from 0, day,
 * hour, minute}). setNowData sets the earliest time that can be picked: a wheel turned to an earlier
 * time springs back to it. setEndTimeFlag tells whether a due time (true) or a start time is
 * picked, which the title says.
 */
public class CloudTimeDialog extends CloudDialog {
    private final TextView mTitle;
    private final NumberPicker mYear;
    private final NumberPicker mMonth;
    private final NumberPicker mDay;
    private final NumberPicker mHour;
    private final NumberPicker mMinute;
    /**
     * The earliest pickable time, with seconds zeroed; it stays null until setNowData, and until
     * then there is no limit.
     */
    private Calendar mMinDate;

    public CloudTimeDialog(Context context, ButtonStyle style, int[] timeInfo, OnButtonClickListener listener) {
        // The two button views are assigned below, and initListener runs only after both are set.
        super(context, style, null, null, null, listener);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        root.setBackground(background);

        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextColor(Color.parseColor("#333333"));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        root.addView(mTitle);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        // Years start 10 either side of timeInfo's year; showDate widens the range when a date
        // falls outside it.
        mYear = addWheel(wheels, timeInfo[0] - 10, timeInfo[0] + 10, "年");
        mMonth = addWheel(wheels, 1, 12, "月");
        // 31 is only a first bound; showDate and onWheelChanged cut it to the month's length.
        mDay = addWheel(wheels, 1, 31, "日");
        mHour = addWheel(wheels, 0, 23, "时");
        mMinute = addWheel(wheels, 0, 59, "分");
        root.addView(wheels);

        LinearLayout buttons = new LinearLayout(context);
        mNegativeView = addButton(buttons, "取消");
        mPositiveView = addButton(buttons, "确定");
        root.addView(buttons);
        setContentView(root);

        setEndTimeFlag(false);
        Calendar shown = Calendar.getInstance();
        // Calendar is lenient by default, so out-of-range parts roll over: day 32 of month 0
        // becomes February 1.
        shown.set(timeInfo[0], timeInfo[1], timeInfo[2], timeInfo[3], timeInfo[4], 0);
        showDate(shown);
        initListener();
    }

    private NumberPicker addWheel(LinearLayout parent, int min, int max, final String unit) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Values below 10 get a leading zero, then the unit is appended, so 5 on the month
                // wheel shows 05 and its unit.
                return (value < 10 ? "0" + value : String.valueOf(value)) + unit;
            }
        });
        wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onWheelChanged();
            }
        });
        parent.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private TextView addButton(LinearLayout parent, String text) {
        TextView button = new TextView(getContext());
        int padding = (int) (12 * getContext().getResources().getDisplayMetrics().density);
        button.setPadding(0, padding, 0, padding);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.parseColor("#3a9bfc"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setText(text);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * The days follow the month (28 to 31); a time before the earliest one goes back to it.
     */
    private void onWheelChanged() {
        Calendar month = Calendar.getInstance();
        month.clear();
        // clear comes first so no leftover field changes the result; day 1 is always valid.
        // February 2024 gives 29 days and February 2023 gives 28.
        month.set(mYear.getValue(), mMonth.getValue() - 1, 1);
        mDay.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
        // With mMinDate at 10:30, turning the minute wheel to 10:20 sets every wheel back to
        // 10:30.
        if (mMinDate != null && getDate().before(mMinDate)) {
            showDate(mMinDate);
        }
    }

    private void showDate(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        // The range is widened before setValue so the year always lies within the wheel's bounds.
        mYear.setMinValue(Math.min(mYear.getMinValue(), year));
        mYear.setMaxValue(Math.max(mYear.getMaxValue(), year));
        mYear.setValue(year);
        mMonth.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day maximum is set before the day, so a 31st is accepted even after a shorter month.
        mDay.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        mDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        mHour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        mMinute.setValue(calendar.get(Calendar.MINUTE));
    }

    /**
     * The picked time, to the minute.
     */
    public Calendar getDate() {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes seconds and milliseconds, so comparisons with mMinDate are to the minute.
        calendar.clear();
        calendar.set(mYear.getValue(), mMonth.getValue() - 1, mDay.getValue(), mHour.getValue(), mMinute.getValue());
        return calendar;
    }

    public void setEndTimeFlag(boolean isEndTime) {
        mTitle.setText(isEndTime ? "选择截止时间" : "选择开始时间");
    }

    public void setNowData(Calendar calendar) {
        // The clone keeps later changes to the caller's Calendar from moving the limit. Zeroing
        // seconds lets the current minute be picked: a limit of 10:30:45 becomes 10:30:00, and
        // 10:30 is not before it.
        mMinDate = (Calendar) calendar.clone();
        mMinDate.set(Calendar.SECOND, 0);
        mMinDate.set(Calendar.MILLISECOND, 0);
        // A time already shown that is earlier than the new limit moves to the limit at once.
        if (getDate().before(mMinDate)) {
            showDate(mMinDate);
        }
    }
}
