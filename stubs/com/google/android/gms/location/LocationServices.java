/*
 * Stand-in for Google Play services' location API. The served client only forwards to the Google Play
 * services app, which no registry serves; this one hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
