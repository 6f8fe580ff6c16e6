/*
 * Backs a list of crop apps with an ArrayAdapter over the given CropOption list, filling the
 * croping_selector row with each option's icon and label.
 */
package com.elvonia.core.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.core.AppResources;

import java.util.ArrayList;

/**
 * Rows of the "Choose Croping App" dialog: icon and name of each crop app.
 */
public class CropingOptionAdapter extends ArrayAdapter<CropOption> {

    public CropingOptionAdapter(Context context, ArrayList<CropOption> options) {
        super(context, AppResources.LayoutResources.croping_selector, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused and refilled. Only new rows are inflated, with attachToRoot
            // false, because the list adds the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutResources.croping_selector, parent, false);
        }
        CropOption option = getItem(position);
        ((ImageView) convertView.findViewById(AppResources.IdResources.img_icon)).setImageDrawable(option.icon);
        ((TextView) convertView.findViewById(AppResources.IdResources.txt_name)).setText(option.label);
        return convertView;
    }
}
