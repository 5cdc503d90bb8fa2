/*
 * Lists a group's members, shows the first member in a list header and binds the whole list to
 * MemberAdapter. Loading starts once the application reports a location. Further pages of 10 load
 * on reaching the bottom while total allows. Page loads and member approvals via approveEGNumber
 * both reply through MemberHandler, which appends pages or removes the approved member. Tapping a
 * row or the header opens PersonActivity for that member. If the first member's id matches the
 * stored user id, the adapter is made manageable.
 */
package com.selrilin.moto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selrilin.moto.R;
import com.selrilin.moto.entity.ContactsEntity;
import com.selrilin.moto.http.ApiClient;
import com.selrilin.moto.http.HandlerCallback;
import com.selrilin.moto.http.HttpCallback;
import com.selrilin.moto.ui.adapters.MemberAdapter;
import com.selrilin.moto.utils.AppUtils;
import com.selrilin.moto.utils.ImageLoader;
import com.selrilin.moto.utils.PrefHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberListActivity extends BaseActivity {

    private ListView listView;
    private String groupId;
    List<ContactsEntity> members;
    MemberAdapter adapter;

    private View headerView;
    private ImageView iconView;
    private TextView nameView;
    private TextView distanceView;
    private TextView timeView;
    private TextView ageView;
    private TextView carView;
    private TextView rejectView;

    private int page = 1;
    private int total = 0;
    /**
     * Blocks a second page request until the handler clears it.
     */
    boolean loading = false;
    /**
     * Holds the index last passed to approveMember; the member sent and removed is at this index
     * plus one.
     */
    int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);
        initTitleBar(0);
        showBackButton();
        setTitle("群成员");

        groupId = getIntent().getStringExtra("groupId");
        listView = (ListView) findViewById(R.id.member_list);
        members = new ArrayList<ContactsEntity>();
        adapter = new MemberAdapter(this, members);
        loading = false;

        // Added as a list header, so ListView positions count it as 0 and member rows start at 1.
        headerView = LayoutInflater.from(this).inflate(R.layout.member_header, null);
        listView.addHeaderView(headerView);
        iconView = (ImageView) headerView.findViewById(R.id.member_item_icon);
        nameView = (TextView) headerView.findViewById(R.id.member_item_name);
        distanceView = (TextView) headerView.findViewById(R.id.member_item_distance);
        timeView = (TextView) headerView.findViewById(R.id.member_item_time);
        ageView = (TextView) headerView.findViewById(R.id.member_item_age);
        carView = (TextView) headerView.findViewById(R.id.member_item_car);
        rejectView = (TextView) headerView.findViewById(R.id.member_item_reject);

        headerView.findViewById(R.id.member_list_item).setOnClickListener(headerClickListener);

        // The reject action is hidden for the header member.
        rejectView.setVisibility(View.GONE);

        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);

        // Members load only after the location arrives, because the request sends lat and lng.
        MotoApplication.getInstance().requestLocation(new MemberLocationListener());
    }

    @Override
    public void leftClick(View v) {
        finish();
    }

    private View.OnClickListener headerClickListener = new MemberHeaderClickListener();

    /********** listview -- 绑定listener ***********/
    private AdapterView.OnItemClickListener itemClickListener = new MemberItemClickListener();

    private AbsListView.OnScrollListener scrollListener = new MemberScrollListener();

    final void loadNextPage() {
        // With total 35, pages 2, 3 and 4 load as page*10 passes 10, 20 and 30. At page 4, 40 < 35
        // fails and paging stops.
        if (!loading && page * 10 < total) {
            loading = true;
            page ++;
            loadMembers();
        }
    }

    final void loadMembers() {
        if (AppUtils.isNetworkConnected(this)) {
            showLoading();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("id", groupId);
            param.put("lng",  String.valueOf(longitude));
            param.put("lat",  String.valueOf(latitude));
            param.put("page", String.valueOf(page));
            if (members.size() > 0) {
                // lastid is the id of the last member held, or "0" when none is held, so the
                // server can continue after it.
                param.put("lastid", members.get(members.size() - 1).getId());
            } else {
                param.put("lastid", "0");
            }
            ApiClient.request("egNumber", param, loadCallback);
        } else {
            showToast(R.string.network_error);
            // Reset because no reply will come to clear it.
            loading = false;
        }
    }


    private HttpCallback<String> loadCallback = new MemberListCallback();

    double latitude, longitude;
    private void handleMemberResponse(String response) {
        try {
            JSONObject data = new JSONObject(response);
            // A missing total becomes 0 and stops further paging.
            total = data.optInt("total");
            Gson gson = new Gson();
            List<ContactsEntity> cList = gson.fromJson(data.optString("list"), new MemberTypeToken().getType());
            if (null != cList) {
                members.addAll(cList);
                // Called after every page that parses, but it fills the header only once.
                fillHeader();
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void fillHeader() {
        // Returns when there is no member yet or the name view already has text, so later pages
        // never overwrite the header.
        if (members.size() == 0 || !TextUtils.isEmpty(nameView.getText())) {
            return;
        }
        ContactsEntity first = members.get(0);

        // Only the exact value 女 selects the girl styling; any other value gets the boy styling.
        if (first.getSex().equals("女")) {
            ageView.setBackgroundResource(R.drawable.girl_bg);
            ageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.girl_icon, 0 ,0, 0);
            ageView.setTextColor(getResources().getColor(R.color.girl_text_color));
        } else {
            ageView.setBackgroundResource(R.drawable.boy_bg);
            ageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.boy_icon, 0 ,0, 0);
            ageView.setTextColor(getResources().getColor(R.color.boy_text_color));
        }
        ImageLoader.getInstance().displayImage(iconView, first.getHeadImg(), R.drawable.account_default, 20);

        ageView.setText(first.getAge());
        nameView.setText(first.getNickName());
        distanceView.setText(first.getDistance());
        timeView.setText(AppUtils.formatTime(first.getOptime()));
        carView.setText(first.getModels());

        // The adapter becomes manageable only when the first member is the signed-in user.
        if (first.getId().equals(PrefHelper.getString(this, "user_id"))) {
            adapter.setManageable(true);
        }
    }

    public void approveMember(int selectedPosition) {
        if (AppUtils.isNetworkConnected(MemberListActivity.this)) {
            this.selectedPosition = selectedPosition;
            showLoading();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("id", groupId);
            // A selectedPosition of 0 sends members[1], and the handler later removes that same
            // entry.
            param.put("uid", members.get(this.selectedPosition + 1).getId());
            // type is always 2 for this request.
            param.put("type", "2");

            ApiClient.request("approveEGNumber", param, approveCallback);
        } else {
            showToast(R.string.network_error);
        }
    }

    Handler handler = new MemberHandler();
    private HttpCallback<String> approveCallback = new MemberApproveCallback();

    class MemberLocationListener implements OnLocationChangeListener {
        @Override
        public void onChange(double latitude, double longitude) {
            MemberListActivity.this.latitude = latitude;
            MemberListActivity.this.longitude = longitude;
            loadMembers();
        }
    }

    class MemberScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // getCount() includes the header row, so the last position is the last member row.
            if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                loadNextPage();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    class MemberItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(MemberListActivity.this, PersonActivity.class);
            // position counts the header as 0, so a tap on row p reads members[p].
            intent.putExtra("id", members.get(position).getId());
            startActivity(intent);
        }
    }

    class MemberHeaderClickListener extends MemberItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (members.size() > 0) {
                // Passes position 0, so the header opens members[0], the member it shows.
                onItemClick(null, v, 0, 0);
            }
        }
    }

    class MemberListCallback extends HandlerCallback {
        @Override
        protected Handler handler() {
            return handler;
        }
    }

    class MemberApproveCallback extends MemberListCallback {
        /**
         * what 2 sends approval replies to the handler's result check.
         */
        MemberApproveCallback() {
            what = 2;
        }
    }

    class MemberHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Cleared on every reply, so paging can resume even after a failed request.
            loading = false;
            dismissLoading();
            try {
                if (msg.what == 0) {
                    showToast(R.string.network_error);
                } else if (msg.what == 1) {
                    handleMemberResponse((String) msg.obj);
                } else if (new JSONObject((String) msg.obj).optBoolean("result")) {
                    // Uses the same index as the uid sent in approveMember.
                    members.remove(selectedPosition + 1);
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
            }
        }
    }

    class MemberTypeToken extends TypeToken<List<ContactsEntity>> {
    }
}
