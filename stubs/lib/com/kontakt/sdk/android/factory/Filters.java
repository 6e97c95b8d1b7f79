// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.factory.Filters), written from its callers.
package com.kontakt.sdk.android.factory;

public final class Filters {
    private Filters() {
    }

    /** A filter of the app's own on advertising packages. */
    public interface CustomFilter extends Filter<AdvertisingPackage> {
    }
}
