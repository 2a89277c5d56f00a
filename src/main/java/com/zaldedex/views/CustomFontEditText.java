/*
 * Adds no behaviour of its own: each of the three constructors passes its arguments straight to
 * the matching AppCompatEditText constructor.
 */
package com.zaldedex.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The app's edit text as used in its layouts; a plain AppCompatEditText.
 */
public class CustomFontEditText extends AppCompatEditText {

    public CustomFontEditText(Context context) {
        super(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
