// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.model.Venue), written from its callers.
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.util.JsonUtils;

import java.util.UUID;

import org.json.JSONObject;

public class Venue extends AbstractModel {
    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel parcel) {
            Bundle bundle = parcel.readBundle(Venue.class.getClassLoader());
            return new Venue(bundle.getInt("databaseId"), (UUID) bundle.getSerializable("id"));
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    private final UUID id;

    private Venue(int databaseId, UUID id) {
        super(databaseId);
        this.id = id;
    }

    public static Venue from(JSONObject json, boolean isPublic) {
        return new Venue(-1, JsonUtils.getUUID(json, "id"));
    }

    public UUID getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putInt("databaseId", databaseId);
        bundle.putSerializable("id", id);
        dest.writeBundle(bundle);
    }
}
