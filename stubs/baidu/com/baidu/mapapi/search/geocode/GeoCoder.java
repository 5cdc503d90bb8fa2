// Stand-in for the Baidu map SDK (not served here).
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
    private static final Object[][] PLACES = {
            {"广东省", "广州市", 23.13, 113.26},
            {"广东省", "深圳市", 22.54, 114.06},
            {"广东省", "佛山市", 23.02, 113.12},
            {"广西壮族自治区", "南宁市", 22.82, 108.37},
            {"四川省", "成都市", 30.67, 104.07},
            {"浙江省", "杭州市", 30.27, 120.15},
            {"北京市", "北京市", 39.90, 116.40},
            {"上海市", "上海市", 31.23, 121.47},
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /**
     * Only the city name is matched, against eight fixed places, and the address is ignored, while
     * the Baidu geocoder queries its online service.
     */
    public void geocode(GeoCodeOption option) {
        LatLng at = null;
        for (Object[] p : PLACES) {
            if (option != null && p[1].equals(option.city)) {
                at = new LatLng((double) p[2], (double) p[3]);
            }
        }
        GeoCodeResult r = new GeoCodeResult(at, option == null ? null : option.address);
        handler.post(() -> {
            if (listener != null) {
                listener.onGetGeoCodeResult(r);
            }
        });
    }

    /**
     * Any location snaps to the nearest of those eight places in this stub, unlike the Baidu
     * reverse geocoder.
     */
    public void reverseGeoCode(ReverseGeoCodeOption option) {
        LatLng at = option == null ? null : option.location;
        Object[] best = PLACES[0];
        for (Object[] p : PLACES) {
            if (at != null && dist(at, p) < dist(at, best)) {
                best = p;
            }
        }
        ReverseGeoCodeResult r = new ReverseGeoCodeResult(at, (String) best[0], (String) best[1]);
        handler.post(() -> {
            if (listener != null) {
                listener.onGetReverseGeoCodeResult(r);
            }
        });
    }

    private static double dist(LatLng a, Object[] p) {
        return Math.hypot(a.latitude - (double) p[2], a.longitude - (double) p[3]);
    }

    public void destroy() {
        listener = null;
    }
}
