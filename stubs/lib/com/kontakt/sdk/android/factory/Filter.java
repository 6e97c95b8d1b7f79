// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.factory.Filter), written from its callers.
package com.kontakt.sdk.android.factory;

import com.kontakt.sdk.core.interfaces.Function;

/** Accepts (true) or drops (false) a scanned package. */
public interface Filter<T> extends Function<T, Boolean> {
}
