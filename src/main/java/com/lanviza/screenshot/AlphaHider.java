/*
 * The alpha is read in the constructor, so the hider must be built before the view is faded;
 * remove sets that value back.
 */
package com.lanviza.screenshot;

import android.view.View;

/**
 * Keeps a view's alpha from before it was hidden for a capture and puts it back.
 */
public class AlphaHider implements Removable {
    private final View view;
    private final float alpha;

    public AlphaHider(View view) {
        this.view = view;
        this.alpha = view.getAlpha();
    }

    public void remove() {
        view.setAlpha(alpha);
    }
}
