/*
 * Reads the device's last known position from the network or GPS provider and keeps it in public
 * fields. The constructor runs getLocation at once, which records which providers are on, checks
 * location permission, registers this object for updates and copies any last known fix into
 * lastLocation, latitude and longitude. The listener callbacks are empty, so these fields change
 * only when getLocation runs again; getLatitude and getLongitude re-read lastLocation.
 * stopUsingGPS unregisters the listener that getLocation registered.
 */
package com.dorsazo.app.GlobalUtils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class GPSTracker extends Service implements LocationListener {

    /**
     * Used for the system service lookup and the permission checks instead of the Service's own
     * context.
     */
    private final Context mContext;

    // flag for GPS status
    public boolean isGpsEnabled = false;
    // flag for network status
    public boolean isNetworkEnabled = false;
    // flag for whether a location provider is available
    public boolean locationAvailable = false;

    // Location
    public Location lastLocation;
    /**
     * Both stay 0.0 until a last known fix is found, so these fields alone cannot tell no fix from
     * the point 0,0.
     */
    public double latitude; // latitude
    public double longitude; // longitude

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * Listeners are registered during construction, so stopUsingGPS is the call that removes them.
     */
    public GPSTracker(Context mContext) {
        this.mContext = mContext;
        getLocation();
    }

    /**
     * Falls back to the cached value, which is 0.0 if no fix has ever been found.
     */
    public double getLatitude() {
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }
        return latitude;
    }

    public Location getLocation() {
        try {

            locationManager = (LocationManager) mContext
                    .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Without fine or coarse permission it returns null before registering anything; the
            // provider flags are already set, but locationAvailable keeps its previous value.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            if (isGpsEnabled || isNetworkEnabled) {
                // Set as soon as a provider is enabled, even if no fix follows; nothing in this
                // class sets it back to false.
                this.locationAvailable = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // Updates come at most once a minute and after 10 metres of movement; since
                    // onLocationChanged is empty, they never touch the fields.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGpsEnabled) {
                    // GPS is only asked when the network step left lastLocation null, so with a
                    // network fix only the network listener is registered.
                    if (lastLocation == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception leaves the fields as they were, and the method returns whatever
            // lastLocation held.
            e.printStackTrace();
        }

        return lastLocation;
    }

    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     * */
    public void stopUsingGPS() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager != null) {
                // A single removeUpdates call detaches this listener from every provider it was
                // registered with.
                locationManager.removeUpdates(GPSTracker.this);
            }
        }

    }

    /**
     * Get longitude
     *
     * @return longitude double
     * */
    public double getLongitude() {
        // Falls back to the cached value, which is 0.0 if no fix has ever been found.
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }

        return longitude;
    }

    /**
     * Check GPS/wifi is enabled
     * */
    public boolean canGetLocation() {
        // True means a provider was enabled during some getLocation call, not that a fix exists.
        return this.locationAvailable;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
