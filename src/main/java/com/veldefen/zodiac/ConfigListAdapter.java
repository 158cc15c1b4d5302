/*
 * Shows each String[] row as a list item with its id, name and type, and picks a ring icon by
 * type. Rows are read by index, 0 as id, 1 as name and 3 as type, which matches the array layout
 * that DataHelper.getConfigs returns.
 */
package com.veldefen.zodiac;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ConfigListAdapter extends ArrayAdapter<String[]> {
    private final Context myContext;
    private final List<String[]> values;

    public ConfigListAdapter(Context context, List<String[]> values) {
        super(context, R.layout.color_config, values);
        this.myContext = context;
        this.values = values;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) myContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String  sName;
        String  sID;
        String sType;
        // A fresh row is inflated on every call and convertView is never reused, which is why the
        // ViewHolder lint warning is suppressed.
        View rowView = inflater.inflate(R.layout.color_config, parent, false);
        String[] colorData = values.get(position);
        TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
        TextView txtID = (TextView) rowView.findViewById(R.id.txtID);
        TextView txtType = (TextView) rowView.findViewById(R.id.txtType);
        ImageView icon =  (ImageView) rowView.findViewById(R.id.imgActive);
        sID = colorData[0];
        sName = colorData[1];
        // Each row needs at least four entries, or this index throws
        // ArrayIndexOutOfBoundsException.
        sType = colorData[3];
        // Putting the literal first means a null type gets the custom icon instead of throwing,
        // and "default preset" in any letter case picks ring_def.
        if ("default preset".equalsIgnoreCase(sType)) {
            icon.setImageResource(R.drawable.ring_def);
        } else {
            icon.setImageResource(R.drawable.ring_cust);
        }
        txtID.setText(sID);
        txtName.setText(sName);
        txtType.setText(sType);
        return rowView;
    }
}
