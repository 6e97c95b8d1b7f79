// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.model.PublicBeacon), written from its callers.
package com.kontakt.sdk.android.model;

import android.os.Parcel;

import com.kontakt.sdk.core.util.JsonUtils;

import java.util.UUID;

import org.json.JSONObject;

public class PublicBeacon extends AbstractPublicProperty {
    private PublicBeacon(UUID id, UUID sourceId) {
        super(-1, id, sourceId, null);
    }

    /** Reads "id" and "sourceId". */
    public static PublicBeacon from(JSONObject json) {
        return new PublicBeacon(JsonUtils.getUUID(json, "id"), JsonUtils.getUUID(json, "sourceId"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeSerializable(sourceId);
    }
}
