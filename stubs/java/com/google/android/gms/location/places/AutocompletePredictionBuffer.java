// Stand-in for Google Play services' AutocompletePredictionBuffer
// (com.google.android.gms.location.places), which no registry serves: the stand-in GeoDataApi's
// answers are always empty.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Iterator;

public class AutocompletePredictionBuffer implements Result {

    private final Status status;

    AutocompletePredictionBuffer(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Iterator<AutocompletePrediction> iterator() {
        return Collections.emptyIterator();
    }

    /**
     * This stub holds nothing, so there is nothing to free. The Play services buffer frees its
     * data here.
     */
    public void release() {
    }
}
