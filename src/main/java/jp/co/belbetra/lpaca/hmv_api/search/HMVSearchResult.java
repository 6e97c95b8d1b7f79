/*
 * Serves both as the Gson deserializer and as the result it fills: deserialize writes into the
 * instance it was called on and returns that instance. The top-level JSON object carries the error
 * code and the result count under named keys, and the items under keys made only of decimal
 * digits. Each item is parsed into an item object by Gson's default field mapping, and all other
 * keys are ignored.
 */
package jp.co.belbetra.lpaca.hmv_api.search;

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

public class HMVSearchResult implements JsonDeserializer<HMVSearchResult> {

    public String errorCode;
    public String resultNum;
    public List<HMVSearchResultItem> searchResultItemList;

    @Override
    public HMVSearchResult deserialize(JsonElement jsonElement, Type type
        , JsonDeserializationContext jsonDeserializationContext) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        HMVSearchResultItem searchResultItem = null;
        // Reset on every call so that items from an earlier parse do not remain.
        searchResultItemList = new ArrayList<HMVSearchResultItem>();

        for (Map.Entry<String, JsonElement> row : jsonObject.entrySet()) {
            Key key = Key.toKeyObj(row.getKey());
            // Names not in the key table map to UNKNOWN and fall into the default branch.
            switch (key) {
                case RESULT_NUM:
                    resultNum = row.getValue().getAsString();
                    break;
                case ERROR_CODE:
                    errorCode = row.getValue().getAsString();
                    break;
                default:
                    // The digit key is used as the list position, so keys must arrive with each
                    // index at most the current size, as in 0, 1, 2; a key 1 arriving before 0
                    // throws IndexOutOfBoundsException.
                    if (NumberUtils.isDigits(row.getKey())) {
                        searchResultItem = jsonDeserializationContext.deserialize(row.getValue(), HMVSearchResultItem.class);
                        searchResultItemList.add(Integer.parseInt(row.getKey()), searchResultItem);
                    }
                    break;
            }
        }

        return this;
    }

    public enum Key {
        ERROR_CODE("ErrorCode"),
        RESULT_NUM("resultnum"),
        UNKNOWN("unknown");

        /**
         * Filled once when the enum loads; it also maps the literal name unknown to UNKNOWN.
         */
        private final static Map<String, Key> keyMap = new HashMap<String, Key>();

        static {
            for (Key key : Key.values()) {
                keyMap.put(key.keyName, key);
            }
        }

        final String keyName;

        Key(String keyName) {
            this.keyName = keyName;
        }

        /**
         * Matches names exactly, case included, and returns UNKNOWN for any other name or null.
         */
        static Key toKeyObj(String targetName) {
            Key result = UNKNOWN;
            if (keyMap.containsKey(targetName)) {
                result = keyMap.get(targetName);
            }
            return result;
        }
    }
}
