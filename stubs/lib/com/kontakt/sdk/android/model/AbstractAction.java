// Part of the Kontakt SDK stand-in (the common part of its action models), written from their callers.
package com.kontakt.sdk.android.model;

import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.interfaces.model.IAction;
import com.kontakt.sdk.core.util.JsonUtils;

import org.json.JSONObject;

abstract class AbstractAction<B> implements IAction<B> {
    private final ActionType type;
    private final Proximity proximity;
    private final B proximitySource;

    AbstractAction(ActionType type, Proximity proximity, B proximitySource) {
        this.type = type;
        this.proximity = proximity;
        this.proximitySource = proximitySource;
    }

    /** The JSON's "proximity" name, or null. */
    static Proximity proximity(JSONObject json) {
        String name = JsonUtils.getString(json, "proximity");
        return name == null ? null : Proximity.valueOf(name);
    }

    @Override
    public ActionType getType() {
        return type;
    }

    @Override
    public Proximity getProximity() {
        return proximity;
    }

    @Override
    public B getProximitySource() {
        return proximitySource;
    }
}
