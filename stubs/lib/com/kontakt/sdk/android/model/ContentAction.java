// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.model.ContentAction), written from its callers.
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.http.FileData;

import org.json.JSONObject;

/** An action that shows a file; parcelled without its beacon. */
public class ContentAction extends AbstractAction<Beacon> implements Parcelable {
    public static final Parcelable.Creator<ContentAction> CREATOR = new Parcelable.Creator<ContentAction>() {
        @Override
        public ContentAction createFromParcel(Parcel parcel) {
            Bundle bundle = parcel.readBundle(ContentAction.class.getClassLoader());
            byte[] bytes = bundle.getByteArray("file");
            return new ContentAction((Proximity) bundle.getSerializable("proximity"), null,
                    bytes == null ? null : FileData.fromBytes(bytes));
        }

        @Override
        public ContentAction[] newArray(int size) {
            return new ContentAction[size];
        }
    };

    private final FileData fileData;

    private ContentAction(Proximity proximity, Beacon beacon, FileData fileData) {
        super(ActionType.CONTENT, proximity, beacon);
        this.fileData = fileData;
    }

    public static ContentAction from(JSONObject json, boolean isPublic) {
        return from(json, isPublic, null);
    }

    /** Reads "proximity" and the "beacon" object; the file comes separately. */
    public static ContentAction from(JSONObject json, boolean isPublic, FileData fileData) {
        JSONObject beacon = json.optJSONObject("beacon");
        return new ContentAction(proximity(json), beacon == null ? null : Beacon.from(beacon, isPublic), fileData);
    }

    public FileData getFileData() {
        return fileData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("proximity", getProximity());
        bundle.putByteArray("file", fileData == null ? null : fileData.getBytes());
        dest.writeBundle(bundle);
    }
}
