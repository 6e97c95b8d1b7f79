// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.model.IPublicProperty), written from its callers.
package com.kontakt.sdk.core.interfaces.model;

public interface IPublicProperty {
    /** Publication status; the callers name no value. */
    enum Status {
    }
}
