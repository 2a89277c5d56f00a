/*
 * Stand-in for the kankan android-wheel widget (kankan.wheel.widget), which no package registry
 * serves: only what this app calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Base of the wheel adapters: a number of items, each shown as text in one colour.
 */
public abstract class AbstractWheelTextAdapter {

    /** Text colour until setTextColor is called. */
    public static final int DEFAULT_TEXT_COLOR = 0xFF101010;

    private int mTextColor = DEFAULT_TEXT_COLOR;

    /**
     * @param context unused; kept for the library's constructor shape.
     */
    protected AbstractWheelTextAdapter(Context context) {
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);
}
