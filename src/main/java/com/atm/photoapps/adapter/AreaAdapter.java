/*
 * Holds Area objects for a spinner; ArrayAdapter fills the given TextView layout with each item's
 * toString(), so the text shown comes from Area.
 */
package com.atm.photoapps.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.atm.photoapps.model.Area;

import java.util.ArrayList;

/** Spinner adapter showing area names; the layout is a TextView. */
public class AreaAdapter extends ArrayAdapter<Area> {

    public AreaAdapter(Context context, int layout, ArrayList<Area> items) {
        super(context, layout, items);
    }
}
