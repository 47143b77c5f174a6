/*
 * Removable that detaches the given view from whatever parent it has when remove() is called.
 */
package com.lanviza.screenshot;

import android.view.View;
import android.view.ViewGroup;

public class ViewRemover implements Removable {
    private View view;

    public ViewRemover(View v) {
        view = v;
    }

    public void remove() {
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
    }
}
