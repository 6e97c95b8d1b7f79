/*
 * Keeps one action changelog per UUID key, where an action's key is the id of its proximity source
 * beacon. It fills three base-class hooks: building an inner ActionChangelog from lists, parsing
 * one from JSON, and deriving an element's key; its JSON constructor also takes the set of allowed
 * keys.
 */
package com.kontakt.sdk.android.changelog;

import com.kontakt.sdk.android.model.Beacon;
import com.kontakt.sdk.core.data.changelog.AbstractMapChangelog;
import com.kontakt.sdk.core.interfaces.changelog.Changelog;
import com.kontakt.sdk.core.interfaces.model.IAction;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionMapChangelog extends AbstractMapChangelog<UUID, IAction<Beacon>> {

    public ActionMapChangelog(Map<UUID, Changelog<IAction<Beacon>>> innerChangelogs, long timestamp) {
        super(innerChangelogs, timestamp);
    }

    ActionMapChangelog(JSONObject json, Set<UUID> availableKeys) throws JSONException {
        super(json, availableKeys);
    }

    @Override
    protected Changelog<IAction<Beacon>> createChangelog(List<IAction<Beacon>> added,
        List<IAction<Beacon>> changed, List<IAction<Beacon>> removed, long timestamp) {
        return new ActionChangelog(added, changed, removed, timestamp);
    }

    @Override
    protected Changelog<IAction<Beacon>> extractFullChangelog(JSONObject json) {
        // Parses the whole JSON object as a single action changelog.
        return ActionChangelog.from(json);
    }

    @Override
    protected UUID getKeyFromElement(IAction<Beacon> action) {
        // Two actions on the same beacon yield the same UUID key.
        return action.getProximitySource().getId();
    }

    public static ActionMapChangelog from(JSONObject json, Set<UUID> availableKeys) throws JSONException {
        return new ActionMapChangelog(json, availableKeys);
    }

}
