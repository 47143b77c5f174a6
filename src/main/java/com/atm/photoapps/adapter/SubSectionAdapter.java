/*
 * Holds CheckItem objects for a spinner; ArrayAdapter fills the given TextView layout with each
 * item's toString(), so the shown text comes from CheckItem.
 */
package com.atm.photoapps.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.atm.photoapps.model.CheckItem;

import java.util.ArrayList;

/** Spinner adapter showing check item names; the layout is a TextView. */
public class SubSectionAdapter extends ArrayAdapter<CheckItem> {

    public SubSectionAdapter(Context context, int layout, ArrayList<CheckItem> items) {
        super(context, layout, items);
    }
}
