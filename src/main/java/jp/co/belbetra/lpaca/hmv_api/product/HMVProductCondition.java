/*
 * Collects API request parameters and renders them as the loader's POST body. Each setter replaces
 * any earlier values for its key. toParamStr emits one key=value pair per value, joined with '&',
 * in the hash map's iteration order, with each value inserted as given.
 */
package jp.co.belbetra.lpaca.hmv_api.product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HMVProductCondition implements Serializable {
  private static final long serialVersionUID = -3744839805260147936L;

  /**
   * Each key maps to its whole value list, and putting the same key again overwrites that list.
   */
  private final Map<ParamKey, List<String>> paramMap = new HashMap<>();

  public String toParamStr() {
    List<String> elemList = new ArrayList<>();

    for (Map.Entry<ParamKey, List<String>> param : paramMap.entrySet()) {
      for (String paramItem : param.getValue()) {
        // For example, SKU 123 and site ID s produce "sku=123&siteid=s", with the pairs in either
        // order.
        String entStr = param.getKey().toString() + "=" + paramItem;

        elemList.add(entStr);
      }
    }

    return StringUtils.join(elemList, "&");
  }

  private void putParamMap(ParamKey key, String... params) {
    paramMap.put(key, Arrays.asList(params));
  }

  public void setSKU(String sku) {
    putParamMap(ParamKey.SKU, sku);
  }

  //  サイトID選択
  public void setSiteId(String siteId) {
    putParamMap(ParamKey.SITE_ID, siteId);
  }

  private enum ParamKey {
      SKU("sku"),
      SITE_ID("siteid");

    final String keyName;

    ParamKey(String keyName) {
      this.keyName = keyName;
    }

    @Override
    public String toString() {
      return this.keyName;
    }
  }
}
