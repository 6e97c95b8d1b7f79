// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.Function), written from its callers.
package com.kontakt.sdk.core.interfaces;

import org.json.JSONException;

public interface Function<F, T> {
    T apply(F input) throws JSONException;
}
