/*
 * Holds Section objects for a spinner; ArrayAdapter fills the given TextView layout with each
 * item's toString(), so the shown text comes from Section.
 */
package com.atm.photoapps.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.atm.photoapps.model.Section;

import java.util.ArrayList;

/** Spinner adapter showing section names; the layout is a TextView. */
public class SectionAdapter extends ArrayAdapter<Section> {

    public SectionAdapter(Context context, int layout, ArrayList<Section> items) {
        super(context, layout, items);
    }
}
