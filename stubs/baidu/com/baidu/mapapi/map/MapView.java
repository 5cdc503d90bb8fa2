// Stand-in for the Baidu map SDK (not served here).
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * Every finger lift counts as a map click in this stub and nothing pans or zooms, unlike the
     * Baidu MapView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP && map.listener != null) {
            double d = 360 / (256 * Math.pow(2, map.zoom));
            map.listener.onMapClick(new LatLng(map.centre.latitude - (e.getY() - getHeight() / 2f) * d,
                    map.centre.longitude + (e.getX() - getWidth() / 2f) * d));
        }
        return true;
    }
}
