/*
 * Keeps one beacon changelog per UUID key, where a beacon's key is the id of its venue, so all
 * beacons of one venue share a key. It fills the base-class hooks by building BeaconChangelog
 * instances from lists or from JSON, and its JSON constructor also takes the set of allowed keys.
 */
package com.kontakt.sdk.android.changelog;

import com.kontakt.sdk.android.model.Beacon;
import com.kontakt.sdk.core.data.changelog.AbstractMapChangelog;
import com.kontakt.sdk.core.interfaces.changelog.Changelog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconMapChangelog extends AbstractMapChangelog<UUID, Beacon> {

    public BeaconMapChangelog(Map<UUID, Changelog<Beacon>> innerChangelogs, long timestamp) {
        super(innerChangelogs, timestamp);
    }

    BeaconMapChangelog(JSONObject json, Set<UUID> availableKeys) throws JSONException {
        super(json, availableKeys);
    }

    @Override
    protected Changelog<Beacon> createChangelog(List<Beacon> added, List<Beacon> changed,
            List<Beacon> removed, long timestamp) {
        return new BeaconChangelog(added, changed, removed, timestamp);
    }

    @Override
    protected Changelog<Beacon> extractFullChangelog(JSONObject json){
        return BeaconChangelog.from(json);
    }

    @Override
    protected UUID getKeyFromElement(Beacon beacon) {
        // Every beacon passed here needs a non-null venue.
        return beacon.getVenue().getId();
    }

    public static BeaconMapChangelog from(JSONObject json, Set<UUID> availableKeys) throws JSONException {
        return new BeaconMapChangelog(json, availableKeys);
    }
}
