// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.util.JsonUtils), written from its callers.
package com.kontakt.sdk.core.util;

import java.util.UUID;

import org.json.JSONObject;

/** Lenient readers: a missing or null key gives the default. */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static boolean hasValue(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key);
    }

    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        return hasValue(json, key) ? json.optString(key) : defaultValue;
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        return hasValue(json, key) ? json.optInt(key, defaultValue) : defaultValue;
    }

    public static UUID getUUID(JSONObject json, String key) {
        return hasValue(json, key) ? UUID.fromString(json.optString(key)) : null;
    }
}
