/*
 * Fetches navigation data (facilities, goals, routes, nodes and beacon nodes) from a server and
 * reports each outcome to an EBPManagerEventListener as a result or error event. getInstance must
 * run first: it loads a properties file from the app's files directory and decrypts the SKEY
 * entry, and every request method then reads its app key, host and endpoint from those properties.
 * The five HTTP methods all follow one path: they check their inputs, build a request object
 * signed with makeDigest(skey), convert it through Jackson and org.json into a body, and post it
 * on the shared Volley queue. The callbacks then parse the reply into a response class.
 * getMqBeaconNodes does the beacon lookup over MQTT instead: it connects, subscribes and publishes
 * on topics suffixed with the caller's uuid, and handles the single reply in the client callback.
 */
package jp.welnovio.ebp.appsdk;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.welnovio.ebp.appsdk.event.EBPManagerEvent;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventListener;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.request.BeaconNodeRequest;
import jp.welnovio.ebp.appsdk.request.NavigationGoalRequest;
import jp.welnovio.ebp.appsdk.request.NavigationNodeRequest;
import jp.welnovio.ebp.appsdk.request.NavigationRequest;
import jp.welnovio.ebp.appsdk.request.NavigationRouteRequest;
import jp.welnovio.ebp.appsdk.response.BeaconNodeResponse;
import jp.welnovio.ebp.appsdk.response.NavigationFacilitiesResponse;
import jp.welnovio.ebp.appsdk.response.NavigationGoalResponse;
import jp.welnovio.ebp.appsdk.response.NavigationNodeResponse;
import jp.welnovio.ebp.appsdk.response.NavigationRouteResponse;
import jp.welnovio.ebp.appsdk.util.AesCrypt;
import jp.welnovio.ebp.appsdk.util.EBPCommon;
import jp.welnovio.ebp.appsdk.util.Utility;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ナビゲーション情報を取得するためのクラス.
 * This is a class to retrieve navigation information.
 * HTTP通信およびMQTTで取得を制御する.
 */
public class EBPNavigationManager implements EBPCommon {
    /**
     * Created eagerly, but getInstance sets it to null when loading fails, so the null check there
     * rebuilds it on the next call.
     */
    private static EBPNavigationManager instance = new EBPNavigationManager();
    /**
     * One mapper serves every method: it serializes request objects and parses responses,
     * including inside the Volley and MQTT callbacks.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private Context mContext;
    /**
     * Loaded from the file at propertiesPath. It supplies APPKEY, TARGET_HOST, TARGET_TCP, the
     * endpoint paths, the MQTT topics and the MQTT credentials, and each call reads it again when
     * it starts.
     */
    private Properties properties;
    private String propertiesPath;
    /**
     * Plain-text key used by makeDigest. It is set only when the SKEY property exists, so
     * otherwise it keeps its earlier value, which is null on a fresh instance.
     */
    private String skey;
    /**
     * Holds only the request built most recently; each call replaces it, after the earlier request
     * has already been added to the queue.
     */
    private JsonObjectRequest jsObjRequest;
    /**
     * Body of the last facilities request; goal and route hold the goal and route bodies in the
     * same way, and route is also reused by getNodes and getBeaconNodes.
     */
    private JSONObject facility;
    private JSONObject goal;
    private JSONObject route;

    /**
     * Private, so instances come only from the static field and getInstance.
     */
    private EBPNavigationManager() {
    }

