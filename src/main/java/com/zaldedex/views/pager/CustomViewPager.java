/*
 * Construction swaps the pager's own scroller for a ScrollerCustomDuration through reflection and
 * keeps it in mScroller, so the duration setters reach the object the pager really scrolls with.
 * Touch handling is gated by mPagingEnabled, while page changes made in code go through the same
 * scroller and still work when swiping is off.
 */
package com.zaldedex.views.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import java.lang.reflect.Field;

/**
 * ViewPager whose swiping can be switched off and whose page-change duration can be fixed.
 */
public class CustomViewPager extends ViewPager {

    private boolean mPagingEnabled = true;
    private ScrollerCustomDuration mScroller;

    public CustomViewPager(Context context) {
        super(context);
        // Runs after super, so it replaces the scroller ViewPager created in its own constructor.
        installScroller(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller(context);
    }

    /**
     * ViewPager keeps its Scroller in the private field "mScroller"; it is replaced by a
     * ScrollerCustomDuration.
     */
    private void installScroller(Context context) {
        mScroller = new ScrollerCustomDuration(context, new DecelerateInterpolator());
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, mScroller);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be found or set, construction fails with IllegalStateException
            // rather than leaving the duration setters without effect.
            throw new IllegalStateException(e);
        }
    }

    /**
     * false stops touch events from swiping between pages.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        mPagingEnabled = pagingEnabled;
    }

    public void setScrollDurationType(ScrollerCustomDuration.ScrollDurationType scrollDurationType) {
        // Both setters act on the shared scroller, so the new setting applies from the next page
        // change on.
        mScroller.setScrollDurationType(scrollDurationType);
    }

    /**
     * @param fixedScrollDuration page-change duration in ms for FIXED_DURATION.
     */
    public void setFixedScrollDuration(int fixedScrollDuration) {
        mScroller.setFixedScrollDuration(fixedScrollDuration);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, the pager neither intercepts nor handles touches: children still
        // receive them and no drag ever starts.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
