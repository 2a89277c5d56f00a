/*
 * Stand-in for the kankan android-wheel widget (kankan.wheel.widget), which no package registry
 * serves: only what this app calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel adapter over an array; each item is shown as its toString().
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private T[] mItems;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        mItems = items;
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        // An index outside the array throws here, where the kankan adapter returns null.
        return mItems[index].toString();
    }
}