    /**
     * EBPNavigationManagerクラスの初期化を行う.
     * Perform initialization of EBPNavigationManager class.
     *
     * @param context Context クラス.
     */
    public static synchronized EBPNavigationManager getInstance(final Context context) throws EBPException {
        // The instance becomes null only after a failed load further down, so this check recreates
        // it before the fields are filled again.
        if (instance == null) {
            instance = new EBPNavigationManager();
        }

        // Each call replaces the context and reloads the properties, so the most recent caller's
        // application context is what the queue lookups and file path use; an Activity is not kept.
        instance.mContext = context.getApplicationContext();

        /** Property file. **/
        instance.properties = new Properties();
        // The files-directory path and PROPERTIES_FILE are joined as plain strings, with no
        // separator added between them.
        instance.propertiesPath = instance.mContext.getFilesDir().getPath() + PROPERTIES_FILE;
        File file = new File(instance.propertiesPath);
        try {
            // Creating an empty file on first run lets load succeed; an empty file gives empty
            // properties, so later calls report that appKey is missing instead of failing here.
            if (!file.exists()) {
                file.createNewFile();
            }

            // try-with-resources closes the stream even when load throws, before the outer catch
            // runs.
            try (FileInputStream fileInputStream = new FileInputStream(instance.propertiesPath)) {
                instance.properties.load(fileInputStream);
            }

            // The stored SKEY value is decrypted with AesCrypt; any crypto failure falls into the
            // catch below and discards the instance.
            if (instance.properties.getProperty(SKEY) != null) {
                instance.skey = AesCrypt.decrypt(instance.properties.getProperty(SKEY)); // 復号
            }
        } catch (IOException | NoSuchPaddingException
                | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | IllegalBlockSizeException | BadPaddingException
                | InvalidKeyException e) {
            // The context assignment above sits outside the try, so a null context throws straight
            // to the caller and is not wrapped here.
            Log.e("EBPNavigationManager", e.getMessage());
            e.printStackTrace();
            // Clearing the singleton means no half-loaded instance is returned. The EBPException
            // carries the original exception's cause rather than the exception itself.
            instance = null;
            throw new EBPException(e.getMessage(), e.getCause());
        } catch (Exception e) {
            // Catches any other exception thrown inside the try and treats it the same way: log,
            // discard the instance, throw EBPException.
            Log.e("EBPNavigationManager", e.getMessage());
            e.printStackTrace();
            instance = null;
            throw new EBPException(e.getMessage(), e.getCause());
        }

        // The same object is returned to every caller, so the properties and skey are shared by
        // all of them.
        return instance;
    }

