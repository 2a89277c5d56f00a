/*
 * Callback for a press landing off the colour field, in view coordinates.
 */
package com.zaldedex.views.colorpicker;

public interface IOutsideListener {
    void onOutsideTouched(float x, float y);
}
