// Stand-in for Google Play services' AutocompleteFilter (com.google.android.gms.location.places),
// which no registry serves.
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    private AutocompleteFilter() {
    }

    // The stand-in GeoDataApi answers no query, so the filter holds nothing.
    public static class Builder {

        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
