// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.model.IAction), written from its callers.
package com.kontakt.sdk.core.interfaces.model;

import com.kontakt.sdk.core.Proximity;

/** An action bound to a beacon (its proximity source) at a proximity. */
public interface IAction<T> {
    enum ActionType {
        CONTENT, BROWSER
    }

    ActionType getType();

    Proximity getProximity();

    T getProximitySource();
}
