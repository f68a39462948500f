// Stand-in for Google Play services' GeoDataApi (com.google.android.gms.location.places), which no
// registry serves. The Places service is not there, so every answer is empty and carries the
// status API_NOT_CONNECTED; the result callback runs on the main looper.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoDataApi {

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return PendingResults.immediatePendingResult(new AutocompletePredictionBuffer(unavailable()));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String placeId) {
        return PendingResults.immediatePendingResult(new PlaceBuffer(unavailable()));
    }

    private static Status unavailable() {
        return new Status(CommonStatusCodes.API_NOT_CONNECTED, "Places is not available");
    }
}
