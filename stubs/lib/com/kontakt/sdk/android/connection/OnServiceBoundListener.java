// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.connection.OnServiceBoundListener), written from its callers.
package com.kontakt.sdk.android.connection;

public interface OnServiceBoundListener {
    void onServiceBound();
}
