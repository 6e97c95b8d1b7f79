/*
 * Starter of the stand-ins for the servers that the app and its SDK call and that can't be had here:
 *   https://www.shop.example/appapi/...     product search, favourite items     (ShopServer)
 *   https://www.store.example/appapi/...    favourite events                    (ShopServer)
 *   http://www.music-shop.example/appapi/getAppVersion                          (ShopServer)
 *   https://api.beacon.example/v1/...       the beacon/content SDK's REST API   (BeaconServer; also over http)
 *   tcp://api.beacon.example:1883           the SDK's MQTT topics, on Debian's mosquitto (BeaconServer.mqtt)
 * Every answer is worked out from stubs/server/data.json (-Dstandin.data=... to use another file).
 * The host names reach this machine through -Djdk.net.hosts.file=stubs/server/hosts; https presents the key
 * in target/standin/keystore.jks (made by stubs/server/setup.sh, or here with keytool when missing), which the
 * test JVM trusts through -Djavax.net.ssl.trustStore. Control for tests (from any class loader): record(),
 * requests(path), setAppVersion(v), reset(); the same over http: GET /_record, POST /_config, POST /_reset.
 */
package standin;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class StandIns {
    static final ObjectMapper M = new ObjectMapper();
    static final String CONTROL = "http://localhost";
    private static HttpServer http;
    private static HttpsServer https;
    private static Process broker;
    private static ShopServer shop;
    private static BeaconServer beacon;
    private static final ArrayNode RECORD = M.createArrayNode();

    private StandIns() {
    }

    /** Starts HTTP :80, HTTPS :443 and the MQTT responder (and mosquitto on :1883 when none runs). Idempotent. */
    public static synchronized void start() {
        if (http != null || ping()) return;
        try {
            JsonNode data = M.readTree(new File(System.getProperty("standin.data", "stubs/server/data.json")));
            shop = new ShopServer(data);
            beacon = new BeaconServer(data);
            Map<String, Fn> plain = new HashMap<>(), secure = new HashMap<>();
            shop.routes(plain, secure);
            beacon.routes(plain);
            beacon.routes(secure);
            plain.put("*/_ping", r -> M.createObjectNode().put("standin", true));
            plain.put("*/_record", r -> record(r));
            plain.put("*/_config", r -> { if (r.json().hasNonNull("appVersion")) shop.appVersion = r.json().get("appVersion").asText(); return M.createObjectNode().put("appVersion", shop.appVersion); });
            plain.put("*/_reset", r -> { synchronized (RECORD) { RECORD.removeAll(); } shop.appVersion = data.path("appVersion").asText(); beacon.reset(); return M.createObjectNode(); });
            http = HttpServer.create(new InetSocketAddress(80), 0);
            http.createContext("/", x -> serve(x, plain, "http"));
            http.setExecutor(Executors.newCachedThreadPool());
            https = HttpsServer.create(new InetSocketAddress(443), 0);
            SSLContext ssl = sslContext();
            // The JDK's TLS classes are set up now, before Robolectric puts Conscrypt first among the security
            // providers of this JVM (the JDK's TLS then fails to initialise with it).
            ssl.createSSLEngine();
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", x -> serve(x, secure, "https"));
            https.setExecutor(Executors.newCachedThreadPool());
            http.start();
            https.start();
            startBroker();
            beacon.mqtt.start("tcp://localhost:1883");
        } catch (BindException e) {
            stop();
            if (!ping()) throw new IllegalStateException("ports 80/443 taken by something else", e);
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    public static synchronized void stop() {
        if (beacon != null) beacon.mqtt.stop();
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (broker != null) broker.destroy();
        http = null;
        https = null;
        broker = null;
    }

    /** Runs the stand-ins as a process of their own until it is killed. */
    /** Surefire listener (pom.xml): the stand-ins run before the first test, as the app's servers would. */
    public static class Listener extends org.junit.runner.notification.RunListener {
        @Override
        public void testRunStarted(org.junit.runner.Description description) {
            start();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-ins running on :80, :443 and the broker on :1883");
        Thread.currentThread().join();
    }

    // ---- control, through http so that it reaches the running instance from any class loader ----

    /** {"requests":[{via,host,path,body}...], "devices":[...], "appVersion":..}: what the stand-ins were sent. */
    public static JsonNode record() {
        return call("GET", "/_record", null);
    }

    /** The bodies of the recorded requests whose path (or MQTT topic) is the given one. */
    public static List<JsonNode> requests(String path) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode n : record().path("requests")) if (n.path("path").asText().equals(path)) list.add(n.path("body"));
        return list;
    }

    public static void setAppVersion(String version) {
        call("POST", "/_config", M.createObjectNode().put("appVersion", version));
    }

    /** Forgets the record and the registered devices and puts the app version back to the data file's. */
    public static void reset() {
        call("POST", "/_reset", M.createObjectNode());
    }

    private static boolean ping() {
        try {
            return call("GET", "/_ping", null).path("standin").asBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonNode call(String method, String path, JsonNode body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CONTROL + path).openConnection();
            c.setConnectTimeout(2000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) { o.write(M.writeValueAsBytes(body)); }
            }
            try (InputStream in = c.getInputStream()) { return M.readTree(in); }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in control " + path + ": " + e, e);
        }
    }

    private static JsonNode record(Req r) {
        ObjectNode o = M.createObjectNode();
        synchronized (RECORD) { o.set("requests", RECORD.deepCopy()); }
        o.set("devices", beacon.devices());
        o.put("appVersion", shop.appVersion);
        return o;
    }

    static void log(String via, String host, String path, JsonNode body) {
        synchronized (RECORD) { RECORD.addObject().put("via", via).put("host", host).put("path", path).set("body", body); }
    }

    // ---- plumbing ----

    interface Fn { Object apply(Req r) throws Exception; }

    /** An error answer: the status and {"resultCode":status,"resultMess":message}. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static final class Req {
        String host, path, method, via;
        byte[] body;
        private JsonNode json;

        JsonNode json() {
            if (json == null) {
                try { json = body.length == 0 ? M.createObjectNode() : M.readTree(body); } catch (Exception e) { throw new Fail(400, "body is not JSON"); }
            }
            return json;
        }

        /** Form fields of the body (application/x-www-form-urlencoded) and the query; a repeated key keeps the first. */
        Map<String, String> form(String query) {
            Map<String, String> f = new HashMap<>();
            String all = new String(body, StandardCharsets.UTF_8) + (query == null ? "" : "&" + query);
            for (String pair : all.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) f.putIfAbsent(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
            }
            return f;
        }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static void serve(HttpExchange x, Map<String, Fn> routes, String via) {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=UTF-8";
        try (InputStream in = x.getRequestBody()) {
            Req r = new Req();
            r.host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            r.path = x.getRequestURI().getPath();
            r.method = x.getRequestMethod();
            r.via = via;
            r.body = in.readAllBytes();
            Fn fn = routes.get(r.host + r.path);
            if (fn == null) fn = routes.get("*" + r.path);
            Object res;
            if (fn != null) {
                if (!r.path.startsWith("/_") && !r.path.startsWith("/v1/")) log(via, r.host, r.path, M.valueToTree(r.form(x.getRequestURI().getRawQuery())));
                res = fn.apply(r);
            } else if ("GET".equals(r.method) && r.path.endsWith(".png")) {
                res = image(r.path);
            } else {
                throw new Fail(404, "no " + r.path + " on " + r.host);
            }
            if (res instanceof byte[]) { out = (byte[]) res; type = "image/png"; } else out = M.writeValueAsBytes(res);
        } catch (Fail f) {
            status = f.status;
            out = bytes(M.createObjectNode().put("resultCode", f.status).put("resultMess", f.getMessage()));
        } catch (Exception e) {
            status = 500;
            out = bytes(M.createObjectNode().put("resultCode", 500).put("resultMess", String.valueOf(e)));
        }
        try (OutputStream o = x.getResponseBody()) {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, out.length);
            o.write(out);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static byte[] bytes(JsonNode n) {
        try { return M.writeValueAsBytes(n); } catch (Exception e) { return new byte[0]; }
    }

    /** A small picture for an image URL (product jacket, coupon image): a frame in a colour worked out from the name. */
    static byte[] image(String path) throws Exception {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.9f);
        for (int y = 0; y < 96; y++)
            for (int x = 0; x < 96; x++)
                img.setRGB(x, y, (x < 6 || y < 6 || x > 89 || y > 89) ? c.darker().getRGB() : c.getRGB());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    private static SSLContext sslContext() throws Exception {
        File ks = new File(System.getProperty("javax.net.ssl.trustStore", "target/standin/keystore.jks"));
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        if (!ks.isFile()) {
            ks.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.shop.example",
                    "-ext", "SAN=dns:www.shop.example,dns:www.store.example,dns:api.beacon.example", "-storetype", "JKS",
                    "-keystore", ks.getPath(), "-storepass", new String(pass), "-keypass", new String(pass)).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("localhost", port)) { return true; } catch (Exception e) { return false; }
    }

    private static void startBroker() throws Exception {
        if (listening(1883)) return;
        broker = new ProcessBuilder(System.getProperty("standin.mosquitto", "/usr/sbin/mosquitto"), "-p", "1883").redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "standin-mosquitto.log")).start();
        Process started = broker;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 50 && !listening(1883); i++) Thread.sleep(100);
        if (!listening(1883)) throw new IllegalStateException("mosquitto did not start");
    }
}
