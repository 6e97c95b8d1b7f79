// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.model.IManager), written from its callers.
package com.kontakt.sdk.core.interfaces.model;

public interface IManager {
    enum Role {
        SUPERUSER
    }
}
