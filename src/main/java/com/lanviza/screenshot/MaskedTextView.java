/*
 * The colours are read when the object is built, so it must exist before the text colour changes.
 * remove restores the whole state list, per-state colours included.
 */
package com.lanviza.screenshot;

import android.content.res.ColorStateList;
import android.widget.TextView;

/**
 * Keeps a text view's colours from before it was masked for a capture and puts them back.
 */
public class MaskedTextView implements Removable {
    private final TextView textView;
    private final ColorStateList colors;

    public MaskedTextView(TextView textView) {
        this.textView = textView;
        this.colors = textView.getTextColors();
    }

    public void remove() {
        textView.setTextColor(colors);
    }
}
