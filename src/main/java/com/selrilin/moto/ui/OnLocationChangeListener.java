/*
 * Both values arrive in degrees, as Location.getLatitude and getLongitude give them.
 */
package com.selrilin.moto.ui;

/**
 * Receives one location fix from MotoApplication.requestLocation, on the main thread.
 */
public interface OnLocationChangeListener {
    void onChange(double latitude, double longitude);
}
