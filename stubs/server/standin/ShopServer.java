/*
 * Stand-in for the shop's app API (https://www.shop.example/appapi/getSearchResultList and getFavoriteItemInfo),
 * the store's (https://www.store.example/appapi/getFavoriteEventInfo) and the app-version API
 * (http://www.music-shop.example/appapi/getAppVersion), written from their callers: HMVSearchCondition /
 * HMVSearchAPILoader / HMVSearchResult, HMVProductCondition / HMVProductAPILoader / HMVProductResult,
 * HMVEventCondition / HMVEventAPILoader / HMVEventResult and MainActivity.checkAppVersion.
 * Requests are form posts (siteid, lang, keyword, category "1,3", sort, page, size / sku "a,b" / seq "a,b");
 * answers are one JSON object: "ErrorCode" (E00000 found, E02000 nothing found, E01001 bad parameter),
 * "resultnum" for a search, and the rows under the keys "0", "1", ... in order.
 * The catalogue, the events and the app version come from data.json ("shop", "appVersion").
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.*;

import static standin.StandIns.M;

final class ShopServer {
    private static final String[] SEARCH_FIELDS = {"sku", "title1", "title2", "artistdesc1", "artistdesc2", "categorycode",
            "formatdesc1", "formatdesc2", "releasedate", "imagepath", "categorydesc1", "categorydesc2", "regularprice"};
    private static final String[] ITEM_FIELDS = {"sku", "title1", "title2", "artistdesc1", "artistdesc2", "formatdesc2",
            "releasedate", "stocknum", "regularprice", "ordertype", "imagepath"};
    private final Map<String, ObjectNode> products = new LinkedHashMap<>();
    private final Map<String, ObjectNode> events = new LinkedHashMap<>();
    volatile String appVersion;

    ShopServer(JsonNode data) {
        appVersion = data.path("appVersion").asText();
        for (JsonNode p : data.path("shop").path("products")) {
            int n = p.path("repeat").asInt(0);
            for (int i = n == 0 ? 0 : 1; i <= n; i++) {
                ObjectNode o = M.createObjectNode();
                String num = String.format("%02d", i);
                for (Iterator<Map.Entry<String, JsonNode>> it = p.fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> f = it.next();
                    o.set(f.getKey(), f.getValue().isTextual() ? M.valueToTree(f.getValue().asText().replace("{n}", num)) : f.getValue());
                }
                o.remove("repeat");
                if (!o.has("imagepath")) o.put("imagepath", "https://www.shop.example/img/" + o.path("sku").asText() + ".png");
                products.put(o.path("sku").asText(), o);
            }
        }
        for (JsonNode e : data.path("shop").path("events")) {
            ObjectNode o = (ObjectNode) e.deepCopy();
            if (!o.has("imagepath")) o.put("imagepath", "https://www.store.example/img/event" + o.path("seq").asText() + ".png");
            events.put(o.path("seq").asText(), o);
        }
    }

    void routes(Map<String, StandIns.Fn> http, Map<String, StandIns.Fn> https) {
        https.put("www.shop.example/appapi/getSearchResultList", r -> search(r.form(null)));
        https.put("www.shop.example/appapi/getFavoriteItemInfo", r -> favouriteItems(r.form(null)));
        https.put("www.store.example/appapi/getFavoriteEventInfo", r -> favouriteEvents(r.form(null)));
        http.put("www.music-shop.example/appapi/getAppVersion", r -> M.createObjectNode().put("Version", appVersion));
    }

    /** Every word of the keyword in the titles, artists or sku; the category among the given codes ("0" = all); then the page. */
    private ObjectNode search(Map<String, String> p) {
        String keyword = p.get("keyword");
        if (keyword == null || keyword.trim().isEmpty()) return answer("E01001");
        List<String> cats = Arrays.asList(p.getOrDefault("category", "0").split(","));
        int page, size;
        try {
            page = Integer.parseInt(p.getOrDefault("page", "1"));
            size = Integer.parseInt(p.getOrDefault("size", "20"));
        } catch (NumberFormatException e) {
            return answer("E01001");
        }
        if (page < 1 || size < 1) return answer("E01001");
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode o : products.values()) {
            if (!cats.contains("0") && !cats.contains(o.path("categorycode").asText())) continue;
            String text = String.join(" ", o.path("sku").asText(), o.path("title1").asText(), o.path("title2").asText(),
                    o.path("artistdesc1").asText(), o.path("artistdesc2").asText()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : keyword.toLowerCase(Locale.ROOT).trim().split("[\\s\u3000]+")) all &= text.contains(w);
            if (all) hits.add(o);
        }
        if ("1".equals(p.get("sort"))) hits.sort((a, b) -> b.path("releasedate").asText().compareTo(a.path("releasedate").asText()));
        if (hits.isEmpty()) return answer("E02000").put("resultnum", "0");
        ObjectNode res = answer("E00000").put("resultnum", String.valueOf(hits.size()));
        int from = Math.min((page - 1) * size, hits.size()), to = Math.min(from + size, hits.size());
        for (int i = from; i < to; i++) res.set(String.valueOf(i - from), pick(hits.get(i), SEARCH_FIELDS));
        return res;
    }

    /** The given skus that the catalogue has, with the stock of the shop named by siteid. */
    private ObjectNode favouriteItems(Map<String, String> p) {
        if (!p.containsKey("sku")) return answer("E01001");
        String site = p.getOrDefault("siteid", "");
        List<ObjectNode> rows = new ArrayList<>();
        for (String sku : p.get("sku").split(",")) {
            ObjectNode o = products.get(sku.trim());
            if (o != null) rows.add(pick(o, ITEM_FIELDS).put("stocknum", o.path("stock").path(site).asInt(0)));
        }
        return rows(rows);
    }

    private ObjectNode favouriteEvents(Map<String, String> p) {
        if (!p.containsKey("seq")) return answer("E01001");
        List<ObjectNode> rows = new ArrayList<>();
        for (String seq : p.get("seq").split(",")) if (events.containsKey(seq.trim())) rows.add(events.get(seq.trim()));
        return rows(rows);
    }

    private static ObjectNode rows(List<ObjectNode> rows) {
        ObjectNode res = answer(rows.isEmpty() ? "E02000" : "E00000");
        for (int i = 0; i < rows.size(); i++) res.set(String.valueOf(i), rows.get(i));
        return res;
    }

    private static ObjectNode answer(String code) {
        return M.createObjectNode().put("ErrorCode", code);
    }

    static ObjectNode pick(JsonNode from, String... fields) {
        ObjectNode o = M.createObjectNode();
        for (String f : fields) if (from.has(f)) o.set(f, from.get(f));
        return o;
    }
}
