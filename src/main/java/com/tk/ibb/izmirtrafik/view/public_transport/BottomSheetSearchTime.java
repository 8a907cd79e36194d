/*
 * Lets the user pick a search date, hour and minute, and choose whether that time is a departure
 * or an arrival, in a bottom sheet built from an inflated layout. onFinishInflate looks up the
 * views. Then setupData fills the three pickers from a default time and, when callbacks are given,
 * wires every picker and the radio group. Each change then reports the direction and a UTC
 * DateTime built from the current picker values. The date picker works on day indexes counted
 * around the moment setupData ran, so today must be set before any index is turned into a date.
 */
package com.tk.ibb.izmirtrafik.view.public_transport;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.utils.TimeAndDistanceUtils;

import java.lang.reflect.Field;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.ReadableInstant;

public class BottomSheetSearchTime extends LinearLayout {
    /**
     * Minutes are offered in steps of this size, so the minute picker holds 60 / 5 = 12 slots,
     * numbered 0 to 11.
     */
    private static final int MINUTE_DIV = 5;
    /**
     * With min 0 and max DAYS_COUNT the date picker has 701 indexes, and index DAYS_COUNT / 2 =
     * 350 is today.
     */
    private static final int DAYS_COUNT = 700; //350 before and 350 after

    private ImageView ivCancel;
    private RadioGroup rgArrDep;
    private RadioButton rbDeparture;
    private CustomNumberPicker npDate, npHour, npMinute;

    private Context mContext;
    private IBottomSheetCallbacks callbacks;

    /**
     * Anchor of the date index range; it is captured in UTC by setupData and read by both index
     * conversions and by the date formatter.
     */
    private DateTime today;

    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            callbacks.onDateTimeChanged(rbDeparture.isChecked(), getSelectedDateTime());
        }
    };


    public interface IBottomSheetCallbacks {
        void onBtsClose();
        void onDateTimeChanged(boolean isDeparture, DateTime selectedDateTime);
    }

    public BottomSheetSearchTime(Context context) {
        this(context, null);
    }

    public BottomSheetSearchTime(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetSearchTime(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ivCancel = (ImageView)findViewById(R.id.iv_cancel);
        rgArrDep = (RadioGroup) findViewById(R.id.rg_arr_dep);
        rbDeparture = (RadioButton)findViewById(R.id.rb_departure);

        npDate = (CustomNumberPicker)findViewById(R.id.date);
        npHour = (CustomNumberPicker)findViewById(R.id.hour);
        npMinute = (CustomNumberPicker)findViewById(R.id.minute);
    }

    /**
     * Must run after inflation, since it uses the views found in onFinishInflate. Listeners are
     * attached only when callbacks is non-null, so with null the pickers are filled but report
     * nothing.
     */
    public void setupData(DateTime defValue, boolean isDeparture, IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        rgArrDep.check(isDeparture ? R.id.rb_departure : R.id.rb_arrival);

        today = new DateTime(DateTimeZone.UTC);

        npDate.setMinValue(0);
        npDate.setMaxValue(DAYS_COUNT);
        npDate.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String ret = TimeAndDistanceUtils.getDateToString(mContext, getDateByIndex(value), false, true, false);
                return ret;
            }
        });
        // A default two days before today maps to index 350 - 2 = 348, which the formatter shows
        // as that date.
        npDate.setValue(getIndexByDate(defValue));
        npDate.setWrapSelectorWheel(false);
        try {
            // Clears the input filters NumberPicker keeps on its internal text field; if the field
            // can't be read, the exception is printed and the picker keeps its filters.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(npDate);
            inputText.setFilters(new InputFilter[0]);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        npHour.setValue(defValue.getHourOfDay());

        npMinute.setMinValue(0);
        // Each slot stands for MINUTE_DIV minutes: slot 1 is shown as "05" and slot 7 as "35".
        npMinute.setMaxValue(60 / MINUTE_DIV - 1);
        npMinute.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                value *= MINUTE_DIV;
                return value < 10 ? "0" + value : String.valueOf(value);
            }
        });
        // Integer division rounds down to a slot: 37 minutes becomes slot 7, which reads back as
        // 35.
        npMinute.setValue(defValue.getMinuteOfHour() / MINUTE_DIV);
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(npMinute);
            inputText.setFilters(new InputFilter[0]);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        if(callbacks != null) {
            ivCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onBtsClose();
                }
            });
            npDate.setOnValueChangedListener(valueChangeListener);
            npHour.setOnValueChangedListener(valueChangeListener);
            npMinute.setOnValueChangedListener(valueChangeListener);

            rgArrDep.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    callbacks.onDateTimeChanged(rbDeparture.isChecked(), getSelectedDateTime());
                }
            });
        }
    }

    /**
     * The listener is removed first so the click does not report a change; it stays removed until
     * setupData runs again.
     */
    public void setDeparture() {
        rgArrDep.setOnCheckedChangeListener(null);
        rbDeparture.performClick();
    }

    private DateTime getDateByIndex(int index) {
        // Index 350 gives today's UTC midnight, and 348 gives the midnight two days earlier.
        DateTime ret = today.withTimeAtStartOfDay().plusDays(index - DAYS_COUNT / 2);
        return ret;
    }

    private int getIndexByDate(ReadableInstant date) {
        // Both ends are UTC midnights, so the whole-day difference is the offset from index 350.
        int ret = DAYS_COUNT / 2 + Days.daysBetween(today.withTimeAtStartOfDay(),
                new DateTime(date, DateTimeZone.UTC).withTimeAtStartOfDay()).getDays();

        return ret;
    }

    /**
     * The hour is taken as is and the minute slot is multiplied back: slot 7 at hour 14 on index
     * 351 gives tomorrow at 14:35 UTC.
     */
    private DateTime getSelectedDateTime() {
        DateTime date = getDateByIndex(npDate.getValue()).toDateTime();

        DateTime ret = new DateTime(
                date.getYear(),
                date.getMonthOfYear(),
                date.getDayOfMonth(),
                npHour.getValue(),
                npMinute.getValue() * MINUTE_DIV,
                DateTimeZone.UTC);

        return ret;
    }
}
