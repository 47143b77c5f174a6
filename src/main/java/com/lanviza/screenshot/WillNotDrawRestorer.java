/*
 * remove always sets willNotDraw to true whatever it was before, so it fits only views that were
 * not drawing before the capture.
 */
package com.lanviza.screenshot;

import android.view.View;

/**
 * Sets a view that was made to draw for a capture back to not drawing.
 */
public class WillNotDrawRestorer implements Removable {
    private final View view;

    public WillNotDrawRestorer(View view) {
        this.view = view;
    }

    public void remove() {
        view.setWillNotDraw(true);
    }
}
