// Stand-in for Google Play services' location API (it needs Play services on the phone): hands the
// fused location client out over Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
