/*
 * Stand-in for the device's mock-location service, not the real one: a Robolectric shadow of
 * LocationManager that hands a test provider's fix to that provider's listeners and last known
 * location, as a device does. Robolectric itself accepts the fix and delivers nothing.
 */
package com.cyratia.stubs;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowMockLocationManager extends ShadowLocationManager {

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, location);
    }
}
