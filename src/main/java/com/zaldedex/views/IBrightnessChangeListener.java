package com.zaldedex.views;

/**
 * Listener for brightness changes
 */
public interface IBrightnessChangeListener {
    /**
     * Callback triggered when brightness handle is selected or deselected.
     *
     * @param isSelected whether selected or not.
     */
    void onHandleSelect(boolean isSelected);

    /**
     * Callback triggered when the brightness handle is moved.
     *
     * @param brightness increased/decreased brightness.
     */
    void onBrightnessChange(float brightness);

    /**
     * Callback triggered only when the brightness handle is deselected.
     *
     * @param brightness increased/decreased brightness.
     */
    void onBrightnessChangeUp(float brightness);
}
