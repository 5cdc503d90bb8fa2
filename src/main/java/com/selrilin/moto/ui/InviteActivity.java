/*
 * Shows the signed-in user's pending contact requests and lets each one be approved or otherwise
 * handled by type. loadContacts posts joinContactList and approveItem posts approveContact. Both
 * replies come back through InviteContactsHandler, which routes on the message's what: 0 for a
 * failed request, 1 for the list, and anything else for an approval. A successful approval removes
 * the row at the stored selectedPosition. An approval of type 1 also marks contactsChanged, so
 * onDestroy broadcasts contact_change.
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
import com.selrilin.moto.utils.PrefHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends InviteBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class finishes when no user id is stored and returns before building the list
        // and adapter, so nothing here may run in that case.
        if (isFinishing()) { return; }

        loadContacts();
        contactsChanged = false;
    }
    /**
     * Set only by a successful approval of type 1, and read once in onDestroy.
     */
    boolean contactsChanged = false;
    protected void loadContacts() {
        if (AppUtils.isNetworkConnected(this)) {
            showLoading();
            HashMap<String, String> param = new HashMap<String, String>();
            // The stored user id is the only request parameter; the reply is expected to hold a
            // JSON field named list with the contacts.
            String userId = PrefHelper.getString(this, "user_id");
            param.put("id", userId);
            ApiClient.request("joinContactList", param, joinListCallback);
        } else {
            showToast(R.string.network_error);
        }
    }

    private HttpCallback<String> joinListCallback = new InviteContactsCallback();

    /**
     * Appends rather than replaces, so each call adds to the rows already shown. A null response
     * is ignored and any parse error is swallowed, which leaves the list as it was.
     */
    private void handleContactList(String response) {
        if (null != response) {
            try {
                JSONObject data = new JSONObject(response);
                String list = data.optString("list");
                Gson gson = new Gson();
                // The type token keeps the generic element type, so Gson builds ContactsEntity
                // objects rather than maps.
                List<ContactsEntity> cList = gson.fromJson(list, new InviteContactsTypeToken().getType());
                // Gson can yield null here, for example when list is absent and optString returns
                // an empty string.
                if (null != cList) {
                    contacts.addAll(cList);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void approveItem(int selectedPosition, int approveType) {
        if (AppUtils.isNetworkConnected(InviteActivity.this)) {
            // -1 means no row was chosen, and the request is then skipped without a message.
            if (-1 != selectedPosition) {
                this.selectedPosition = selectedPosition;
                // approveType2 is kept for the handler, which reads it after the reply to decide
                // whether contactsChanged is set.
                this.approveType2 = approveType;
                showLoading();
                HashMap<String, String> param = new HashMap<String, String>();
                String userId = PrefHelper.getString(InviteActivity.this, "user_id");
                String friendId = contacts.get(this.selectedPosition).getId();
                param.put("id", userId);
                param.put("uid", friendId);
                param.put("type", String.valueOf(approveType));

                ApiClient.request("approveContact", param, approveCallback);
            }
        } else {
            showToast(R.string.network_error);
        }
    }

    int approveType2;

    Handler handler = new InviteContactsHandler();

    private HttpCallback<String> approveCallback = new InviteApproveCallback();

    @Override
    protected void onDestroy() {
        // Sent before the activity is torn down, so receivers of contact_change learn that an
        // approval of type 1 happened.
        if (contactsChanged) {
            sendBroadcast(new Intent("contact_change"));
        }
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

    class InviteContactsCallback extends HandlerCallback {
        @Override
        protected Handler handler() {
            return handler;
        }
    }

    /**
     * Setting what to 2 sends its replies into the handler's approval branch, because the handler
     * treats only 0 and 1 specially.
     */
    class InviteApproveCallback extends InviteContactsCallback {
        InviteApproveCallback() {
            what = 2;
        }
    }

    class InviteContactsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed for every message, so the spinner from either request always closes.
            dismissLoading();
            try {
                if (msg.what == 0) {
                    showToast(R.string.network_error);
                } else if (msg.what == 1) {
                    handleContactList((String) msg.obj);
                } else if (new JSONObject((String) msg.obj).optBoolean("result")) {
                    // selectedPosition is the row saved by approveItem before the request was
                    // sent.
                    contacts.remove(selectedPosition);
                    adapter.notifyDataSetChanged();
                    if (approveType2 == 1) {
                        contactsChanged = true;
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    class InviteContactsTypeToken extends TypeToken<List<ContactsEntity>> {
    }
}
