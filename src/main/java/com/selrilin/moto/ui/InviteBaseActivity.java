/*
 * Shared base for the invite screens. It sets the layout and title bar, closes when no user id is
 * stored, and binds a ListView to a ContactsAdapter over the contacts list. When a scroll comes to
 * rest on the last row it calls loadMore; approveItem is an empty hook. Subclasses override both
 * hooks and use the paging, group and location fields declared here.
 */
package com.selrilin.moto.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selrilin.moto.R;
import com.selrilin.moto.entity.ContactsEntity;
import com.selrilin.moto.ui.adapters.ContactsAdapter;
import com.selrilin.moto.utils.PrefHelper;

import java.util.ArrayList;
import java.util.List;

public class InviteBaseActivity extends BaseActivity {
    protected List<ContactsEntity> contacts;
    protected ListView listView;
    protected ContactsAdapter adapter;

    /**
     * -1 means no row is selected, and subclasses skip approval on this value.
     */
    protected int selectedPosition = -1;

    /**
     * page counts from 1 and total is the item count reported by the server; together with loading
     * they gate further page requests.
     */
    protected int page = 1;
    protected int total = 0;
    protected boolean loading = false;

    protected String groupId;

    protected int approveType;

    protected double longitude;

    protected double latitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        initTitleBar(0);
        String userId = PrefHelper.getString(this, "user_id");
        // finish() and return leave listView and adapter unset, which is why subclasses check
        // isFinishing() right after super.onCreate.
        if (userId.equals("")) {
            finish();
            return;
        }
        setTitle(R.string.invite_title);
        showBackButton();

        listView = (ListView) findViewById(R.id.invite_listview);
        listView.setOnScrollListener(scrollListener);
        contacts = new ArrayList<ContactsEntity>();
        adapter = new ContactsAdapter(this, contacts);
        listView.setAdapter(adapter);
    }

    public void loadMore() {
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // With 10 rows, getCount() is 10 and the last row is position 9, so only a scroll
                // that stops with position 9 visible triggers loadMore.
                if (listView.getLastVisiblePosition() == listView.getCount()
                        - 1) {
                    loadMore();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void leftClick(View v) {
        finish();
    }

    public void approveItem(int position, final int type) {
    }

}
