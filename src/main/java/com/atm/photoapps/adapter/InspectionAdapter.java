/*
 * Puts each inspection string into the row_text view of the row_text layout through ArrayAdapter's
 * default binding; rows follow the list order.
 */
package com.atm.photoapps.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.atm.photoapps.R;

import java.util.ArrayList;

/** One row per inspection type name. */
public class InspectionAdapter extends ArrayAdapter<String> {

    public InspectionAdapter(Context context, ArrayList<String> inspections) {
        super(context, R.layout.row_text, R.id.row_text, inspections);
    }
}
