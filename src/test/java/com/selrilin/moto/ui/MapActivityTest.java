/*
 * Tests the screen that returns a chosen place to its caller. It covers the result for a given
 * city and address, and the city parsed out of a longer region string. It also covers a place
 * taken from the location fix alone, the toast when no place is known, and modify mode, which
 * writes the parsed city to group 100 on the server. Every case opens the screen, lets its startup
 * work run and presses save.
 */
package com.selrilin.moto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selrilin.moto.R;
import com.selrilin.moto.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends ScreenTest {

    /**
     * The idle call lets the tasks posted while the screen starts, such as a location lookup,
     * finish before save is pressed.
     */
    private MapActivity saved(Intent intent) {
        MapActivity a = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle();
        a.findViewById(R.id.map_save).performClick();
        return a;
    }

    private static Intent place(String city, String address) {
        return new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("city", city).putExtra("address", address);
    }

    private static void assertResult(MapActivity a, String city, String address) {
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(city, shadowOf(a).getResultIntent().getStringExtra("city"));
        assertEquals(address, shadowOf(a).getResultIntent().getStringExtra("address"));
    }

    /**
     * A city given alone comes back unchanged. A region-prefixed city comes back as only its
     * trailing city. With no extras and only a fix, city and address are the same string, province
     * included.
     */
    @Test
    public void returnsThePlaceWithTheCityParsed() {
        assertResult(saved(place("广州市", "天河路1号")), "广州市", "天河路1号");
        assertResult(saved(place("广西壮族自治区南宁市", "民族大道1号")), "南宁市", "民族大道1号");
        fix(23.13, 113.26);
        assertResult(saved(new Intent()), "广东省广州市", "广东省广州市");
    }

    /**
     * With no extras and no fix, saving only shows a toast. No result is set and the screen stays
     * open.
     */
    @Test
    public void savingBeforeAnyPlaceIsKnownSaysSo() {
        MapActivity a = saved(new Intent());
        assertEquals("未能获取到地址", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    /**
     * The region prefix is removed here too, and only the city is stored on group 100, the first
     * group in the server state.
     */
    @Test
    public void modifyModeSavesTheGroupCity() {
        MapActivity a = saved(place("广东省佛山市", "季华路1号").putExtra("groupId", "100").putExtra("modify", true));
        waitUntil(a::isFinishing);
        assertEquals("佛山市", server.state.getAsJsonArray("groups").get(0).getAsJsonObject().get("city").getAsString());
    }
}
