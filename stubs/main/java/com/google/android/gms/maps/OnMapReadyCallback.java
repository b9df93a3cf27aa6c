// Stand-in for the maps SDK's callback (the real map renderer needs Play services on the phone).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
