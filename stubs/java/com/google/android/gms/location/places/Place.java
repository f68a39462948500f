// Stand-in for Google Play services' Place (com.google.android.gms.location.places), which no
// registry serves.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
