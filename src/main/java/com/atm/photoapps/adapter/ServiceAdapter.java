/*
 * Puts each service string into the row_text view of the row_text layout through ArrayAdapter's
 * default binding; rows follow the list order.
 */
package com.atm.photoapps.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.atm.photoapps.R;

import java.util.ArrayList;

/** One row per service name of a file. */
public class ServiceAdapter extends ArrayAdapter<String> {

    public ServiceAdapter(Context context, ArrayList<String> services) {
        super(context, R.layout.row_text, R.id.row_text, services);
    }
}
