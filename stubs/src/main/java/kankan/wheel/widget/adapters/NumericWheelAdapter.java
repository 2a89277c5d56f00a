/*
 * Stand-in for the kankan android-wheel widget (kankan.wheel.widget), which no package registry
 * serves: only what this app calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel adapter over the whole numbers minValue..maxValue; item 0 is minValue.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private int mMinValue;
    private int mMaxValue;
    private String mFormat;

    /**
     * @param format String.format pattern for one int, such as "%02d"; null shows plain numbers.
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    @Override
    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        // An index outside 0..count-1 gives a number outside the range here, where the kankan
        // adapter returns null.
        int value = mMinValue + index;
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }
}
