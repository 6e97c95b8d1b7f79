// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.model.AbstractModel), written from its callers.
package com.kontakt.sdk.android.model;

import android.os.Parcelable;

/** A parcelable model with its local database id. */
public abstract class AbstractModel implements Parcelable {
    protected final int databaseId;

    protected AbstractModel(int databaseId) {
        this.databaseId = databaseId;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
