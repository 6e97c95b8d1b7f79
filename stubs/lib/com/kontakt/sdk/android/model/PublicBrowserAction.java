// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.model.PublicBrowserAction), written from its callers.
package com.kontakt.sdk.android.model;

import org.json.JSONObject;

public class PublicBrowserAction extends AbstractAction<PublicBeacon> {
    private PublicBrowserAction(JSONObject json, JSONObject beacon) {
        super(ActionType.BROWSER, proximity(json), beacon == null ? null : PublicBeacon.from(beacon));
    }

    /** Reads "proximity" and the "beacon" object. */
    public static PublicBrowserAction from(JSONObject json) {
        return new PublicBrowserAction(json, json.optJSONObject("beacon"));
    }
}
