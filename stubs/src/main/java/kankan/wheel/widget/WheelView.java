/*
 * Stand-in for the kankan android-wheel widget (kankan.wheel.widget), which no package registry
 * serves: only what this app calls.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Vertical wheel showing VISIBLE_ITEMS of its adapter's texts with the current item in the middle,
 * highlighted. A vertical drag moves the current item by one per item height; the scrolling
 * listeners hear when a drag (or an animated setCurrentItem) starts and when it ends.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final float TEXT_SIZE_SP = 24;
    private static final int OTHER_ITEMS_ALPHA = 110;
    private static final int HIGHLIGHT_ALPHA = 0x30;

    private AbstractWheelTextAdapter mViewAdapter;
    private int mCurrentItem;
    /** How far the items are drawn below their places, in pixels, during a drag. */
    private float mScrollingOffset;
    private float mLastTouchY;
    private boolean mIsScrollingPerformed;
    private final int mTouchSlop;
    private final Paint mTextPaint;
    private final Paint mHighlightPaint;
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
        mHighlightPaint = new Paint();
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Indexes outside the adapter's items, and the current one, are ignored. animated reports the
     * change to the scrolling listeners as a scroll that finishes on the next turn of the message
     * loop.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (mViewAdapter == null || index < 0 || index >= mViewAdapter.getItemsCount() || index == mCurrentItem) {
            return;
        }
        mCurrentItem = index;
        mScrollingOffset = 0;
        invalidate();
        // Unlike kankan's WheelView, which animates the items to the new index and tells its
        // change listeners, this stub jumps at once and only reports a scroll start, then a finish
        // on the next message-loop turn.
        if (animated) {
            notifyScrollingStarted();
            post(new Runnable() {
                @Override
                public void run() {
                    notifyScrollingFinished();
                }
            });
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener listener : mScrollingListeners) {
            listener.onScrollingStarted(this);
        }
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : mScrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }

    private float getItemHeight() {
        return Math.max(1f, (float) getHeight() / VISIBLE_ITEMS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float itemHeight = mTextPaint.getTextSize() * 2;
        float width = 0;
        if (mViewAdapter != null) {
            for (int i = 0; i < mViewAdapter.getItemsCount(); i++) {
                width = Math.max(width, mTextPaint.measureText(mViewAdapter.getItemText(i).toString()));
            }
        }
        int desiredWidth = (int) (width + itemHeight) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) (itemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewAdapter == null) {
            return;
        }
        float itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        int textColor = mViewAdapter.getTextColor();

        mHighlightPaint.setColor(textColor);
        mHighlightPaint.setAlpha(HIGHLIGHT_ALPHA);
        canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, mHighlightPaint);

        // One extra item on each side fills the gap a drag opens at the edges.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (index < 0 || index >= mViewAdapter.getItemsCount()) {
                continue;
            }
            mTextPaint.setColor(textColor);
            mTextPaint.setAlpha(i == 0 ? 255 : OTHER_ITEMS_ALPHA);
            mTextPaint.setFakeBoldText(i == 0);
            float y = centerY + i * itemHeight + mScrollingOffset;
            float baseline = y - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mViewAdapter.getItemText(index).toString(), centerX, baseline, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewAdapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mLastTouchY;
                if (!mIsScrollingPerformed) {
                    if (Math.abs(dy) < mTouchSlop) {
                        return true;
                    }
                    mIsScrollingPerformed = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    notifyScrollingStarted();
                }
                mLastTouchY = event.getY();
                moveBy(dy);
                return true;
            // Release leaves the wheel on the item reached, with no fling and no animated
            // settling; the kankan widget flings on release and then animates the items into
            // place.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsScrollingPerformed) {
                    mIsScrollingPerformed = false;
                    mScrollingOffset = 0;
                    invalidate();
                    notifyScrollingFinished();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Shifts the items by dy pixels. Whenever the shift passes half an item height the current
     * item moves by one (down shows earlier items) and the shift drops by one item height; at the
     * first and last items the wheel stops.
     */
    private void moveBy(float dy) {
        float itemHeight = getItemHeight();
        int lastItem = mViewAdapter.getItemsCount() - 1;
        mScrollingOffset += dy;
        while (mScrollingOffset > itemHeight / 2 && mCurrentItem > 0) {
            mCurrentItem--;
            mScrollingOffset -= itemHeight;
        }
        while (mScrollingOffset < -itemHeight / 2 && mCurrentItem < lastItem) {
            mCurrentItem++;
            mScrollingOffset += itemHeight;
        }
        if ((mCurrentItem == 0 && mScrollingOffset > 0) || (mCurrentItem == lastItem && mScrollingOffset < 0)) {
            mScrollingOffset = 0;
        }
        invalidate();
    }
}
