// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.data.changelog.AbstractMapChangelog), written from its callers.
package com.kontakt.sdk.core.data.changelog;

import com.kontakt.sdk.core.interfaces.changelog.Changelog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A changelog split into one inner changelog per key. */
public abstract class AbstractMapChangelog<K, T> {
    private final Map<K, Changelog<T>> innerChangelogs;
    private final long timestamp;

    protected AbstractMapChangelog(Map<K, Changelog<T>> innerChangelogs, long timestamp) {
        this.innerChangelogs = innerChangelogs;
        this.timestamp = timestamp;
    }

    /** Reads the JSON as one full changelog and splits it on the element keys named in availableKeys. */
    protected AbstractMapChangelog(JSONObject json, Set<K> availableKeys) throws JSONException {
        Changelog<T> full = extractFullChangelog(json);
        Map<K, Changelog<T>> map = new HashMap<>();
        for (K key : availableKeys) {
            map.put(key, createChangelog(select(full.getAdded(), key), select(full.getChanged(), key),
                    select(full.getRemoved(), key), full.getTimestamp()));
        }
        this.innerChangelogs = Collections.unmodifiableMap(map);
        this.timestamp = full.getTimestamp();
    }

    protected abstract Changelog<T> createChangelog(List<T> added, List<T> changed, List<T> removed, long timestamp);

    protected abstract Changelog<T> extractFullChangelog(JSONObject json) throws JSONException;

    protected abstract K getKeyFromElement(T element);

    private List<T> select(List<T> elements, K key) {
        List<T> selected = new ArrayList<>();
        for (T element : elements) {
            if (key.equals(getKeyFromElement(element))) selected.add(element);
        }
        return selected;
    }
}
