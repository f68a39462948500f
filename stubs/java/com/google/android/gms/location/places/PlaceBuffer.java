// Stand-in for Google Play services' PlaceBuffer (com.google.android.gms.location.places), which no
// registry serves: the stand-in GeoDataApi's answers are always empty.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public class PlaceBuffer implements Result {

    private final Status status;
    private final List<Place> places = Collections.emptyList();

    PlaceBuffer(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Place get(int index) {
        // The list is always empty, so every index throws IndexOutOfBoundsException. The Play
        // services buffer returns the place found.
        return places.get(index);
    }

    public void release() {
    }
}
