/*
 * Binds each ExampleEntity to an example_item row, inflating one only when the list offers no view
 * to reuse.
 */
package com.selrilin.moto.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrilin.moto.R;
import com.selrilin.moto.entity.ExampleEntity;

import java.util.List;

/**
 * A row per group: its name and creation date; the row's tag is its ExampleEntity.
 */
public class ExampleAdapter extends ArrayAdapter<ExampleEntity> {

    public ExampleAdapter(Context context, List<ExampleEntity> list) {
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.example_item, parent, false);
        }
        ExampleEntity entity = getItem(position);
        ((TextView) convertView.findViewById(R.id.example_item_name)).setText(entity.getSname());
        ((TextView) convertView.findViewById(R.id.example_item_created)).setText(entity.getCreated());
        // Setting the tag on every bind, not only after inflating, keeps a reused row's tag on the
        // group it shows now, so a click handler can read the clicked group from the view.
        convertView.setTag(entity);
        return convertView;
    }
}
