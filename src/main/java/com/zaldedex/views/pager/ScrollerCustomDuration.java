/*
 * Holds a mode and a fixed duration; each startScroll, which the pager calls to animate a page
 * change, keeps the duration it was given in DEFAULT_DURATION mode and replaces it with
 * mFixedScrollDuration in FIXED_DURATION mode.
 */
package com.zaldedex.views.pager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller for CustomViewPager that can replace the pager's page-change duration with a fixed one.
 */
public class ScrollerCustomDuration extends Scroller {

    /**
     * DEFAULT_DURATION keeps the duration the pager asks for; FIXED_DURATION uses the fixed one.
     */
    public enum ScrollDurationType {
        DEFAULT_DURATION, FIXED_DURATION
    }

    private ScrollDurationType mScrollDurationType = ScrollDurationType.DEFAULT_DURATION;
    /**
     * Starts at 0, so FIXED_DURATION without a call to setFixedScrollDuration gives a zero-length
     * scroll.
     */
    private int mFixedScrollDuration;

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDurationType(ScrollDurationType scrollDurationType) {
        mScrollDurationType = scrollDurationType;
    }

    /**
     * @param fixedScrollDuration duration in ms used while the type is FIXED_DURATION.
     */
    public void setFixedScrollDuration(int fixedScrollDuration) {
        mFixedScrollDuration = fixedScrollDuration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        if (mScrollDurationType == ScrollDurationType.FIXED_DURATION) {
            // Example: the pager asks for 600 ms while the mode is FIXED_DURATION with 1000 set;
            // the scroll runs 1000 ms.
            duration = mFixedScrollDuration;
        }
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
