/*
 * Deserializes the event API response with Gson: each instance is registered as its own type
 * adapter, fills errorCode and a fresh resultList, and returns itself.
 */
package jp.co.belbetra.lpaca.hmv_api.event;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads "ErrorCode" and treats every other top-level key that passes NumberUtils.isDigits as one
 * event item.
 */
public class HMVEventResult implements JsonDeserializer<HMVEventResult> {

    public enum Key {
        ERROR_CODE("ErrorCode"), UNKNOWN("unknown");

        /**
         * Maps JSON key names to constants; toKeyObj returns UNKNOWN for any unlisted name.
         */
        private static final Map<String, Key> keyMap = new HashMap<String, Key>();

        final String keyName;

        static {
            for (Key key : Key.values()) {
                keyMap.put(key.keyName, key);
            }
        }

        Key(String key) {
            this.keyName = key;
        }

        static Key toKeyObj(String str) {
            return (keyMap.containsKey(str)) ? keyMap.get(str) : UNKNOWN;
        }
    }

    public String errorCode;
    public List<HMVEventItem> resultList;

    @Override
    public HMVEventResult deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) {

        JsonObject jsonObj = json.getAsJsonObject();

        // resultList is rebuilt on each call, while errorCode keeps its earlier value, null on a
        // new instance, when the response has no ErrorCode.
        resultList = new ArrayList<HMVEventItem>();
        for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {

            Key key = Key.toKeyObj(entry.getKey());

            switch (key) {
            case ERROR_CODE:
                errorCode = entry.getValue().getAsString();
                break;

            default:
                // For {"ErrorCode":"0","1":{...},"2":{...},"count":2} this gives errorCode "0" and
                // two items; "count" and any other non-digit key, the empty key included, are
                // skipped.
                if(NumberUtils.isDigits(entry.getKey())) {
                    HMVEventItem item = context.deserialize(entry.getValue(),
                            HMVEventItem.class);
                    resultList.add(item);
                }
                break;
            }
        }
        return this;
    }
}
