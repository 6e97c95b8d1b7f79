// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.ThrowableFunction), written from its callers.
package com.kontakt.sdk.core.interfaces;

public interface ThrowableFunction<F, T, E extends Throwable> {
    T apply(F input) throws E;
}
