/*
 * Stand-in for the kankan android-wheel widget (kankan.wheel.widget), which no package registry
 * serves: only what this app calls.
 */
package kankan.wheel.widget;

/**
 * Told when a WheelView starts and stops scrolling.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
