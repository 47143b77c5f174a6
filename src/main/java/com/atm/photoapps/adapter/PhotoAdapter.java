/*
 * Backs a grid with a list of Folder records: each cell loads the image at the record's file path
 * through Glide and labels it good or repair. setItems swaps in a new list and calls
 * notifyDataSetChanged so the grid redraws from it; no other method changes the list.
 */
package com.atm.photoapps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.atm.photoapps.R;
import com.atm.photoapps.model.Folder;
import com.atm.photoapps.utils.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

/** Grid cells of a check item's photos: the picture and its good / repair result. */
public class PhotoAdapter extends BaseAdapter {
    private Context context;
    /**
     * Read directly by getCount, getItem and getView, so it must not be null.
     */
    private ArrayList<Folder> items;

    public PhotoAdapter(Context context, ArrayList<Folder> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<Folder> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a record after setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell is reused, and only its image and label are overwritten, so nothing
            // stale remains.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_photo_grid, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.gridImage);
        TextView statusText = (TextView) convertView.findViewById(R.id.gridStatus);
        Folder folder = items.get(position);
        // Decoded at a third of the screen width, for example 360 px on a 1080 px screen, with
        // placeholder1 shown until it loads.
        Glide.with(imageView).load(new File(folder.getFilePath())).apply(new RequestOptions().override(UiUtils.getScreenWidth() / 3).placeholder(R.drawable.placeholder1)).into(imageView);
        // Any result other than exactly "good", including null, shows the repair label.
        statusText.setText("good".equals(folder.getResult()) ? R.string.photo_result_good : R.string.photo_result_repair);
        return convertView;
    }
}
