/*
 * Holds added, changed and removed beacons with a timestamp, built either from lists or from JSON;
 * its map hook turns each JSON object into a Beacon through Beacon.from.
 */
package com.kontakt.sdk.android.changelog;

import com.kontakt.sdk.android.model.Beacon;
import com.kontakt.sdk.core.data.changelog.AbstractChangelog;

import java.util.List;

import org.json.JSONObject;

public class BeaconChangelog extends AbstractChangelog<Beacon> {

    public BeaconChangelog(List<Beacon> added, List<Beacon> changed, List<Beacon> removed, long timestamp) {
        super(added, changed, removed, timestamp);
    }

    BeaconChangelog(JSONObject json) {
        super(json);
    }

    @Override
    protected Beacon map(JSONObject json){
        return Beacon.from(json, false);
    }

    public static BeaconChangelog from(JSONObject json) {
        return new BeaconChangelog(json);
    }
}
