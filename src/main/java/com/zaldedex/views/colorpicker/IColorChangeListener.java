/*
 * Callbacks for picked colours and for the picker becoming active.
 */
package com.zaldedex.views.colorpicker;

public interface IColorChangeListener {
    void onChangeColor(int color);
    void setColorPickerActivated();
}
