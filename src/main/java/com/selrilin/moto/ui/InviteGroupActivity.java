/*
 * Lists requests to join a group and lets each one be approved. onCreate reads groupId and asks
 * the application for a location; the location listener stores it and loads page 1 via
 * joinEGNumberList. Reaching the bottom calls loadMore for the next page while total allows, and
 * approveItem posts approveEGNumber. Both replies go through GroupHandler, which clears the
 * loading flag, then either appends a list page or, for what 2, removes the approved row.
 */
package com.selrilin.moto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selrilin.moto.R;
import com.selrilin.moto.entity.ContactsEntity;
import com.selrilin.moto.http.ApiClient;
import com.selrilin.moto.http.HandlerCallback;
import com.selrilin.moto.http.HttpCallback;
import com.selrilin.moto.utils.AppUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteGroupActivity extends InviteBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) { return; }

        setTitle("申请加入群列表");

        // groupId comes from the launching intent and is sent as id in both requests.
        groupId = getIntent().getStringExtra("groupId");

        loading = false;
        // Switches the shared adapter into its group display; the list itself is filled only after
        // the location arrives.
        adapter.setGroupMode(true);

        MotoApplication.getInstance().requestLocation(new GroupLoadedListener());
    }

    @Override
    public void loadMore() {
        // Pages hold 10 items. With total 25, page 1 gives 10 < 25, so page 2 loads; page 2 gives
        // 20 < 25, so page 3 loads; page 3 gives 30, which stops paging. The loading flag blocks a
        // second request until the handler clears it.
        if (!loading && page * 10 < total) {
            loading = true;
            page ++;
            loadGroups();
        }
    }

    public void loadGroups() {
        if (AppUtils.isNetworkConnected(this)) {
            showLoading();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("id", groupId);
            param.put("lng",  String.valueOf(longitude));
            param.put("lat",  String.valueOf(latitude));
            param.put("page", String.valueOf(page));
            // lastid is the id of the last row already shown, or "0" for the first page, so the
            // server can continue after it.
            if (contacts.size() > 0) {
                param.put("lastid", contacts.get(contacts.size() - 1).getId());
            } else {
                param.put("lastid", "0");
            }
            ApiClient.request("joinEGNumberList", param, joinCallback);
        } else {
            showToast(R.string.network_error);
            // Cleared here because no reply will reach the handler to clear it.
            loading = false;
        }
    }

    private HttpCallback<String> joinCallback = new GroupListCallback();

    private void handleGroupResponse(String response) {
        try {
            JSONObject data = new JSONObject(response);
            // A reply without total yields 0, which stops loadMore from asking for more pages.
            total = data.optInt("total");
            Gson gson = new Gson();
            List<ContactsEntity> cList = gson.fromJson(data.optString("list"), new GroupTypeToken().getType());
            if (null != cList) {
                contacts.addAll(cList);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException ex) {
            // A malformed reply is logged and leaves both the rows and total as they were.
            ex.printStackTrace();
        }
    }

    @Override
    public void approveItem(int selectedPosition, int approveType) {
        if (AppUtils.isNetworkConnected(InviteGroupActivity.this)) {
            if (-1 != selectedPosition) {
                this.selectedPosition = selectedPosition;
                // Stored in the base field approveType; the handler here does not read it.
                this.approveType = approveType;
                showLoading();
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("id", groupId);
                param.put("uid", contacts.get(this.selectedPosition).getId());
                param.put("type", String.valueOf(approveType));

                ApiClient.request("approveEGNumber", param, approveCallback);
            }
        } else {
            showToast(R.string.network_error);
        }
    }

    Handler handler = new GroupHandler();

    private HttpCallback<String> approveCallback = new GroupApproveCallback();

    @Override
    protected void onDestroy() {
        // Nothing is broadcast on exit here; only the optional return to the home screen runs.
        super.onDestroy();
        if (MotoApplication.getInstance() != null) {
            // go back to the home screen on the contacts tab when the application asks for it
            if (MotoApplication.getInstance().shouldOpenHome()) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("from", true);
                intent.putExtra("tab", "contacts_tab");
                startActivity(intent);
            }
        }
    }

    class GroupLoadedListener implements OnLocationChangeListener {
        @Override
        public void onChange(double latitude, double longitude) {
            // The coordinates are stored first because loadGroups and every later loadMore send
            // them as lng and lat.
            InviteGroupActivity.this.latitude = latitude;
            InviteGroupActivity.this.longitude = longitude;
            loadGroups();
        }
    }

    class GroupListCallback extends HandlerCallback {
        @Override
        protected Handler handler() {
            return handler;
        }
    }

    class GroupApproveCallback extends GroupListCallback {
        /**
         * what 2 routes approval replies past the 0 and 1 branches to the result check.
         */
        GroupApproveCallback() {
            what = 2;
        }
    }

    class GroupHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Cleared on every reply, including failures, so the next scroll to the bottom can
            // request again.
            loading = false;
            dismissLoading();
            try {
                if (msg.what == 0) {
                    showToast(R.string.network_error);
                } else if (msg.what == 1) {
                    handleGroupResponse((String) msg.obj);
                } else if (new JSONObject((String) msg.obj).optBoolean("result")) {
                    contacts.remove(selectedPosition);
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
            }
        }
    }

    class GroupTypeToken extends TypeToken<List<ContactsEntity>> {
    }
}
