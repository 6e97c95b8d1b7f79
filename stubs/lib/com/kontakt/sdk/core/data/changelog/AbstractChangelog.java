// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.data.changelog.AbstractChangelog), written from its callers.
package com.kontakt.sdk.core.data.changelog;

import com.kontakt.sdk.core.interfaces.changelog.Changelog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractChangelog<T> implements Changelog<T> {
    private final List<T> added;
    private final List<T> changed;
    private final List<T> removed;
    private final long timestamp;

    protected AbstractChangelog(List<T> added, List<T> changed, List<T> removed, long timestamp) {
        this.added = added;
        this.changed = changed;
        this.removed = removed;
        this.timestamp = timestamp;
    }

    /** Reads the arrays "added", "changed" and "removed" (each element through map) and "timestamp". */
    protected AbstractChangelog(JSONObject json) {
        try {
            this.added = mapAll(json.optJSONArray("added"));
            this.changed = mapAll(json.optJSONArray("changed"));
            this.removed = mapAll(json.optJSONArray("removed"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.timestamp = json.optLong("timestamp");
    }

    protected abstract T map(JSONObject json) throws JSONException;

    private List<T> mapAll(JSONArray array) throws JSONException {
        List<T> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(map(array.getJSONObject(i)));
        }
        return Collections.unmodifiableList(list);
    }

    @Override
    public List<T> getAdded() {
        return added;
    }

    @Override
    public List<T> getChanged() {
        return changed;
    }

    @Override
    public List<T> getRemoved() {
        return removed;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
