/*
 * Every constructor calls setLight after the superclass has applied the XML attributes, so the
 * light face always replaces any typeface set in the layout.
 */
package com.atm.photoapps.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text view in a lighter face, for secondary text such as addresses. */
public class MyTextViewLight extends TextView {

    public MyTextViewLight(Context context) {
        super(context);
        setLight();
    }

    public MyTextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLight();
    }

    public MyTextViewLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLight();
    }

    private void setLight() {
        // sans-serif-light is a system font family name; only the face changes, while size and
        // colour stay as set.
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
