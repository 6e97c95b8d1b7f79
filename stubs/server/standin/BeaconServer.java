/*
 * Stand-in for the beacon/content SDK's server: the REST API at https://api.beacon.example (paths as EBPSdkIF
 * writes them) and the MQTT topics the SDK uses through the broker at tcp://api.beacon.example:1883.
 * Written from the callers: EBPManager, EBPDeviceManager, EBPTracker, EBPNavigationManager, request/* (every
 * request carries appKey, t and digest = sha256hex(appKey + t + Skey), checked here against data.json's key)
 * and response/* with the model beans (answers hold only the members those beans have, since the SDK's
 * ObjectMapper fails on unknown ones; dates as "yyyy-MM-dd HH:mm:ss", the mapper's format).
 * Data from data.json: sdk, locales, beacons, contents (with the beacons that give them and an optional
 * attribute target), campaigns, pushAreas, questions, facilities, nodes, edges. Devices and logs live in memory.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.*;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

import static standin.StandIns.M;
import static standin.ShopServer.pick;

final class BeaconServer {
    private static final String HOST = "api.beacon.example";
    private static final String[] CONTENT = {"contentId", "contentName", "contentDescription", "contentContent", "contentURL1",
            "contentURL2", "contentStartAt", "contentEndAt", "contentType"};
    private static final String[] BEACON = {"beaconId", "beaconName", "uuid", "major", "minor", "proximity", "actions",
            "placeType", "facilityId", "localName", "moduleId"};
    private static final String[] NODE = {"nodeId", "nodeName", "facilityId", "floorId", "beaconId"};
    private static final String[] AREA = {"areaId", "areaName", "polygons", "messageTitle", "messageBody"};
    private final JsonNode d, sdk;
    private final Map<String, ObjectNode> devices = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, Integer>> graph = new HashMap<>();
    final Mqtt mqtt = new Mqtt();

    BeaconServer(JsonNode data) {
        d = data;
        sdk = data.path("sdk");
        for (JsonNode e : d.path("edges")) {
            int a = e.get(0).asInt(), b = e.get(1).asInt(), w = e.get(2).asInt();
            graph.computeIfAbsent(a, k -> new HashMap<>()).put(b, w);
            graph.computeIfAbsent(b, k -> new HashMap<>()).put(a, w);
        }
    }

    synchronized void reset() {
        devices.clear();
    }

    synchronized JsonNode devices() {
        return M.valueToTree(devices.values());
    }

    void routes(Map<String, StandIns.Fn> r) {
        api(r, "/v1/ebp/authAppKey", q -> {
            ObjectNode o = ok();
            o.setAll((ObjectNode) sdk.deepCopy());
            o.remove(Arrays.asList("appKey", "skey", "digestWindowSec"));
            return o.set("UUIDs", M.valueToTree(uuids()));
        });
        api(r, "/v1/ebp/getLocales", q -> ok().set("locales", all("locales", "localeId", "localeDefault", "localeStrings")));
        api(r, "/v1/ebp/getCampaigns", q -> {
            ArrayNode a = M.createArrayNode();
            for (JsonNode c : d.path("campaigns")) if (!past(c.path("campaignEndAt").asText())) a.add(c.deepCopy());
            return ok().set("campaigns", local(a, q.path("localeId")));
        });
        api(r, "/v1/ebp/getContents", q -> ok().set("contents", contents(q, null)));
        api(r, "/v1/ebp/getContent", q -> ok().set("contents", contents(q, beacon(q.path("beaconId").asInt()).path("beaconId").asInt())));
        api(r, "/v1/ebp/getBeacons", q -> ok().set("beacons", all("beacons", BEACON)));
        api(r, "/v1/ebp/getPushAreas", q -> ok().set("areas", all("pushAreas", AREA)));
        api(r, "/v1/ebp/getPushArea", q -> {
            double lat = num(q.path("lat").asText()), lon = num(q.path("lon").asText());
            for (JsonNode p : d.path("pushAreas")) if (inside(p.path("polygons").asText(), lat, lon)) return ok().set("area", pick(p, AREA));
            return ok().putNull("area");
        });
        api(r, "/v1/ebp/getAttributes", q -> ok().set("questions", questions(lang(q.path("localeId")))));
        api(r, "/v1/ebpDevice/getDeviceInfo", q -> {
            synchronized (this) {
                ObjectNode dev = devices.get(q.path("deviceId").asText());
                if (dev == null) throw new StandIns.Fail(404, "unknown device " + q.path("deviceId").asText());
                return ok().setAll(pick(dev, "deviceId", "deviceToken", "deviceName", "UUID", "attributes"));
            }
        });
        api(r, "/v1/ebpDevice/updateDeviceInfo", q -> ok().setAll(pick(update(q), "deviceId", "deviceToken", "deviceName", "UUID", "attributes")));
        for (String log : new String[]{"trackActionLogs", "trackBeaconLogs", "trackContentUseLogs"}) api(r, "/v1/ebp/" + log, q -> ok());
        api(r, "/v1/ebpNavigation/getFacilities", q -> ok().set("facilities", d.path("facilities")));
        api(r, "/v1/ebpNavigation/getNodes", q -> ok().set("nodes", nodes(q, false)));
        api(r, "/v1/ebpNavigation/getGoals", q -> ok().set("goals", nodes(q, true)));
        api(r, "/v1/ebpNavigation/getBeaconNode", q -> ok().set("node", beaconNode(q.path("beaconId").asInt())));
        api(r, "/v1/ebpNavigation/getRoute", q -> ok().set("route", route(q.path("startNodeId").asInt(), q.path("endNodeId").asInt())));
    }

    private interface Api { JsonNode apply(JsonNode request) throws Exception; }

    private void api(Map<String, StandIns.Fn> r, String path, Api fn) {
        r.put(HOST + path, q -> {
            if (!"POST".equals(q.method)) throw new StandIns.Fail(405, "POST only");
            verify(q.json());
            StandIns.log(q.via, HOST, path, q.json());
            return fn.apply(q.json());
        });
    }

    private ArrayNode all(String key, String... fields) {
        ArrayNode a = M.createArrayNode();
        for (JsonNode n : d.path(key)) a.add(pick(n, fields));
        return a;
    }

    private static ObjectNode ok() {
        return M.createObjectNode().put("resultCode", 0).put("resultMess", "success");
    }

    /** The request's digest must be sha256hex(appKey + t + Skey) with this app's key, and t near the server's clock. */
    void verify(JsonNode q) {
        String appKey = q.path("appKey").asText(), digest = q.path("digest").asText();
        long t = q.path("t").asLong();
        if (!sdk.path("appKey").asText().equals(appKey)) throw new StandIns.Fail(401, "unknown appKey");
        if (!sha256(appKey + t + sdk.path("skey").asText()).equals(digest)) throw new StandIns.Fail(401, "digest mismatch");
        long window = sdk.path("digestWindowSec").asLong(0);
        if (window > 0 && Math.abs(System.currentTimeMillis() / 1000 - t) > window) throw new StandIns.Fail(401, "digest expired");
    }

    static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> uuids() {
        List<String> u = new ArrayList<>();
        for (JsonNode b : d.path("beacons")) if (!u.contains(b.path("uuid").asText())) u.add(b.path("uuid").asText());
        return u;
    }

    private JsonNode beacon(int id) {
        for (JsonNode b : d.path("beacons")) if (b.path("beaconId").asInt() == id) return b;
        throw new StandIns.Fail(404, "unknown beacon " + id);
    }

    /** All contents (beaconId null), or those the beacon gives that run now; both only where the device meets the target. */
    private ArrayNode contents(JsonNode q, Integer beaconId) {
        ObjectNode dev;
        synchronized (this) { dev = devices.get(q.path("deviceId").asText()); }
        ArrayNode a = M.createArrayNode();
        for (JsonNode c : d.path("contents")) {
            if (beaconId != null) {
                boolean given = false;
                for (JsonNode b : c.path("beacons")) given |= b.asInt() == beaconId;
                if (!given || past(c.path("contentEndAt").asText()) || !past(c.path("contentStartAt").asText())) continue;
            }
            if (targeted(c.path("target"), dev)) a.add(pick(c, CONTENT).put("contentContent", c.path("contentContent").asText()).put("contentURL2", c.path("contentURL2").asText()));
        }
        return local(a, q.path("localeId"));
    }

    /** A target {"attrId":[answerIds]} is met when the device answered one of the ids for every attribute named. */
    private static boolean targeted(JsonNode target, JsonNode dev) {
        for (Iterator<Map.Entry<String, JsonNode>> it = target.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> t = it.next();
            boolean met = false;
            if (dev != null) for (JsonNode at : dev.path("attributes"))
                if (at.path("attrId").asText().equals(t.getKey())) for (JsonNode ans : at.path("answerId")) for (JsonNode want : t.getValue()) met |= ans.asInt() == want.asInt();
            if (!met) return false;
        }
        return true;
    }

    private static boolean past(String when) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(when).before(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    // ---- texts by locale: a value {"ja":..,"en":..} becomes the text of the request's locale (else the default one) ----

    private String lang(JsonNode localeId) {
        String def = "";
        for (JsonNode l : d.path("locales")) {
            if (!localeId.isNull() && !localeId.isMissingNode() && l.path("localeId").asInt() == localeId.asInt()) return l.path("lang").asText();
            if (l.path("localeDefault").asInt() == 1) def = l.path("lang").asText();
        }
        return def;
    }

    private ArrayNode local(ArrayNode a, JsonNode localeId) {
        String lang = lang(localeId);
        for (JsonNode o : a) {
            for (Iterator<Map.Entry<String, JsonNode>> it = o.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> f = it.next();
                if (f.getValue().isObject()) f.setValue(f.getValue().has(lang) ? f.getValue().get(lang) : f.getValue().elements().next());
            }
        }
        return a;
    }

    /** The questions with answers [id, ja, en] as {answerId, answerBody} in the locale's language. */
    private ArrayNode questions(String lang) {
        int col = "en".equals(lang) ? 2 : 1;
        ArrayNode a = M.createArrayNode();
        for (JsonNode q : d.path("questions")) {
            ArrayNode answers = M.createArrayNode();
            for (JsonNode ans : q.path("answers")) answers.addObject().put("answerId", ans.get(0).asInt()).put("answerBody", ans.get(col).asText());
            a.addObject().put("attrId", q.path("attrId").asInt()).set("answers", answers);
        }
        return a;
    }

    // ---- devices ----

    /** Registers a device (no or unknown deviceId) or updates it; attributes are checked against the questions and merged by attrId. */
    private synchronized ObjectNode update(JsonNode q) {
        ArrayNode attrs = M.createArrayNode();
        for (JsonNode at : q.path("attributes")) {
            JsonNode question = null;
            for (JsonNode qu : d.path("questions")) if (qu.path("attrId").asInt() == at.path("attrId").asInt()) question = qu;
            if (question == null) throw new StandIns.Fail(400, "unknown attrId " + at.path("attrId"));
            ArrayNode ids = M.createArrayNode();
            for (JsonNode id : at.path("answerId")) {
                boolean known = false;
                for (JsonNode ans : question.path("answers")) known |= ans.get(0).asInt() == id.asInt();
                if (known) ids.add(id.asInt());
                else if (id.asInt() != -1) throw new StandIns.Fail(400, "unknown answerId " + id + " for attrId " + at.path("attrId"));
            }
            attrs.addObject().put("attrId", at.path("attrId").asInt()).set("answerId", ids);
        }
        String id = q.path("deviceId").asText("");
        if (id.isEmpty()) id = String.format("dev-%04d", devices.size() + 1);
        ObjectNode dev = devices.computeIfAbsent(id, k -> M.createObjectNode().put("deviceId", k).put("UUID", UUID.randomUUID().toString()));
        for (String f : new String[]{"deviceToken", "deviceName", "platform", "sys_ver", "sys_model", "locale"}) if (q.hasNonNull(f)) dev.set(f, q.get(f));
        ArrayNode merged = M.createArrayNode();
        for (JsonNode old : dev.path("attributes")) {
            boolean replaced = false;
            for (JsonNode n : attrs) replaced |= n.path("attrId").asInt() == old.path("attrId").asInt();
            if (!replaced) merged.add(old);
        }
        merged.addAll(attrs);
        dev.set("attributes", merged);
        return dev.deepCopy();
    }

    // ---- push areas: polygons "((lat lon, lat lon, ...)),((...))"; values beyond degrees are 1/36000 units as the SDK reads them ----

    static boolean inside(String polygons, double lat, double lon) {
        for (String poly : polygons.split("\\)+\\s*,")) {
            List<double[]> pts = new ArrayList<>();
            for (String p : poly.replace("(", "").replace(")", "").split(",")) {
                String[] ll = p.trim().split("\\s+");
                if (ll.length == 2) pts.add(new double[]{deg(num(ll[0]), 90), deg(num(ll[1]), 180)});
            }
            boolean in = false;
            for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
                double[] a = pts.get(i), b = pts.get(j);
                if ((a[1] > lon) != (b[1] > lon) && lat < (b[0] - a[0]) * (lon - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
            }
            if (in) return true;
        }
        return false;
    }

    private static double deg(double v, double max) {
        return Math.abs(v) > max ? v / 36000 : v;
    }

    private static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { throw new StandIns.Fail(400, "not a number: " + s); }
    }

    // ---- navigation ----

    private ArrayNode nodes(JsonNode q, boolean goals) {
        ArrayNode a = M.createArrayNode();
        for (JsonNode n : d.path("nodes"))
            if (n.path("facilityId").asInt() == q.path("facilityId").asInt() && n.path("floorId").asInt() == q.path("floorId").asInt()
                    && (!goals || n.path("goal").asBoolean())) a.add(pick(n, NODE));
        return a;
    }

    private JsonNode node(int id) {
        for (JsonNode n : d.path("nodes")) if (n.path("nodeId").asInt() == id) return pick(n, NODE);
        throw new StandIns.Fail(404, "unknown node " + id);
    }

    private JsonNode beaconNode(int beaconId) {
        for (JsonNode n : d.path("nodes")) if (n.path("beaconId").asInt(-1) == beaconId) return pick(n, NODE);
        throw new StandIns.Fail(404, "no node for beacon " + beaconId);
    }

    /** The shortest way over the edges (Dijkstra) as [{routeNo:1,node:start}, ..., {routeNo:n,node:end}]; [] when none. */
    private ArrayNode route(int from, int to) {
        node(from);
        node(to);
        Map<Integer, Integer> dist = new HashMap<>(), prev = new HashMap<>();
        PriorityQueue<int[]> open = new PriorityQueue<>((x, y) -> Integer.compare(x[1], y[1]));
        dist.put(from, 0);
        open.add(new int[]{from, 0});
        while (!open.isEmpty()) {
            int[] cur = open.poll();
            if (cur[1] > dist.get(cur[0])) continue;
            for (Map.Entry<Integer, Integer> e : graph.getOrDefault(cur[0], new HashMap<>()).entrySet()) {
                int nd = cur[1] + e.getValue();
                if (nd < dist.getOrDefault(e.getKey(), Integer.MAX_VALUE)) {
                    dist.put(e.getKey(), nd);
                    prev.put(e.getKey(), cur[0]);
                    open.add(new int[]{e.getKey(), nd});
                }
            }
        }
        List<Integer> path = new ArrayList<>();
        if (dist.containsKey(to)) for (Integer n = to; n != null; n = prev.get(n)) path.add(0, n);
        ArrayNode a = M.createArrayNode();
        for (int i = 0; i < path.size(); i++) a.addObject().put("routeNo", i + 1).set("node", node(path.get(i)));
        return a;
    }

    // ---- MQTT: answers the SDK's request topics and keeps the logs published to it ----

    final class Mqtt implements MqttCallbackExtended {
        private static final String TOPICS = "/q1/ebp/getContent/+ /q1/ebpNavigation/getBeaconNode/+ /q1/ebp/trackBeaconLogs/# /q1/ebp/trackActionLogs/#";
        private MqttAsyncClient client;

        void start(String broker) throws Exception {
            client = new MqttAsyncClient(broker, "standin-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions o = new MqttConnectOptions();
            o.setCleanSession(true);
            o.setAutomaticReconnect(true);
            client.connect(o).waitForCompletion(5000);
            subscribe().waitForCompletion(5000);
        }

        private IMqttToken subscribe() throws MqttException {
            return client.subscribe(TOPICS.split(" "), new int[]{2, 2, 2, 2});
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            try {
                if (reconnect) subscribe();
            } catch (MqttException ignored) {
                // the next reconnect tries again
            }
        }

        void stop() {
            try {
                if (client != null) { client.disconnect().waitForCompletion(2000); client.close(); }
            } catch (Exception ignored) {
                // already gone
            }
            client = null;
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            JsonNode q;
            try {
                q = M.readTree(message.getPayload());
            } catch (Exception e) {
                return;
            }
            boolean content = topic.startsWith("/q1/ebp/getContent/"), node = topic.startsWith("/q1/ebpNavigation/getBeaconNode/");
            JsonNode res;
            try {
                verify(q);
                StandIns.log("mqtt", HOST, topic, q);
                if (content) res = ok().set("contents", contents(q, beacon(q.path("beaconId").asInt()).path("beaconId").asInt()));
                else if (node) res = ok().set("node", beaconNode(q.path("beaconId").asInt()));
                else return;
            } catch (Exception e) {
                if (!content && !node) return;
                res = M.createObjectNode().put("resultCode", e instanceof StandIns.Fail ? ((StandIns.Fail) e).status : 500).put("resultMess", e.getMessage());
            }
            String reply = (content ? "/q1/ebp/getContentRes/" : "/q1/ebpNavigation/getBeaconNodeRes/") + topic.substring(topic.lastIndexOf('/') + 1);
            try {
                client.publish(reply, M.writeValueAsBytes(res), 1, false);
            } catch (Exception ignored) {
                // the broker went away; the caller gets no answer
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
