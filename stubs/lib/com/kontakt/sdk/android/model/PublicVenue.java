// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.model.PublicVenue), written from its callers.
package com.kontakt.sdk.android.model;

import android.os.Parcel;

import com.kontakt.sdk.core.util.JsonUtils;

import java.util.UUID;

import org.json.JSONObject;

public class PublicVenue extends AbstractPublicProperty {
    private PublicVenue(UUID id, UUID sourceId) {
        super(-1, id, sourceId, null);
    }

    /** Reads "id" and "sourceId". */
    public static PublicVenue from(JSONObject json) {
        return new PublicVenue(JsonUtils.getUUID(json, "id"), JsonUtils.getUUID(json, "sourceId"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeSerializable(sourceId);
    }
}
