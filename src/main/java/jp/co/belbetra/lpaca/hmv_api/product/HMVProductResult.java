/*
 * Acts both as the reply model and as its own Gson deserializer. deserialize walks the top-level
 * JSON object, stores the ErrorCode value and turns each digit-only key's value into a product
 * item through the default context. Any other key is ignored.
 */
package jp.co.belbetra.lpaca.hmv_api.product;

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

public class HMVProductResult implements JsonDeserializer<HMVProductResult> {
  public String errorCode;
  public List<HMVProductItem> resultList;

  @Override
  public HMVProductResult deserialize(JsonElement jElem, Type typeOfSrc, JsonDeserializationContext context) {
    JsonObject jsonObject = jElem.getAsJsonObject();

    // A new list is created on every call, so a reply with no numeric keys gives an empty list,
    // not null.
    resultList = new ArrayList<>();

    for (Map.Entry<String, JsonElement> recvParam : jsonObject.entrySet()) {
      Key key = Key.toKeyObj(recvParam.getKey());
      switch (key) {
        case ERROR_CODE:
          errorCode = recvParam.getValue().getAsString();
          break;
        default:
          // Only keys accepted by NumberUtils.isDigits become items; any other unknown key is skipped.
          if (NumberUtils.isDigits(recvParam.getKey())) {
            HMVProductItem item = context.deserialize(recvParam.getValue(), HMVProductItem.class);
            resultList.add(item);
          }
          break;
      }
    }

    // Returns the registered adapter instance itself, filled in place, rather than a new object.
    return this;
  }

  public enum Key {
    ERROR_CODE("ErrorCode"),
    UNKNOWN("unknown");

    private static final Map<String, Key> keyMap = new HashMap<>();

    static {
      for (Key v : Key.values()) {
        keyMap.put(v.keyName, v);
      }
    }

    final String keyName;

    Key(String keyName) {
      this.keyName = keyName;
    }

    static Key toKeyObj(String keyStr) {
      // Names without a mapping fall back to UNKNOWN, which sends them to the digit check in
      // deserialize.
      return keyMap.containsKey(keyStr) ? keyMap.get(keyStr) : UNKNOWN;
    }
  }
}
