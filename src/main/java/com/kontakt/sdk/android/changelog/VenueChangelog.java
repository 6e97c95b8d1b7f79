/*
 * Holds added, changed and removed venues with a timestamp, built either from lists or from JSON;
 * its map hook turns each JSON object into a Venue through Venue.from.
 */
package com.kontakt.sdk.android.changelog;

import com.kontakt.sdk.android.model.Venue;
import com.kontakt.sdk.core.data.changelog.AbstractChangelog;

import java.util.List;

import org.json.JSONObject;

public class VenueChangelog extends AbstractChangelog<Venue> {

    public VenueChangelog(List<Venue> added, List<Venue> changed, List<Venue> removed, long timestamp) {
        super(added, changed, removed, timestamp);
    }

    VenueChangelog(JSONObject json) {
        super(json);
    }

    @Override
    protected Venue map(JSONObject json) {
        return Venue.from(json, false);
    }

    public static VenueChangelog from(JSONObject json) {
        return new VenueChangelog(json);
    }
}
