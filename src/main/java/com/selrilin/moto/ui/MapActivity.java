/*
 * Lets the user pick a place on a map and returns its city and address, or saves the city to a
 * group when opened in modify mode. onCreate centers a zoom-14 map. Given a city extra, it
 * geocodes that city and address; otherwise it asks for the current location and treats it as a
 * map tap. A tap places a marker and starts a reverse geocode that fills address and city. The
 * save button then either returns both as the result or posts editEngineGroup, whose reply
 * MapHandler turns into a result or an error toast.
 */
package com.selrilin.moto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.selrilin.moto.R;
import com.selrilin.moto.common.LogUtils;
import com.selrilin.moto.http.ApiClient;
import com.selrilin.moto.http.HandlerCallback;
import com.selrilin.moto.http.HttpCallback;
import com.selrilin.moto.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MapActivity extends BaseActivity implements View.OnClickListener, BaiduMap.OnMapClickListener,
OnGetGeoCoderResultListener {

    private TextView cancelView;
    private TextView titleView;
    private TextView saveView;
    private MapView mapView;
    private BaiduMap baiduMap;

    /**
     * Both must be non-null before saving; they are set only by successful geocoding or from the
     * city extra.
     */
    String city, address;
    String groupId;
    private boolean modifyMode;

    HttpCallback<String> requestCallback = new MapRequestCallback();
    Handler handler = new MapHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        cancelView = (TextView) findViewById(R.id.map_cancel);
        titleView = (TextView) findViewById(R.id.map_title_tv);
        saveView = (TextView) findViewById(R.id.map_save);
        mapView = (MapView) findViewById(R.id.mapview);

        titleView.setText("选择详细地址");

        baiduMap = mapView.getMap();
        MapStatus mapStatus = new MapStatus.Builder().zoom(14).build();
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(mapStatus);
        baiduMap.setMapStatus(update);
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        baiduMap.setOnMapClickListener(this);

        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);

        String cityExtra = getIntent().getStringExtra("city");
        String addressExtra = getIntent().getStringExtra("address");
        groupId = getIntent().getStringExtra("groupId");
        // modify set to true makes save go to the server for groupId instead of straight back to
        // the caller.
        modifyMode = getIntent().getBooleanExtra("modify", false);

        if (cityExtra != null && !cityExtra.equals("")) {
            // Keeps the text after the last 省, then the text after the last 区. When neither is
            // present, lastIndexOf gives -1 and substring(0) keeps the whole string, so 广东省深圳市
            // becomes 深圳市.
            String afterProvince = cityExtra.substring(cityExtra.lastIndexOf("省") + 1, cityExtra.length());
            String cityName = afterProvince.substring(afterProvince.lastIndexOf("区") + 1, afterProvince.length());
            LogUtils.logError(cityName);
            geoCoder.geocode(new GeoCodeOption()
                    .city(cityName)
                    .address(addressExtra));
            // city comes from the extra, but address stays null until the geocode result arrives,
            // so save is refused until then.
            city = cityName;
        } else {
            // Without a city, the current location stands in for a tap, so a marker and an address
            // appear without user input.
            MotoApplication.getInstance().requestLocation(new MapLocationListener());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.map_cancel) {
            finish();

        } else if (id == R.id.map_save) {
            // A value missing because geocoding failed or is still pending blocks both the result
            // and the server save.
            if (city == null || address == null) {
                showMessage("未能获取到地址");
            } else {
                if (modifyMode) {
                    saveCity();
                } else {
                    Intent data = new Intent();
                    data.putExtra("city", city);
                    data.putExtra("address", address);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    GeoCoder geoCoder = null;

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        if (null != result && result.error == SearchResult.ERRORNO.NO_ERROR) {
            baiduMap.clear();
            //构造MarkerOption，用于在地图上添加Marker
            MarkerOptions option = new MarkerOptions().position(result.getLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka));
            //把maker添加到baiduMap上
            baiduMap.addOverlay(option);
            // Recenters on the found point without changing the zoom.
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result.getLocation()));

            // Only address is set here; city keeps the value taken from the extra.
            address = result.getAddress();
        }
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (null != result && result.error == SearchResult.ERRORNO.NO_ERROR) {
            if (null == result.getLocation()) {
                return;
            }
            baiduMap.clear();

            //构造MarkerOption，用于在地图上添加Marker
            MarkerOptions option = new MarkerOptions().position(result.getLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka));
            //把maker添加到baiduMap上
            baiduMap.addOverlay(option);
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result.getLocation()));


            address = result.getAddress();
            // When the province name contains 市, the city field is used alone; otherwise province
            // and city are joined. Province 广东省 with city 深圳市 gives 广东省深圳市, which the parsing in
            // onCreate reduces back to 深圳市.
            if (!result.getAddressDetail().province.contains("市")) {
                city = result.getAddressDetail().province + result.getAddressDetail().city;
            } else {
                city = result.getAddressDetail().city;
            }
        }
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        // Returning false leaves point-of-interest taps unhandled by this activity.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Clears previous markers first so only the tapped point is marked, then reverse geocodes
        // it.
        if (null != latLng) {
            //构造MarkerOption，用于在地图上添加Marker
            baiduMap.clear();
            MarkerOptions option = new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka));
            baiduMap.addOverlay(option);
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(latLng));

            // city and address change only when the reverse geocode succeeds; a failed lookup
            // keeps the previous values.
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        }
    }

    private void saveCity() {
        if (AppUtils.isNetworkConnected(this)) {
            showLoading();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("attribute", "city");
            param.put("value", city);
            // groupId from the intent names the group whose city attribute is edited.
            param.put("id", groupId);

            ApiClient.request("editEngineGroup", param, new SaveCityCallback());
        } else {
            showToast(R.string.network_error);
        }
    }

    @Override
    public void onPause() {
        // activity 暂停时同时暂停地图控件
        mapView.onPause();
        super.onPause();
    }
    @Override
    public void onResume() {
        // activity 恢复时同时恢复地图控件
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // geoCoder is created in onCreate, so it is set by the time the map view and geocoder are
        // released here.
        mapView.onDestroy();
        geoCoder.destroy();
        super.onDestroy();
    }

    class MapRequestCallback extends HandlerCallback {
        @Override
        protected Handler handler() {
            return handler;
        }
    }

    /**
     * Uses the parent's default what; MapHandler does not check what, so every reply goes through
     * the same save check.
     */
    class SaveCityCallback extends MapRequestCallback {
    }

    class MapHandler extends Handler {
        MapHandler() {
            // Bound to the main looper explicitly, so the UI calls below always run on the main
            // thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            dismissLoading();
            boolean saved;
            try {
                // result may arrive as a boolean or a string, and optString renders both as true.
                // Any parse failure, including the payload of a failed request, counts as not
                // saved.
                saved = "true".equals(new JSONObject((String) msg.obj).optString("result"));
            } catch (Exception e) {
                saved = false;
            }
            if (saved) {
                showToast("城市修改成功");
                Intent data = new Intent();
                data.putExtra("city", city);
                data.putExtra("address", address);
                setResult(RESULT_OK, data);
                finish();
            } else {
                showToast("修改失败，请重试");
            }
        }
    }

    class MapLocationListener implements OnLocationChangeListener {
        @Override
        public void onChange(double latitude, double longitude) {
            onMapClick(new LatLng(latitude, longitude));
        }
    }
}
