/*
 * Tests the contact-request screen and the group join-request screen against the stub server's
 * seed data. Both screens load rows in pages. When a scroll comes to rest at the last row, they
 * ask for more. Agreeing to or refusing a request removes its row and changes the server state.
 * The row, text and scrollToEnd helpers are static so that other screen tests can reuse them.
 */
package com.selrilin.moto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrilin.moto.R;
import com.selrilin.moto.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest extends ScreenTest {

    /**
     * Asks the adapter for a fresh view instead of reading the list's children, so it works before
     * layout and for rows off screen.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric does not deliver scroll-state changes on its own. This selects the last row,
     * lays the list out, checks that the row is really visible and then fires the idle scroll
     * event by hand, which is what makes the screen load its next page.
     */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * User 1 starts with two pending contact requests. Agreeing to the first removes it, and the
     * remaining row is rider 4's. Refusing that one empties the list. The server then holds no
     * requests, and its contacts list ends with the pair of users 1 and 3.
     */
    @Test
    public void contactRequests() {
        signIn("1");
        ActivityController<InviteActivity> c = Robolectric.buildActivity(InviteActivity.class).setup();
        InviteActivity a = c.get();
        waitUntil(() -> a.contacts.size() == 2);
        assertEquals("请求添加你为好友", text(row(a.listView, 0), R.id.contacts_item_text));
        row(a.listView, 0).findViewById(R.id.contacts_item_agree).performClick();
        waitUntil(() -> a.contacts.size() == 1);
        assertEquals("骑手4", text(row(a.listView, 0), R.id.contacts_item_name));
        row(a.listView, 0).findViewById(R.id.contacts_item_refuse).performClick();
        waitUntil(() -> a.contacts.isEmpty());
        assertEquals("[]", server.state.get("contactRequests").toString());
        assertEquals("[[\"1\",\"2\"],[\"1\",\"3\"]]", server.state.get("contacts").toString());
        // The first broadcast recorded, contact_change, has to be sent during this pause, stop and
        // destroy sequence.
        c.pause().stop().destroy();
        assertEquals("contact_change", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    /**
     * With no user_id stored, both screens finish while starting and show no dialog.
     */
    @Test
    public void nobodySignedIn() {
        assertTrue(Robolectric.buildActivity(InviteActivity.class).setup().get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        Intent intent = new Intent().putExtra("groupId", "100");
        assertTrue(Robolectric.buildActivity(InviteGroupActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * The first page brings 10 requests and the second 2 more, for 12. A third scroll to the end
     * brings nothing, and loading falls back to false. Agreeing to the top request adds user 4 to
     * group 100's members, and user 5's request stays first in line.
     */
    @Test
    public void groupRequests() {
        signIn("1");
        fix(23.13, 113.26);
        Intent intent = new Intent().putExtra("groupId", "100");
        InviteGroupActivity a = Robolectric.buildActivity(InviteGroupActivity.class, intent).setup().get();
        waitUntil(() -> a.contacts.size() == 10);
        assertEquals("申请加入群", text(row(a.listView, 0), R.id.contacts_item_text));
        scrollToEnd(a.listView);
        waitUntil(() -> a.contacts.size() == 12);
        scrollToEnd(a.listView);
        assertFalse(a.loading);
        row(a.listView, 0).findViewById(R.id.contacts_item_agree).performClick();
        waitUntil(() -> a.contacts.size() == 11);
        String group = server.state.getAsJsonArray("groups").get(0).toString();
        assertTrue(group.contains("\"members\":[\"1\",\"2\",\"3\",\"4\"],\"requests\":[\"5\""));
    }
}
