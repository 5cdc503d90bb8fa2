/*
 * Tests the profile screen. A user can be loaded by "id" from the server or built from a JSON
 * "data" extra. The tests check the profile fields, the photo grid and group list, the links to
 * group details and chat, a report sent through two dialogs, and a contact request that goes
 * through AddRequestActivity to the server.
 */
package com.selrilin.moto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrilin.moto.R;
import com.selrilin.moto.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest extends ScreenTest {

    /**
     * The wait is needed only when the profile comes from the server. With a "data" extra, user is
     * already set.
     */
    private PersonActivity open(Intent intent) {
        PersonActivity a = Robolectric.buildActivity(PersonActivity.class, intent).setup().get();
        waitUntil(() -> a.user != null);
        return a;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * User 2 views user 1. The labelled fields, two photos, one group and a hidden add button
     * follow from the seed data. Tapping the group opens group 100's details, and chat opens
     * ChatActivity.
     */
    @Test
    public void showsProfileOpensScreensAndReports() {
        signIn("2");
        PersonActivity a = open(new Intent().putExtra("id", "1"));
        int[] ids = {R.id.title_text, R.id.person_birthday, R.id.person_constellation, R.id.person_sign,
                R.id.person_city, R.id.person_car, R.id.person_invitation_last_tv};
        String[] want = {"阿龙", "28", "白羊座", "风里来雨里去", "广东省广州市", "CB400", "周末去从化"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(want[i], text(a.findViewById(ids[i])));
        }
        assertEquals(2, ((GridView) a.findViewById(R.id.person_detail_imgs)).getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.person_detail_add).getVisibility());
        ListView groups = a.findViewById(R.id.person_group);
        assertEquals(1, groups.getAdapter().getCount());
        View row = groups.getAdapter().getView(0, null, groups);
        assertEquals("广州骑行团", text(row.findViewById(R.id.example_item_name)));
        groups.performItemClick(row, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ExampleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("100", detail.getStringExtra("id"));
        a.findViewById(R.id.person_detail_chat).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The top-right button opens a menu whose first item opens a second dialog listing the
        // report reasons. Picking its third reason stores exactly one report, and its JSON is
        // compared in full.
        a.findViewById(R.id.title_right).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog reasons = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("骚扰信息", reasons.getItems()[0]);
        reasons.clickOnItem(2);
        waitUntil(() -> server.state.getAsJsonArray("reports").size() == 1);
        assertEquals("{\"id\":\"1\",\"userID\":\"2\",\"types\":\"3\",\"contents\":\"5\"}",
                server.state.getAsJsonArray("reports").get(0).toString());

        // No id is sent here. The title is taken from the nickName in the JSON extra.
        a = open(new Intent().putExtra("data", "{\"id\":\"3\",\"nickName\":\"大刘\",\"sex\":\"男\"}"));
        assertEquals("大刘", text(a.findViewById(R.id.title_text)));
    }

    /**
     * Adding user 3 as user 2 does not call the server from this screen. It starts
     * AddRequestActivity with id as the asker, uid as the target and action "joinContact". Sending
     * from that activity stores the request and shows a toast.
     */
    @Test
    public void asksToBecomeContact() {
        signIn("2");
        PersonActivity p = open(new Intent().putExtra("id", "3"));
        p.findViewById(R.id.person_detail_add).performClick();
        Intent intent = shadowOf(p).getNextStartedActivity();
        assertEquals("2 3 joinContact", intent.getStringExtra("id") + " " + intent.getStringExtra("uid") + " "
                + intent.getStringExtra("action"));
        AddRequestActivity a = Robolectric.buildActivity(AddRequestActivity.class, intent).setup().get();
        a.findViewById(R.id.add_request_send).performClick();
        waitUntil(a::isFinishing);
        assertEquals("申请已发送", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state.getAsJsonArray("contactRequests").toString().contains("{\"id\":\"2\",\"uid\":\"3\"}"));
    }
}
