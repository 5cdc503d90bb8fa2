// Stand-in for the Baidu map SDK (not served here).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    private final LatLng location;
    private final AddressComponent detail = new AddressComponent();

    ReverseGeoCodeResult(LatLng location, String province, String city) {
        this.location = location;
        detail.province = province;
        detail.city = city;
        error = location == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    public LatLng getLocation() {
        return location;
    }

    /**
     * Gives only province and city in this stub, not the street-level address the Baidu SDK
     * returns.
     */
    public String getAddress() {
        return location == null ? null : detail.province.equals(detail.city) ? detail.city : detail.province + detail.city;
    }

    public AddressComponent getAddressDetail() {
        return detail;
    }

    public static class AddressComponent {
        public String province, city;
    }
}
