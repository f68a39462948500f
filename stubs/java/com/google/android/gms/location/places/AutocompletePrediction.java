// Stand-in for Google Play services' AutocompletePrediction (com.google.android.gms.location.places),
// which no registry serves.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    String getPlaceId();

    /** matchStyle, if not null, marks the parts that match the query. */
    CharSequence getFullText(CharacterStyle matchStyle);
}
