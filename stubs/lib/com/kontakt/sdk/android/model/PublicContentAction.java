// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.model.PublicContentAction), written from its callers.
package com.kontakt.sdk.android.model;

import org.json.JSONObject;

public class PublicContentAction extends AbstractAction<PublicBeacon> {
    private PublicContentAction(JSONObject json, JSONObject beacon) {
        super(ActionType.CONTENT, proximity(json), beacon == null ? null : PublicBeacon.from(beacon));
    }

    /** Reads "proximity" and the "beacon" object. */
    public static PublicContentAction from(JSONObject json) {
        return new PublicContentAction(json, json.optJSONObject("beacon"));
    }
}
