/*
 * Holds search parameters as a map from key to value list and renders them as a URL-encoded form
 * body. Each setter replaces the whole entry for its key, so setting a key twice keeps only the
 * last value. The constructor seeds category, sort, page and size, while site id, language and
 * keyword stay absent until set. toParamStr writes one key=value pair per stored value, joined
 * with &, in HashMap iteration order.
 */
package jp.co.belbetra.lpaca.hmv_api.search;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HMVSearchCondition implements Serializable {
    private static final long serialVersionUID = -1990378289320056516L;

    /**
     * The enum key's toString gives the wire name; each list comes from Arrays.asList and so has a
     * fixed size.
     */
    final private Map<ParamKey, List<String>> paramMap = new HashMap<ParamKey, List<String>>();

    public HMVSearchCondition() {
        // デフォルト値
        setCategory(new String[]{"0"});
        setSort("0");
        setPage(1);
        setSize("20");
    }

    public String toParamStr() {
        List<String> paramList = new ArrayList<String>();
        for (Map.Entry<ParamKey, List<String>> entry : paramMap.entrySet()) {
            for (String value : entry.getValue()) {
                // Only the value is encoded, not the key; a null value comes back from encodeParam
                // as null and is appended as the text null.
                paramList.add(entry.getKey().toString() + "=" + encodeParam(value));
            }
        }
        return StringUtils.join(paramList, "&");
    }

    /**
     * パラメータの値をURLエンコードします。
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Java requires every platform to support UTF-8, so the catch branch that returns the
            // raw value is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void putParamMap(ParamKey key, String... value) {
        // Replaces any earlier list stored for the key.
        paramMap.put(key, Arrays.asList(value));
    }

    /**
     * パラメータ「siteid」を設定します。
     */
    public void setSiteId(String siteid) {
        putParamMap(ParamKey.SITE_ID, siteid);
    }

    /**
     * パラメータ「lang」を設定します。
     */
    public void setLang(String lang) {
        putParamMap(ParamKey.LANG, lang);
    }

    /**
     * パラメータ「keyword」を設定します。
     */
    public void setKeyword(String keyword) {
        putParamMap(ParamKey.KEYWORD, keyword);
    }

    /**
     * パラメータ「category」を設定します。
     */
    public void setCategory(String[] category) {
        // Several categories become one comma-joined value that is then encoded, for example
        // {"1","2"} gives category=1%2C2.
        putParamMap(ParamKey.CATEGORY, StringUtils.join(category, ","));
    }

    /**
     * パラメータ「sort」を設定します。
     */
    public void setSort(String sort) {
        putParamMap(ParamKey.SORT, sort);
    }

    /**
     * パラメータ「page」を設定します。
     */
    public void setPage(int page) {
        putParamMap(ParamKey.PAGE, String.valueOf(page));
    }

    /**
     * パラメータ「size」を設定します。
     */
    public void setSize(String size) {
        putParamMap(ParamKey.SIZE, size);
    }

    /**
     * パラメータ「page」の値をintとして取得します。
     */
    public int getPageInteger() {
        // The constructor always stores a page, and the only setter stores String.valueOf of an
        // int, so the parse succeeds.
        return Integer.parseInt(paramMap.get(ParamKey.PAGE).get(0));
    }

    /**
     * パラメータ「keyword」の値をStringとして取得します。
     */
    public String getKeyword() {
        // The keyword entry exists only after setKeyword has been called; the first value is
        // returned.
        return paramMap.get(ParamKey.KEYWORD).get(0);
    }

    private enum ParamKey {
        SITE_ID("siteid"),
        LANG("lang"),
        KEYWORD("keyword"),
        CATEGORY("category"),
        SORT("sort"),
        PAGE("page"),
        SIZE("size");

        final String keyName;

        ParamKey(String keyName) {
            this.keyName = keyName;
        }

        @Override
        public String toString() {
            return keyName;
        }
    }
}
