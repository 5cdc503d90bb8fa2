/*
 * Tests the member list of group 100 for the owner and for an ordinary member. The owner's row
 * comes first and is the header. Other rows show a reject button only to the owner. Rejecting a
 * member takes them out of the server's member list, and tapping any row opens that person's
 * profile. A group larger than one page loads 10 members, then the rest when the list is scrolled
 * to the end.
 */
package com.selrilin.moto.ui;

import static com.selrilin.moto.ui.InviteActivityTest.row;
import static com.selrilin.moto.ui.InviteActivityTest.scrollToEnd;
import static com.selrilin.moto.ui.InviteActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.selrilin.moto.R;
import com.selrilin.moto.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberListActivityTest extends ScreenTest {

    /**
     * The fix is set before the screen is built, because distances are shown as soon as members
     * load.
     */
    private MemberListActivity open() {
        fix(23.13, 113.26);
        Intent intent = new Intent().putExtra("groupId", "100");
        return Robolectric.buildActivity(MemberListActivity.class, intent).setup().get();
    }

    /**
     * Returns the server's live array, so adding to it changes what the server sends afterwards.
     */
    private JsonArray members() {
        return server.state.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("members");
    }

    private static String opened(MemberListActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("id");
    }

    /**
     * Signed in as user 1, who owns group 100 in the seed data and so sees the reject button.
     * Rejecting user 2 leaves ["1","3"]. Clicking position 1 then opens user 3, and the header's
     * own click target opens user 1.
     */
    @Test
    public void ownerManagesMembers() {
        signIn("1");
        MemberListActivity a = open();
        waitUntil(() -> a.members.size() == 3);
        ListView list = a.findViewById(R.id.member_list);
        View header = row(list, 0), second = row(list, 1);
        assertEquals("阿龙", text(header, R.id.member_item_name));
        assertEquals("0.0km", text(header, R.id.member_item_distance));
        assertEquals(3, list.getCount());
        assertEquals("小美", text(second, R.id.member_item_name));
        assertEquals(View.VISIBLE, second.findViewById(R.id.member_item_reject).getVisibility());
        second.findViewById(R.id.member_item_reject).performClick();
        waitUntil(() -> a.members.size() == 2);
        assertEquals("[\"1\",\"3\"]", members().toString());
        list.performItemClick(row(list, 1), 1, 0);
        assertEquals("3", opened(a));
        header.findViewById(R.id.member_list_item).performClick();
        assertEquals("1", opened(a));
    }

    /**
     * Adding ids 4 to 15 to the 3 seed members makes 15. User 2 is not the owner, so reject stays
     * hidden. The first page holds 10, the end-of-list scroll loads the other 5, and a further
     * scroll loads nothing and clears loading.
     */
    @Test
    public void memberPagesThroughBigGroup() {
        for (int i = 4; i <= 15; i++) {
            members().add(String.valueOf(i));
        }
        signIn("2");
        MemberListActivity a = open();
        waitUntil(() -> a.members.size() == 10);
        ListView list = a.findViewById(R.id.member_list);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.member_item_reject).getVisibility());
        scrollToEnd(list);
        waitUntil(() -> a.members.size() == 15);
        scrollToEnd(list);
        assertFalse(a.loading);
    }
}