    /**
     * 施設リストを取得します.
     *
     * @param dataVer  NavigationRequestに渡す識別子.
     * @param listener 結果通知用リスナ.
     * @see EBPManagerEvent.
     */
    public void getFacilities(final String dataVer, final EBPManagerEventListener listener) {
        // Every problem found before the request is sent is reported through listener.result on
        // the caller's thread before this method returns. The server's reply arrives later through
        // the Volley callbacks.
        try {
            final String appKey = properties.getProperty(APPKEY);
            // The URL is the host property followed directly by the facilities path property, with
            // no separator inserted.
            final String endPoint = properties.getProperty(TARGET_HOST) +
                    properties.getProperty(ENDPOINT_FACILITIES);

            // Both null and "" count as missing. No request is built or queued in that case.
            if (appKey == null || appKey.length() == 0) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.FACILITIES_ERROR, "appKeyが指定されていません。"));
                return;
            }

            // dataVer is handed unchanged to NavigationRequest. The digest is computed after
            // setAppKey, so it is made once every field of the request is set.
            final NavigationRequest nr = new NavigationRequest(dataVer);
            nr.setAppKey(appKey);
            nr.makeDigest(skey);
            // Jackson produces the JSON text, and org.json then parses it again, because
            // JsonObjectRequest takes its body as a JSONObject.
            String json = mapper.writeValueAsString(nr);
            facility = new JSONObject(json);
            jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, endPoint, facility, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The reply is turned back into text so Jackson can map it onto
                        // NavigationFacilitiesResponse; the event then carries only
                        // getFacilities().
                        NavigationFacilitiesResponse res = mapper.readValue(response.toString(), NavigationFacilitiesResponse.class);
                        // The event source is the manager, as for the events created outside the
                        // callbacks.
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.FACILITIES_RESULT, res.getFacilities());
                        listener.result(event);
                    } catch (JsonMappingException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.FACILITIES_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (JsonParseException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.FACILITIES_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (IOException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.FACILITIES_ERROR, e.getMessage());
                        listener.result(event);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures, timeouts after the retries and HTTP error statuses arrive
                    // here. getMessage() may be null, and the event then carries a null message.
                    EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.FACILITIES_ERROR, error.getMessage());
                    listener.result(event);
                }
            });

            // The policy is set first, so the request is queued with it, and the queue is then
            // started.
            // RESPONSETIMEOUT (60000 ms) is passed as the first argument of DefaultRetryPolicy. The same values are used by every HTTP
            // method in this class.
            int timeout = Integer.parseInt(RESPONSETIMEOUT);
            // Volley's policy grows the timeout after each failed attempt by timeout × multiplier.
            // With the library defaults of one retry and a multiplier of 1, a timeout T gives a
            // first attempt of T and a retry of 2T, so at most about 3T passes before the error
            // listener runs.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);
            // Utility.getQueue is called with the application context stored by getInstance, and
            // the queue is started right after each request is added.
            Utility.getQueue(mContext).add(jsObjRequest);
            Utility.getQueue(mContext).start();

        } catch (IOException e) {
            // An IOException here comes from writeValueAsString, and a JSONException from building
            // the JSONObject. Both are reported at once as FACILITIES_ERROR and no request is
            // queued.
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.FACILITIES_ERROR, e.getMessage()));
        } catch (JSONException e) {
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.FACILITIES_ERROR, e.getMessage()));
        }
    }

    /**
     * Goalリストを取得します.
     *
     * @param facilityId Facility identification ID.
     * @param floorId    Facility floor identification ID.
     * @param listener   結果通知用リスナ.
     * @see EBPManagerEvent.
     */
    public void getGoals(final Integer facilityId, final Integer floorId, final EBPManagerEventListener listener) {
        // The same flow as getFacilities, but on the goals endpoint, with GOALS_* event types and
        // a NavigationGoalResponse.
        try {
            final String appKey = properties.getProperty(APPKEY);
            final String endPoint = properties.getProperty(TARGET_HOST) +
                    properties.getProperty(ENDPOINT_GOALS);

            // The app key is checked before the ids, so a call with no app key and null ids
            // reports only the appKey message.
            if (appKey == null || appKey.length() == 0) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.GOALS_ERROR, "appKeyが指定されていません。"));
                return;
            }
            // The ids are boxed Integers, so null is allowed in the call. For example, getGoals(3,
            // null, l) sends GOALS_ERROR to l and makes no network call.
            if (facilityId == null || floorId == null) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.GOALS_ERROR, "facilityIdまたはfloorIdが指定されていません。"));
                return;
            }

            // facilityId and floorId go into the request body; the digest is made from skey after
            // the app key is set.
            final NavigationGoalRequest nr = new NavigationGoalRequest(facilityId, floorId);
            nr.setAppKey(appKey);
            nr.makeDigest(skey);
            String json = mapper.writeValueAsString(nr);
            goal = new JSONObject(json);
            jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, endPoint, goal, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A successful reply delivers only res.getGoals() as the event payload.
                        NavigationGoalResponse res = mapper.readValue(response.toString(), NavigationGoalResponse.class);
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.GOALS_RESULT, res.getGoals());
                        listener.result(event);
                    } catch (JsonMappingException e) {
                        // All three parse failures give GOALS_ERROR with the exception message,
                        // just as the Volley error path does below.
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.GOALS_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (JsonParseException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.GOALS_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (IOException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.GOALS_ERROR, e.getMessage());
                        listener.result(event);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.GOALS_ERROR, error.getMessage());
                    listener.result(event);
                }
            });

            // The timeout property is parsed again on every call instead of being cached.
            int timeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);
            // The request is added to the queue before start(), so it is picked up when the
            // dispatchers run.
            Utility.getQueue(mContext).add(jsObjRequest);

            Utility.getQueue(mContext).start();

        } catch (IOException e) {
            // Serialization and JSON conversion failures end here, before anything is queued.
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.GOALS_ERROR, e.getMessage()));
        } catch (JSONException e) {
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.GOALS_ERROR, e.getMessage()));
        }
    }

    /**
     * ルートを取得します.
     *
     * @param startNodeId Start navigation node identification ID.
     * @param endNodeId   Destination navigation node identification ID.
     * @param listener    結果通知用リスナ.
     * @see EBPManagerEvent.
     */
    public void getRoutes(final Integer startNodeId, final Integer endNodeId, final EBPManagerEventListener listener) {
        // Asks the routes endpoint for a route between two nodes, reporting ROUTES_RESULT or
        // ROUTES_ERROR.
        try {
            final String appKey = properties.getProperty(APPKEY);
            final String endPoint = properties.getProperty(TARGET_HOST) +
                    properties.getProperty(ENDPOINT_ROUTES);

            if (appKey == null || appKey.length() == 0) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.ROUTES_ERROR, "appKeyが指定されていません。"));
                return;
            }

            // Both node ids are required; if either one is null, ROUTES_ERROR is sent with no
            // request.
            if (startNodeId == null || endNodeId == null) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.ROUTES_ERROR, "startNodeIdまたはendNodeIdが指定されていません。"));
                return;
            }

            // The start and end node ids are serialized into the body in the order they are given.
            final NavigationRouteRequest nr = new NavigationRouteRequest(startNodeId, endNodeId);
            nr.setAppKey(appKey);
            nr.makeDigest(skey);
            String json = mapper.writeValueAsString(nr);
            route = new JSONObject(json);
            jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, endPoint, route, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The event payload is res.getRoute(), a single route object rather than a
                        // list.
                        NavigationRouteResponse res = mapper.readValue(response.toString(), NavigationRouteResponse.class);
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.ROUTES_RESULT, res.getRoute());
                        listener.result(event);
                    } catch (JsonMappingException e) {
                        // Every failure to parse the reply becomes ROUTES_ERROR carrying the
                        // exception message.
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.ROUTES_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (JsonParseException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.ROUTES_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (IOException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.ROUTES_ERROR, e.getMessage());
                        listener.result(event);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A Volley failure is forwarded with its own message, which may be null.
                    EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.ROUTES_ERROR, error.getMessage());
                    listener.result(event);
                }
            });

            // Uses the same retry policy as the other HTTP calls.
            int timeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);

            Utility.getQueue(mContext).start();

        } catch (IOException e) {
            // Errors from building the body are reported synchronously as ROUTES_ERROR.
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.ROUTES_ERROR, e.getMessage()));
        } catch (JSONException e) {
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.ROUTES_ERROR, e.getMessage()));
        }
    }

    /**
     * ノードリストを取得します.
     *
     * @param facilityId Facility identification ID.
     * @param floorId    Facility floor identification ID.
     * @param listener   結果通知用リスナ.
     * @see EBPManagerEvent.
     */
    public void getNodes(final Integer facilityId, final Integer floorId, final EBPManagerEventListener listener) {
        // Fetches the nodes of one facility floor from the nodes endpoint, reporting NODES_RESULT
        // or NODES_ERROR.
        try {
            final String appKey = properties.getProperty(APPKEY);
            final String endPoint = properties.getProperty(TARGET_HOST) +
                    properties.getProperty(ENDPOINT_NODES);

            if (appKey == null || appKey.length() == 0) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.NODES_ERROR, "appKeyが指定されていません。"));
                return;
            }
            // The same null checks as getGoals, with the NODES_ERROR type.
            if (facilityId == null || floorId == null) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.NODES_ERROR, "facilityIdまたはfloorIdが指定されていません。"));
                return;
            }

            final NavigationNodeRequest nr = new NavigationNodeRequest(facilityId, floorId);
            nr.setAppKey(appKey);
            nr.makeDigest(skey);
            String json = mapper.writeValueAsString(nr);
            // The body is stored in the route field, so it replaces any route body kept from
            // getRoutes.
            route = new JSONObject(json);
            jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, endPoint, route, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The reply is mapped onto NavigationNodeResponse, and getNodes() becomes
                        // the event payload.
                        NavigationNodeResponse res = mapper.readValue(response.toString(), NavigationNodeResponse.class);
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.NODES_RESULT, res.getNodes());
                        listener.result(event);
                    } catch (JsonMappingException e) {
                        // Parse failures of any of the three kinds are reported as NODES_ERROR.
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.NODES_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (JsonParseException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.NODES_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (IOException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.NODES_ERROR, e.getMessage());
                        listener.result(event);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport or HTTP failures from Volley end as NODES_ERROR.
                    EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.NODES_ERROR, error.getMessage());
                    listener.result(event);
                }
            });

            // The timeout and retry settings match the other requests.
            int timeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);

            Utility.getQueue(mContext).start();

        } catch (IOException e) {
            // Failures while building the body are reported before anything is queued.
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.NODES_ERROR, e.getMessage()));
        } catch (JSONException e) {
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.NODES_ERROR, e.getMessage()));
        }
    }

    /**
     * BeaconNodeリストを取得します.
     *
     * @param beaconId Beacon identification ID.
     * @param listener 結果通知用リスナ.
     * @see EBPManagerEvent.
     */
    public void getBeaconNodes(final Integer beaconId, final EBPManagerEventListener listener) {
        // Looks up the node for one beacon id over HTTP. getMqBeaconNodes does the same lookup
        // over MQTT, and both report BEACONNODES_* events.
        try {
            final String appKey = properties.getProperty(APPKEY);
            final String endPoint = properties.getProperty(TARGET_HOST) +
                    properties.getProperty(ENDPOINT_BEACONNODES);

            if (appKey == null || appKey.length() == 0) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, "appKeyが指定されていません。"));
                return;
            }
            // A null beaconId is rejected after the app key check, and no request is made.
            if (beaconId == null) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, "beaconIdが指定されていません。"));
                return;
            }

            // The BeaconNodeRequest built here is signed the same way as the one in
            // getMqBeaconNodes.
            final BeaconNodeRequest nr = new BeaconNodeRequest(beaconId);
            nr.setAppKey(appKey);
            nr.makeDigest(skey);
            String json = mapper.writeValueAsString(nr);
            route = new JSONObject(json);
            jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, endPoint, route, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The payload is res.getNode(), the node linked to the beacon.
                        BeaconNodeResponse res = mapper.readValue(response.toString(), BeaconNodeResponse.class);
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.BEACONNODES_RESULT, res.getNode());
                        listener.result(event);
                    } catch (JsonMappingException e) {
                        // Each parse failure becomes BEACONNODES_ERROR with the exception message.
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (JsonParseException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage());
                        listener.result(event);
                    } catch (IOException e) {
                        EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage());
                        listener.result(event);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley failures are reported with the same event type as parse failures, so
                    // the listener cannot tell the two apart by type.
                    EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.BEACONNODES_ERROR, error.getMessage());
                    listener.result(event);
                }
            });

            // The same retry policy as the other HTTP requests.
            int timeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);

            Utility.getQueue(mContext).start();

        } catch (IOException e) {
            // Errors while building the body are reported synchronously.
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage()));
        } catch (JSONException e) {
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage()));
        }
    }

    /**
     * BeaconNodeリストをMQTTで取得します.
     *
     * @param beaconId Beacon identification ID.
     * @param uuid     MQTTクライアントIDおよびトピックに使う識別子.
     * @param listener 結果通知用リスナ.
     * @see EBPManagerEvent
     */
    public void getMqBeaconNodes(final Integer beaconId, final String uuid, final EBPManagerEventListener listener) {
        // Unlike the HTTP methods, this blocks the calling thread while it connects and publishes,
        // and the reply arrives later on the MQTT client's callback thread.
        try {
            final String appKey = properties.getProperty(APPKEY);
            // TARGET_TCP is used as the broker URI passed to MqttAsyncClient.
            final String endPoint = properties.getProperty(TARGET_TCP);

            if (appKey == null || appKey.length() == 0) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, "appKeyが指定されていません。"));
                return;
            }
            if (beaconId == null) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, "beaconIdが指定されていません。"));
                return;
            }
            // Only null is rejected; the uuid is used as the client id and is appended to both
            // topic names, so the reply topic is specific to this caller.
            if (uuid == null) {
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, "UUIDが指定されていません。"));
                return;
            }

            // This is the same signed request as in getBeaconNodes; it is later sent as the MQTT
            // payload instead of an HTTP body.
            final BeaconNodeRequest nr = new BeaconNodeRequest(beaconId);
            nr.setAppKey(appKey);
            nr.makeDigest(skey);

            JSONObject param;
            // Stays null until the client is built, so the MqttException handler closes a client
            // only if one exists.
            MqttAsyncClient mqClient = null;

            try {
                // Exceptions from these two lines are not caught by the inner try; they reach the
                // outer handlers before any client exists.
                String json = mapper.writeValueAsString(nr);
                param = new JSONObject(json);
                MqttConnectOptions options = new MqttConnectOptions();
                // A clean session keeps no broker state between connections, and the keep-alive
                // interval is 10 seconds.
                options.setCleanSession(true);
                options.setKeepAliveInterval(10);

                // Credentials are set only when MQ_ENABLED is exactly "1". If either value is
                // missing, the EBPException below is raised before any client is created.
                if ("1".equals(properties.getProperty(MQ_ENABLED))) {
                    if (properties.getProperty(MQ_USER) == null
                            || properties.getProperty(MQ_PASSWD) == null) {
                        throw new EBPException("MQTT Authentication setting undefined.");
                    }
                    options.setUserName(properties.getProperty(MQ_USER));
                    options.setPassword(properties.getProperty(MQ_PASSWD).toCharArray());
                }

                // MemoryPersistence keeps in-flight QoS state in memory only, so nothing is
                // written to storage.
                final MqttAsyncClient client = new MqttAsyncClient(endPoint, uuid, new MemoryPersistence());
                mqClient = client;

                // connect returns at once; the callback is registered before the wait and the
                // subscribe, so the reply cannot arrive with no handler in place.
                IMqttToken connectToken = client.connect(options);
                client.setCallback(new MqttCallback() {
                    public void connectionLost(Throwable cause) {
                        // Only logs the lost connection; the listener gets no event for it.
                        Log.i("EBPNavigation", cause.getMessage());
                    }

                    // A reply that fails to parse reaches the listener as BEACONNODES_ERROR. Either
                    // way the one reply ends the exchange, and the client is disconnected and closed.
                    public void messageArrived(String topic, MqttMessage message)
                            throws IOException {
                        try {
                            // The message payload is read as text and mapped onto
                            // BeaconNodeResponse.
                            BeaconNodeResponse res = mapper.readValue(message.toString(), BeaconNodeResponse.class);
                            EBPManagerEvent event = new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.BEACONNODES_RESULT, res.getNode());
                            listener.result(event);
                            Log.i("EBPNavigation", event.toString());
                        } catch (IOException e) {
                            // Jackson's parse and mapping exceptions are IOExceptions, so they are
                            // handled here and are not thrown out of messageArrived.
                            listener.result(new EBPManagerEvent(EBPNavigationManager.this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage()));
                        }
                        // Runs after both the success and error branches.
                        EBPManager.closeMq(client);
                    }

                    public void deliveryComplete(IMqttDeliveryToken token) {
                        Log.i("EBPNavigation", token.toString());
                    }
                });

                // Blocks until the connection completes or fails; a failure throws MqttException
                // into the handler below.
                connectToken.waitForCompletion();

                // Subscribe Topic
                client.subscribe(properties.getProperty(SUBSCRIBE_BEACONNODE) + uuid, QOS_ExactlyOnce);

                // Publish Message
                MqttMessage message = new MqttMessage();
                // The subscription and the published request both use the exactly-once QoS level.
                int qos = QOS_ExactlyOnce;
                message.setQos(qos);
                // getBytes uses the platform default charset, which on Android is UTF-8.
                message.setPayload(param.toString().getBytes());

                // The subscribe token is not waited on; the subscribe is issued before this
                // publish, and only the publish itself is waited on before the method returns.
                IMqttToken pubToken = client.publish(properties.getProperty(PUBLISH_BEACONNODE) + uuid, message);
                pubToken.waitForCompletion();

            } catch (MqttException e) {
                // Connection, subscribe and publish failures all end as a single BEACONNODES_ERROR
                // event, and the client is disconnected and closed.
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage()));
                // If the constructor threw, mqClient is still null and there is nothing to close.
                if (mqClient != null) {
                    EBPManager.closeMq(mqClient);
                }
            } catch (EBPException e2) {
                // Only the missing-credentials check raises this, before any client is created.
                listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, e2.getMessage()));
            }

        } catch (IOException e) {
            // An IOException from writeValueAsString and a JSONException from the JSONObject
            // constructor both end here without any MQTT activity.
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage()));
        } catch (JSONException e) {
            listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage()));
        }
    }
}
