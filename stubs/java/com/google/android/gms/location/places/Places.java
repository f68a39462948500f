// Stand-in for Google Play services' Places (com.google.android.gms.location.places), which no
// registry serves. The Places service is not there: a GoogleApiClient holding these APIs fails to
// connect with API_UNAVAILABLE, and GeoDataApi answers every query with an empty result.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = UnavailableClient.api("Places.GEO_DATA_API");

    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = UnavailableClient.api("Places.PLACE_DETECTION_API");

    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
