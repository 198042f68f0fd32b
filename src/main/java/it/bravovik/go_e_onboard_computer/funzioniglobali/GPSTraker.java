/*
 * Keeps a snapshot of Android's last known position, asking the GPS provider first and the network
 * provider only when GPS has none; updateGPSCoordinates refreshes the snapshot, canGetLocation
 * tells whether there is one, and the getters read it.
 */
package it.bravovik.go_e_onboard_computer.funzioniglobali;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last position known to Android: GPS, else the network provider.
 */
public class GPSTraker {

    private LocationManager locationManager;
    private Location location;

    public GPSTraker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void updateGPSCoordinates() {
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException ex) {
            // Without location permission getLastKnownLocation throws; the snapshot is cleared so
            // canGetLocation reports false.
            location = null;
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public double getAltitude() {
        return location.getAltitude();
    }
}
