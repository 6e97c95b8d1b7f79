// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.model.IBeacon), written from its callers.
package com.kontakt.sdk.core.interfaces.model;

public interface IBeacon<C, B, V> {
    String getUniqueId();

    V getVenue();
}
