/*
 * Keeps itself in a static field from onCreate, so getInstance is null only before the application
 * is created. addActivity appends screens to the list, and the list keeps them, so shouldOpenHome
 * judges each one by its finishing and destroyed state. requestLocation tries cached fixes first
 * and falls back to a one-shot listener.
 */
package com.selrilin.moto.ui;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.selrilin.moto.utils.PrefHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: the signed-in user, the screens handed over by addActivity and location fixes.
 */
public class MotoApplication extends Application {
    private static MotoApplication instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MotoApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void clearUser() {
        // Only user_id is overwritten; other stored values stay as they are.
        PrefHelper.putString(this, "user_id", "");
    }

    /**
     * True when no HomeActivity handed to addActivity is still open.
     */
    public boolean shouldOpenHome() {
        for (Activity activity : activities) {
            // A HomeActivity that is finishing already counts as closed, so one being torn down
            // does not block opening a new one.
            if (activity instanceof HomeActivity && !activity.isFinishing() && !activity.isDestroyed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands one fix to the listener on the main thread: the last known one if there is one, else
     * the first update of an enabled provider.
     */
    public void requestLocation(final OnLocationChangeListener listener) {
        final LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Only enabled providers are listed; the first one with a cached fix, in the manager's
            // order, wins.
            for (String provider : manager.getProviders(true)) {
                final Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    // The cached fix is posted instead of passed at once, so the listener always
                    // runs later on the main thread, even when called from it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChange(last.getLatitude(), last.getLongitude());
                        }
                    });
                    return;
                }
            }
            LocationListener once = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The listener is registered with every enabled provider, and removeUpdates
                    // drops all those registrations, so only the first provider to answer delivers
                    // a fix.
                    manager.removeUpdates(this);
                    listener.onChange(location.getLatitude(), location.getLongitude());
                }
            };
            for (String provider : manager.getProviders(true)) {
                // Zero minimum time and distance ask for an update as soon as possible, delivered
                // on the main looper. With no enabled provider nothing is registered and the
                // listener is never called.
                manager.requestLocationUpdates(provider, 0, 0, once, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Without the location permission no fix comes.
        }
    }
}
