/*
 * An ArrayAdapter of PropertyInfo with its own getView, because each row fills two text views
 * instead of the single one ArrayAdapter binds.
 */
package com.atm.photoapps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.atm.photoapps.R;
import com.atm.photoapps.model.PropertyInfo;

import java.util.ArrayList;

/** One row per property: its name over its address. */
public class PropertyAdapter extends ArrayAdapter<PropertyInfo> {

    public PropertyAdapter(Context context, ArrayList<PropertyInfo> properties) {
        super(context, R.layout.row_property, properties);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when none is recycled; both texts are overwritten every time,
        // so a reused row keeps nothing from its last property.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_property, parent, false);
        PropertyInfo property = getItem(position);
        ((TextView) convertView.findViewById(R.id.property_name)).setText(property.getPropertyName());
        ((TextView) convertView.findViewById(R.id.property_address)).setText(property.getAddress());
        return convertView;
    }
}
