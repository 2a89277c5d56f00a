package com.zaldedex.views;

/**
 * Listener for speed and direction changes.
 */
public interface SpeedChangeListener {

    /**
     * Callback triggered when speed handle is selected or deselected.
     * @param isSelected whether selected or not.
     */
    void onHandleSelect(boolean isSelected);

    /**
     * Callback triggered when speed handle is moved.
     * @param speed increased/decreased speed.
     * @param direction the direction.
     */
    void onSpeedChange(float speed,int direction);

    /**
     * Callback triggered only when the speed handle is deselected.
     * @param speed increased/decreased speed.
     * @param direction the direction.
     */
    void onSpeedChangeUp(float speed,int direction);

    /**
     * Callback triggered when the direction changes.
     * @param direction the new direction.
     */
    void onDirectionChange(int direction);
}
