/*
 * Builds each cell in code as a bare ImageView of size by size pixels with center crop, then loads
 * the picture's url with a placeholder.
 */
package com.selrilin.moto.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.selrilin.moto.R;
import com.selrilin.moto.entity.PicEntity;
import com.selrilin.moto.utils.ImageLoader;

import java.util.List;

/**
 * Square images of the given size.
 */
public class ImageGridAdapter extends ArrayAdapter<PicEntity> {
    private final int size;

    public ImageGridAdapter(Context context, List<PicEntity> list, int size) {
        super(context, 0, list);
        this.size = size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views offered for reuse come from this adapter, so the cast holds. Layout params and
        // scale type are set only on creation because a reused view keeps them.
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(getContext());
            // A grid's children need AbsListView.LayoutParams; size is in pixels, so 200 gives a
            // 200 by 200 cell.
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        ImageLoader.getInstance().displayImage(view, getItem(position).getUrl(), R.drawable.defualt, 5);
        return view;
    }
}
