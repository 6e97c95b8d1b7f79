// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.connection.ServiceConnector), written from its callers.
package com.kontakt.sdk.android.connection;

public interface ServiceConnector {
    void disconnect();
}
