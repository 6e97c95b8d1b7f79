// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.model.BrowserAction), written from its callers.
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.util.JsonUtils;

import org.json.JSONObject;

/** An action that opens a URL; parcelled without its beacon. */
public class BrowserAction extends AbstractAction<Beacon> implements Parcelable {
    public static final Parcelable.Creator<BrowserAction> CREATOR = new Parcelable.Creator<BrowserAction>() {
        @Override
        public BrowserAction createFromParcel(Parcel parcel) {
            Bundle bundle = parcel.readBundle(BrowserAction.class.getClassLoader());
            return new BrowserAction((Proximity) bundle.getSerializable("proximity"), null, bundle.getString("url"));
        }

        @Override
        public BrowserAction[] newArray(int size) {
            return new BrowserAction[size];
        }
    };

    private final String url;

    private BrowserAction(Proximity proximity, Beacon beacon, String url) {
        super(ActionType.BROWSER, proximity, beacon);
        this.url = url;
    }

    /** Reads "proximity", "url" and the "beacon" object. */
    public static BrowserAction from(JSONObject json, boolean isPublic) {
        JSONObject beacon = json.optJSONObject("beacon");
        return new BrowserAction(proximity(json), beacon == null ? null : Beacon.from(beacon, isPublic),
                JsonUtils.getString(json, "url"));
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("proximity", getProximity());
        bundle.putString("url", url);
        dest.writeBundle(bundle);
    }
}
