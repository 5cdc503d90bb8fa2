/*
 * Common base for Robolectric screen tests. Before each test it starts a fresh stub server and
 * grants location permissions. Its helpers store a signed-in user id, set a GPS fix and drain the
 * main looper. waitUntil combines idling with short sleeps, so that work finished on background
 * threads and posted to the main thread gets run before a condition is checked.
 */
package com.selrilin.moto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.selrilin.moto.server.StubServer;
import com.selrilin.moto.utils.PrefHelper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the screen tests: the server replacement with its seed state, a signed-in user, a
 * location fix and waiting for replies.
 */
public abstract class ScreenTest {
    /**
     * Replaced before every test, so each test starts from the server's seed state.
     */
    protected StubServer server;

    /**
     * The location permissions are granted for every test, so screens that read the location do
     * not stop to ask.
     */
    @Before
    public void startServer() {
        server = StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Uses the same "user_id" key that the app reads. An empty string reads as signed out.
     */
    protected void signIn(String userId) {
        PrefHelper.putString(RuntimeEnvironment.getApplication(), "user_id", userId);
    }

    /**
     * Enables the GPS provider and sets its last known location to these coordinates, stamped with
     * the current time. Call it before the screen is built if the screen reads the location while
     * it starts.
     */
    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Runs every task already posted to the main looper, including the ones those tasks post.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds; fails after ten seconds.
     */
    protected void waitUntil(BooleanSupplier condition) {
        // Ten seconds from now, in milliseconds.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // Gives background threads time to post their results. The idle call that follows
                // then delivers them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }
}
