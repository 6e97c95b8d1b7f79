/*
 * Builds the form-style POST body for the event API from a map of parameter keys to value lists.
 * Each setter replaces that key's values, and toParamStr writes one key=value pair per value,
 * joined by &.
 */
package jp.co.belbetra.lpaca.hmv_api.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HMVEventCondition implements Serializable {
    /** SerialVersionUID */
    private static final long serialVersionUID = -3744839805260147936L;

    private enum ParamKey {
        SEQ("seq"),
        SITE_ID("siteid");
        final String keyName;
        ParamKey(String key) {
            this.keyName = key;
        }
        @Override
        public String toString() {
            return keyName;
        }
    }

    /**
     * HashMap keeps no fixed order: setSEQ("12") and setSiteId("3") may give seq=12&siteid=3 or
     * siteid=3&seq=12; an empty map gives an empty string.
     */
    private final Map<ParamKey, List<String>> paramMap = new HashMap<ParamKey, List<String>>();

    public String toParamStr() {
        List<String> paramStrList = new ArrayList<String>();
        for (Map.Entry<ParamKey, List<String>> entry : paramMap.entrySet()) {
            for (String param : entry.getValue()) {
                // Values are written exactly as given, with no URL encoding.
                paramStrList.add(entry.getKey().toString() + "=" + param);
            }
        }

        return StringUtils.join(paramStrList, "&");
    }

    private void putParamMap(ParamKey key, String... values) {
        paramMap.put(key, Arrays.asList(values));
    }

    /** SEQを設定パラメータに追加する */
    public void setSEQ(String seq) {
        putParamMap(ParamKey.SEQ, seq);
    }

    public void setSiteId(String siteId) {
        putParamMap(ParamKey.SITE_ID, siteId);
    }

}
