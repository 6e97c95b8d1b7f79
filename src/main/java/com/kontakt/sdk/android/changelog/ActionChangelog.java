/*
 * Holds added, changed and removed beacon actions with a timestamp, built either from lists or
 * from JSON; its map hook picks the concrete action class from the actionType field.
 */
package com.kontakt.sdk.android.changelog;

import com.kontakt.sdk.android.model.Beacon;
import com.kontakt.sdk.android.model.BrowserAction;
import com.kontakt.sdk.android.model.ContentAction;
import com.kontakt.sdk.core.data.changelog.AbstractChangelog;
import com.kontakt.sdk.core.interfaces.model.IAction;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionChangelog extends AbstractChangelog<IAction<Beacon>> {

    public ActionChangelog(List<IAction<Beacon>> added, List<IAction<Beacon>> changed, List<IAction<Beacon>> removed, long timestamp) {
        super(added, changed, removed, timestamp);
    }

    ActionChangelog(JSONObject json) {
        super(json);
    }

    @Override
    protected IAction<Beacon> map(JSONObject json) throws JSONException {
        // getString fails with JSONException when actionType is absent; "BROWSER" yields a
        // BrowserAction, "CONTENT" a ContentAction, and any other value returns null.
        String type = json.getString("actionType");
        if ("BROWSER".equals(type)) {
            return BrowserAction.from(json,false);
        } else if ("CONTENT".equals(type)) {
            return ContentAction.from(json,false);
        }
        return null;
    }

    public static ActionChangelog from(JSONObject json) {
        return new ActionChangelog(json);
    }
}
