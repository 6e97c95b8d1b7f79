/*
 * Connects an Android app to a remote server, using HTTP POST requests through Volley and one MQTT
 * request-and-reply exchange through Paho, and reports every outcome to a caller-supplied listener
 * as an EBPManagerEvent. A single shared instance, obtained with getInstance, loads a properties
 * file from the app's files directory; those properties supply the host, endpoint paths, app key,
 * MQTT settings and an encrypted key that is decrypted into memory. The expected order is
 * getInstance, then initialize to write settings, then authorizedAppKey, which saves the app key
 * and fills the host and URL fields that the getters expose. The other request methods each read
 * the saved app key, build a request object, sign it with makeDigest using the decrypted key,
 * serialize it with the shared ObjectMapper and send it. Their results arrive later on callback
 * threads as either a *_RESULT event with the parsed data or a *_ERROR event with a message.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.welnovio.ebp.appsdk.event.EBPManagerEvent;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventListener;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.request.BaseRequest;
import jp.welnovio.ebp.appsdk.request.GetCampaignsRequest;
import jp.welnovio.ebp.appsdk.request.GetContentsListRequest;
import jp.welnovio.ebp.appsdk.request.GetContentsRequest;
import jp.welnovio.ebp.appsdk.request.PushAreaInfoRequest;
import jp.welnovio.ebp.appsdk.response.AuthenticateResponse;
import jp.welnovio.ebp.appsdk.response.BeaconInfoResponse;
import jp.welnovio.ebp.appsdk.response.CampaignInfoResponse;
import jp.welnovio.ebp.appsdk.response.ContentInfoResponse;
import jp.welnovio.ebp.appsdk.response.LocalesResponse;
import jp.welnovio.ebp.appsdk.response.PushAreaInfoResponse;
import jp.welnovio.ebp.appsdk.response.PushAreasInfoResponse;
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
 * EBPManagerは、EBPサーバーとクライアントアプリのインターフェースとなります。<br>
 * 全ての通信メソッドでcallbackが必要なのはReturnTypeがvoidとなっているメソッドです。
 *
 */
public class EBPManager implements EBPCommon {

	/**
	 * Created eagerly, so the first getInstance call normally reuses it. getInstance sets it to
	 * null after a load failure, and the next call then builds a fresh manager.
	 */
	private static EBPManager instance = new EBPManager();

	/**
	 * Always the application context taken from the caller's context, so the manager does not keep
	 * an activity alive. Every request method passes it to Utility.getQueue.
	 */
	private Context mContext;
	/**
	 * Shared by every request and response. setDateFormat is called on it inside several response
	 * handlers and by the MQTT callback, and that format then stays in force for all later reads
	 * and writes on this mapper.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * This field and the ones after it, up to waitTime, stay null until an authorizedAppKey
	 * response parses successfully. A later successful authorization overwrites them.
	 */
	private String cmsHostName;
	private String crmHostName;
	private String bmsHostName;
	private String contentImageURL;
	private String contentTextURL;
	private String contentSoundURL;
	private String contentMapURL;
	private List<String> methods;
	private Integer waitTime;
	/**
	 * The plain key held in memory. It is decrypted from the SKEY property in getInstance or taken
	 * as given in initialize, and each request passes it to makeDigest. If no SKEY property exists
	 * it stays null, or keeps the value from an earlier call on the same instance.
	 */
	private String skey;
	/**
	 * Reloaded from disk on each getInstance call. It supplies TARGET_HOST, the endpoint paths,
	 * APPKEY, the MQTT settings and the topic prefixes, and initialize and authorizedAppKey write
	 * it back to the file as a whole.
	 */
	private Properties properties;
	private List<String> UUIDs;
	/**
	 * The files directory path with PROPERTIES_FILE appended directly, so that constant must carry
	 * its own leading separator.
	 */
	private String propertiesPath;
    /**
     * Each request method overwrites this with the request it just built. Earlier requests that
     * were already added to the Volley queue still run and reach their own listeners.
     */
    private JsonObjectRequest jsObjRequest;

	/**
	 * Private, so instances come only from the static field and from getInstance.
	 */
	private EBPManager() {
	}

	/**
	 * Throws EBPException for a null context, or when the file cannot be created, read or
	 * decrypted. After a failure the shared instance is cleared, so a caller that catches the
	 * exception can simply call again.
	 */
	public static synchronized EBPManager getInstance(Context context) throws EBPException {
		if (context == null) {
			throw new EBPException("Context is null. Could not create EBPManager.");
		}
		if (instance == null) {
			instance = new EBPManager();
		}
		// Each call rebinds the context, so the most recent caller's application context is the
		// one used for queues and the files directory.
		instance.mContext = context.getApplicationContext();

		// A new Properties object on every call means the file on disk is authoritative. Values
		// written earlier by initialize or authorizedAppKey were stored to the file, so they are
		// read back here.
		instance.properties = new Properties();
        instance.propertiesPath = instance.mContext.getFilesDir().getPath() + PROPERTIES_FILE;
        File file = new File(instance.propertiesPath);
        try {
            // On first run the file is created empty so the load below succeeds, and every
            // property lookup then returns null until initialize writes values.
            if(!file.exists()) {
                file.createNewFile();
            }
            try (FileInputStream in = new FileInputStream(instance.propertiesPath)) {
                instance.properties.load(in);
            }
            // The stored value is ciphertext written by initialize through AesCrypt.encrypt. skey
            // is assigned only when the key is present, so a missing SKEY leaves any value already
            // in the field.
            if (instance.properties.getProperty(SKEY) != null) {
                instance.skey = AesCrypt.decrypt(instance.properties.getProperty(SKEY));
            }
        } catch (IOException | NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
			Log.e("EBPManager", e.getMessage());
			e.printStackTrace();
			// Clearing the instance before rethrowing keeps a half-loaded manager from being
			// handed out.
			instance = null;
			throw new EBPException(e.getMessage(), e.getCause());
        } catch (Exception e) {
            Log.e("EBPManager", e.getMessage());
            e.printStackTrace();
            instance = null;
            throw new EBPException(e.getMessage(), e.getCause());
        }
		return instance;
	}

	/**
	 * EBPManagerを初期化するためのメソッドです。設定IDとSkeyの設定を行います。
	 * @param map
	 */
	public synchronized Boolean initialize(Map<String,String> map) {
		// The result stays false for an empty map, or when encrypting SKEY fails. Each entry that
		// is processed without error sets it to true.
		Boolean ret = false;
		try {
			// Opening the stream truncates the file at once. The store call below then writes the
			// full property set, so keys absent from the map are preserved because they are still
			// in memory.
			FileOutputStream out = new FileOutputStream(propertiesPath);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// SKEY is the only entry encrypted before it is stored. The plain value goes into
				// the skey field so that requests can sign without decrypting again.
				if (SKEY.equals(entry.getKey())) {
					try {
						properties.setProperty(entry.getKey(), AesCrypt.encrypt(entry.getValue()));
						skey = entry.getValue();
					} catch (Exception e) {
						e.printStackTrace();
						ret = false;
						// The loop stops at the failing SKEY entry and the method returns false.
						// Entries handled before it remain set and are still written by the store
						// below, and entries after it are never applied.
						break;
					}
				} else {
                    // Every other entry, such as host, endpoint or MQTT settings, is stored as
                    // given.
                    properties.setProperty(entry.getKey(), entry.getValue());
				}
				// This is reached only after an entry succeeds, so with a non-empty map and no
				// encryption failure the result is true.
				ret = true;
			}
			properties.store(out, null);
			out.close();
		} catch (IOException e) {
			System.err.println("Failed to open app.properties file");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sends the app key to the authorization endpoint. On success it fills the host and URL fields
	 * and reports AUTHORIZED_RESULT with true, and otherwise reports AUTHORIZED_ERROR with a
	 * message.
	 */
	public void authorizedAppKey(final String appKey, final EBPManagerEventListener listener) {
		try {
			// An empty or null key is reported synchronously on the calling thread, before any
			// network work, and nothing is saved.
			if (appKey == null || appKey.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.AUTHORIZED_ERROR, "appKeyが指定されていません。");
                listener.result(event);
				return;
			}

			// TARGET_HOST and ENDPOINT_AUTH are joined by plain concatenation, so the host value
			// must end where the endpoint path begins.
			String url = properties.getProperty(TARGET_HOST) + properties.getProperty(ENDPOINT_AUTH);
            // The key is written to the file before the request is sent, so it stays saved even if
            // authorization then fails. Every other request method reads APPKEY from these
            // properties.
            properties.setProperty(APPKEY, appKey);
            FileOutputStream out = new FileOutputStream(propertiesPath);
            properties.store(out, null);
            out.close();
            // This is the only request built with the app key in the constructor. The other
            // methods use setAppKey.
            BaseRequest baseRequest = new BaseRequest(appKey);
			// The digest is computed from the request's fields and skey, so it must run after
			// every field is set and before the request is serialized.
			baseRequest.makeDigest(skey);
            // Jackson produces the JSON text and org.json turns it back into an object, because
            // the Volley request takes a JSONObject body.
            JSONObject obj = new JSONObject(mapper.writeValueAsString(baseRequest));
            jsObjRequest = new JsonObjectRequest(
                JsonObjectRequest.Method.POST,
                url,
                obj,
                new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonResponse) {
						try {
							// Response handlers run on Volley's delivery thread, and they write
							// these fields without synchronization.
							AuthenticateResponse response = mapper.readValue(jsonResponse.toString(), AuthenticateResponse.class);
							UUIDs = response.getUUIDs();
							cmsHostName = response.getCmsHostName();
							crmHostName = response.getCrmHostName();
							bmsHostName = response.getBmsHostName();
							contentImageURL = response.getContentImageURL();
							contentTextURL = response.getContentTextURL();
							contentSoundURL = response.getContentSoundURL();
							contentMapURL = response.getContentMapURL();
							methods = response.getMethods();
							waitTime = response.getWaitTime();
                            // The success event carries only true. Callers read the parsed values
                            // through the getters afterwards.
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.AUTHORIZED_RESULT, true);
							listener.result(event);
						} catch (JsonMappingException | JsonParseException e) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.AUTHORIZED_ERROR, e.getMessage());
							listener.result(event);
						} catch (IOException e) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.AUTHORIZED_ERROR, e.getMessage());
							listener.result(event);
						}
					}
                },
                new Response.ErrorListener() {

					@Override
                    public void onErrorResponse(VolleyError error) {
                            // Network failures, HTTP error statuses and timeouts after the retries
                            // are spent all arrive here.
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.AUTHORIZED_ERROR, error.getMessage());
							listener.result(event);

                    }
                }
            ) ;

            // RESPONSETIMEOUT, a 60 second timeout, with Volley's default retries and backoff. The same values are
            // used by every HTTP request in this class.
            int socketTimeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            // The policy is set before the request is added to the queue, and the queue is then
            // started. This order is the same in every request method.
            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);
            Utility.getQueue(mContext).start();
		} catch (IOException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.AUTHORIZED_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.AUTHORIZED_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * Posts the saved app key to ENDPOINT_LOCALES and reports the parsed locale list as
	 * LOCALES_RESULT. It relies on authorizedAppKey having saved APPKEY earlier, even in a
	 * previous run.
	 */
	public void getLocales(final EBPManagerEventListener listener) {

		try {
			// The key comes from the properties loaded from disk, not from a parameter, so a key
			// saved by authorizedAppKey is enough even if that authorization failed.
			String appKey = properties.getProperty(APPKEY);
			String url = properties.getProperty(TARGET_HOST) + properties.getProperty(ENDPOINT_LOCALES);
			if (appKey == null || appKey.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.LOCALES_ERROR, "appKeyが指定されていません。");
				listener.result(event);
				return;
			}

			// The no-argument constructor is used here, and the key is then set before signing.
			BaseRequest baseRequest = new BaseRequest();
			baseRequest.setAppKey(appKey);
			baseRequest.makeDigest(skey);

			JSONObject obj = new JSONObject(mapper.writeValueAsString(baseRequest));
            jsObjRequest = new JsonObjectRequest(
                    JsonObjectRequest.Method.POST,
                    url,
                    obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                LocalesResponse resObj = new LocalesResponse();
                                // reader(Class).readValue parses the whole response into
                                // LocalesResponse, and the event carries only its locale list.
                                resObj = mapper.reader(LocalesResponse.class).readValue(response.toString());
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.LOCALES_RESULT, resObj.getLocales());
                                listener.result(event);
                            } catch (JsonMappingException | JsonParseException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.LOCALES_ERROR, e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.LOCALES_ERROR, e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.LOCALES_ERROR, error.getMessage());
                            listener.result(event);
                        }
                    }
            ) ;

            int socketTimeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);
            Utility.getQueue(mContext).start();
		} catch (IOException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.LOCALES_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.LOCALES_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * Requests the campaign list for a device and locale. deviceId and localeId are not checked
	 * here, so null values are serialized and sent as they are.
	 */
	public void getCampaigns(final String deviceId, final Integer localeId, final EBPManagerEventListener listener) {

		try {
			String appKey = properties.getProperty(APPKEY);
			String url = properties.getProperty(TARGET_HOST) + properties.getProperty(ENDPOINT_CAMPAIGN);
			if (appKey == null || appKey.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CAMPAIGNS_ERROR, "appKeyが指定されていません。");
				listener.result(event);
				return;
			}

			GetCampaignsRequest campaignsRequest = new GetCampaignsRequest();
			campaignsRequest.setAppKey(appKey);
			campaignsRequest.setDeviceId(deviceId);
			campaignsRequest.setLocaleId(localeId);
			// Signing happens after both identifiers are set, because the digest covers the
			// request's fields.
			campaignsRequest.makeDigest(skey);

			JSONObject obj = new JSONObject(mapper.writeValueAsString(campaignsRequest));
            jsObjRequest = new JsonObjectRequest(
                    JsonObjectRequest.Method.POST,
                    url,
                    obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The pattern tells Jackson how to read date-time text in the
                                // response, for example a value written as year-month-day
                                // hours:minutes:seconds. A new SimpleDateFormat is created on each
                                // response rather than shared.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                mapper.setDateFormat(format);
                                CampaignInfoResponse resObj = new CampaignInfoResponse();
                                resObj = mapper.reader(CampaignInfoResponse.class).readValue(response.toString());
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CAMPAIGNS_RESULT, resObj.getCampaigns());
                                listener.result(event);
                            } catch (JsonMappingException | JsonParseException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CAMPAIGNS_ERROR, e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CAMPAIGNS_ERROR, e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CAMPAIGNS_ERROR, error.getMessage());
                            listener.result(event);
                        }
                    }
            ) ;

            int socketTimeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);
            Utility.getQueue(mContext).start();
		} catch (IOException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CAMPAIGNS_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CAMPAIGNS_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * Requests the content list for a device and locale and reports it as CONTENTS_RESULT. It uses
	 * the same response type as getContent but a different endpoint and request class.
	 */
	public void getContents(final String deviceId, final Integer localeId, final EBPManagerEventListener listener) {

		try {
			String appKey = properties.getProperty(APPKEY);
			String url = properties.getProperty(TARGET_HOST) + properties.getProperty(ENDPOINT_CONTENTS);
			if (appKey == null || appKey.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTS_ERROR, "appKeyが指定されていません。");
				listener.result(event);
				return;
			}

			GetContentsListRequest contentsListRequest = new GetContentsListRequest();
			contentsListRequest.setAppKey(appKey);
			contentsListRequest.setDeviceId(deviceId);
			contentsListRequest.setLocaleId(localeId);
			contentsListRequest.makeDigest(skey);

			JSONObject obj = new JSONObject(mapper.writeValueAsString(contentsListRequest));
            jsObjRequest = new JsonObjectRequest(
                    JsonObjectRequest.Method.POST,
                    url,
                    obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The date format is set on the shared mapper before parsing, as
                                // in getCampaigns, so date fields in ContentInfoResponse are read
                                // with this pattern.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                mapper.setDateFormat(format);
                                ContentInfoResponse resObj = new ContentInfoResponse();
                                resObj = mapper.reader(ContentInfoResponse.class).readValue(response.toString());
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENTS_RESULT, resObj.getContents());
                                listener.result(event);
                            } catch (JsonMappingException | JsonParseException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENTS_ERROR, e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENTS_ERROR, e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENTS_ERROR, error.getMessage());
                            listener.result(event);
                        }
                    }
            ) ;

            int socketTimeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);
            Utility.getQueue(mContext).start();
		} catch (IOException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTS_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTS_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * Requests the beacon list and reports it as BEACONS_RESULT. It needs only the saved app key.
	 */
	public void getBeacons(final EBPManagerEventListener listener) {

		try {
			String appKey = properties.getProperty(APPKEY);
			String url = properties.getProperty(TARGET_HOST) + properties.getProperty(ENDPOINT_BEACONS);
			if (appKey == null || appKey.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONS_ERROR, "appKeyが指定されていません。");
				listener.result(event);
				return;
			}

			// The constructor argument here differs from the one in getPushAreas. That value goes
			// into the signed request alongside the app key.
			BaseRequest baseRequest = new BaseRequest("beacon");
			baseRequest.setAppKey(appKey);
			baseRequest.makeDigest(skey);

			JSONObject obj = new JSONObject(mapper.writeValueAsString(baseRequest));
            jsObjRequest = new JsonObjectRequest(
                    JsonObjectRequest.Method.POST,
                    url,
                    obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Unlike the handlers that use dates, this one parses with the
                                // mapper as it stands. It still uses any date format an earlier
                                // handler left on the mapper.
                                BeaconInfoResponse resObj = mapper.readValue(response.toString(), BeaconInfoResponse.class);
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.BEACONS_RESULT, resObj.getBeacons());
                                listener.result(event);
                            } catch (JsonMappingException | JsonParseException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.BEACONS_ERROR, e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.BEACONS_ERROR, e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.BEACONS_ERROR, error.getMessage());
                            listener.result(event);
                        }
                    }
            ) ;

            int socketTimeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);
            Utility.getQueue(mContext).start();
		} catch (IOException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONS_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONS_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * Requests all push areas and reports the list from getAreas as PUSHAREAS_RESULT.
	 */
	public void getPushAreas(final EBPManagerEventListener listener) {

		try {
			String appKey = properties.getProperty(APPKEY);
			String url = properties.getProperty(TARGET_HOST) + properties.getProperty(ENDPOINT_PUSHAREAS);
			if (appKey == null || appKey.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.PUSHAREAS_ERROR, "appKeyが指定されていません。");
				listener.result(event);
				return;
			}

			BaseRequest baseRequest = new BaseRequest("pushArea");
			baseRequest.setAppKey(appKey);
			baseRequest.makeDigest(skey);

			JSONObject obj = new JSONObject(mapper.writeValueAsString(baseRequest));
            jsObjRequest = new JsonObjectRequest(
                    JsonObjectRequest.Method.POST,
                    url,
                    obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                PushAreasInfoResponse resObj = mapper.readValue(response.toString(), PushAreasInfoResponse.class);
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.PUSHAREAS_RESULT, resObj.getAreas());
                                listener.result(event);
                            } catch (JsonMappingException | JsonParseException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.PUSHAREAS_ERROR, e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.PUSHAREAS_ERROR, e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.PUSHAREAS_ERROR, error.getMessage());
                            listener.result(event);
                        }
                    }
            ) ;

            int socketTimeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);
            Utility.getQueue(mContext).start();
		} catch (IOException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.PUSHAREAS_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.PUSHAREAS_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * Looks up the single push area for a coordinate and reports it as PUSHAREA_RESULT. The
	 * coordinates are passed and sent as strings, and each is rejected synchronously if null or
	 * empty.
	 */
	public void getPushArea(String lat, String lon, final EBPManagerEventListener listener) {

		try {
			String appKey = properties.getProperty(APPKEY);
			String url = properties.getProperty(TARGET_HOST) + properties.getProperty(ENDPOINT_PUSHAREA);

            if (appKey == null || appKey.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.PUSHAREA_ERROR, "appKeyが指定されていません。");
                listener.result(event);
                return;
            }

            // The checks run in a fixed order, app key, then lat, then lon, so only the first
            // missing value is reported.
            if (lat == null || lat.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.PUSHAREA_ERROR, "latが指定されていません。");
                listener.result(event);
                return;
            }

            if (lon == null || lon.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.PUSHAREA_ERROR, "lonが指定されていません。");
                listener.result(event);
                return;
            }

			// The coordinates go in through the constructor, while the app key is set afterwards
			// and before signing.
			PushAreaInfoRequest pushAreaInfoRequest = new PushAreaInfoRequest(lat, lon);
			pushAreaInfoRequest.setAppKey(appKey);
			pushAreaInfoRequest.makeDigest(skey);

			JSONObject obj = new JSONObject(mapper.writeValueAsString(pushAreaInfoRequest));
            jsObjRequest = new JsonObjectRequest(
                    JsonObjectRequest.Method.POST,
                    url,
                    obj,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                PushAreaInfoResponse resObj = mapper.readValue(response.toString(), PushAreaInfoResponse.class);
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.PUSHAREA_RESULT, resObj.getArea());
                                listener.result(event);
                            } catch (JsonMappingException | JsonParseException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.PUSHAREA_ERROR, e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.PUSHAREA_ERROR, e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.PUSHAREA_ERROR, error.getMessage());
                            listener.result(event);
                        }
                    }
            ) ;

            int socketTimeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);
            Utility.getQueue(mContext).start();
		} catch (IOException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.PUSHAREA_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.PUSHAREA_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * Requests the contents for one beacon seen by one device over HTTP. deviceId and beaconId are
	 * required, while localeId is sent as given and may be null.
	 */
	public void getContent(final String deviceId, final Integer beaconId, final Integer localeId, final EBPManagerEventListener listener) {

		try {
			String appKey = properties.getProperty(APPKEY);
			String url = properties.getProperty(TARGET_HOST) + properties.getProperty(ENDPOINT_CONTENT);
			if (appKey == null || appKey.length() == 0) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, "appKeyが指定されていません。");
				listener.result(event);
				return;
			}

            // A single message covers both a missing deviceId and a missing beaconId.
            if (deviceId == null || deviceId.length() == 0 || beaconId == null) {
                EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, "deviceIdまたはBeaconIdが指定されていません。");
                listener.result(event);
                return;
            }

            // The same request class is used by getMqContents, which leaves localeId unset.
            GetContentsRequest contentsRequest = new GetContentsRequest();
			contentsRequest.setAppKey(appKey);
			contentsRequest.setDeviceId(deviceId);
			contentsRequest.setBeaconId(beaconId);
			contentsRequest.setLocaleId(localeId);
			contentsRequest.makeDigest(skey);

			JSONObject obj = new JSONObject(mapper.writeValueAsString(contentsRequest));
            jsObjRequest = new JsonObjectRequest(
                    JsonObjectRequest.Method.POST,
                    url,
                    obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                mapper.setDateFormat(format);
                                ContentInfoResponse resObj = new ContentInfoResponse();
                                resObj = mapper.reader(ContentInfoResponse.class).readValue(response.toString());
                                // A successful answer is reported as CONTENT_RESULT, the same
                                // event type that getMqContents uses, so a listener handles both
                                // paths alike.
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENT_RESULT, resObj.getContents());
                                listener.result(event);
                            } catch (JsonMappingException | JsonParseException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENT_ERROR, e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENT_ERROR, e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENT_ERROR, error.getMessage());
                            listener.result(event);
                        }
                    }
            ) ;

            int socketTimeout = Integer.parseInt(RESPONSETIMEOUT);
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            jsObjRequest.setRetryPolicy(policy);
            Utility.getQueue(mContext).add(jsObjRequest);
            Utility.getQueue(mContext).start();
		} catch (IOException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
            EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * Fetches one beacon's contents over MQTT instead of HTTP. It connects with uuid as the client
	 * id, subscribes to the reply topic, publishes the signed request, and reports the first reply
	 * as CONTENT_RESULT or CONTENT_ERROR. The calling thread blocks until the connection is made
	 * and the publish completes, but the reply arrives later on a Paho thread.
	 */
	public void getMqContents(String deviceId, Integer beaconId, String uuid, final EBPManagerEventListener listener) {

		MqttAsyncClient mqClient = null;
		try {
			String appKey = properties.getProperty(APPKEY);
			// The MQTT server URI comes from TARGET_TCP and goes directly to the client
			// constructor.
			String tcpHost =  properties.getProperty(TARGET_TCP);

			if (appKey == null || appKey.length() == 0) {
				EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, "appKeyが指定されていません。");
				listener.result(event);
				return;
			}

			if (deviceId == null || deviceId.length() == 0 || beaconId == null) {
				EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, "deviceIdまたはBeaconIdが指定されていません。");
				listener.result(event);
				return;
			}

			// The uuid serves as the MQTT client id and as the suffix of both topics, so it must
			// not be empty.
			if (uuid == null || uuid.length() == 0) {
				EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, "UUIDが指定されていません。");
				listener.result(event);
				return;
			}
			// Unlike getContent, no localeId is set before signing, so the digest covers only the
			// app key, deviceId and beaconId.
			GetContentsRequest contentsRequest = new GetContentsRequest();
			contentsRequest.setAppKey(appKey);
			contentsRequest.setDeviceId(deviceId);
			contentsRequest.setBeaconId(beaconId);
			contentsRequest.makeDigest(skey);

			JSONObject obj = new JSONObject(mapper.writeValueAsString(contentsRequest));

			MqttConnectOptions conOpt = new MqttConnectOptions();
			// A clean session with a 10 second keep-alive (Paho measures it in seconds) means the
			// broker keeps no subscriptions between connections. The reply topic is subscribed
			// anew on each call.
			conOpt.setCleanSession(true);
			conOpt.setKeepAliveInterval(10);

			// Credentials are sent only when MQ_ENABLED is exactly "1". If either setting is
			// absent, the EBPException thrown here is reported as CONTENT_ERROR before any client
			// exists.
			if ("1".equals(properties.getProperty(MQ_ENABLED))) {
				if (properties.getProperty(MQ_USER) == null || properties.getProperty(MQ_PASSWD) == null) {
					throw new EBPException("MQTT Authentication setting undefined.");
				} else {
					conOpt.setUserName(properties.getProperty(MQ_USER));
					conOpt.setPassword(properties.getProperty(MQ_PASSWD).toCharArray());
				}
			}

			// In-flight QoS state is kept only in memory for the life of this client, which is
			// closed after one answer.
			final MemoryPersistence persistence = new MemoryPersistence();

			final MqttAsyncClient client = new MqttAsyncClient(tcpHost, uuid, persistence);
			mqClient = client;

			// connect returns immediately with a token. The wait comes later, after the callback
			// is registered.
			IMqttToken con = client.connect(conOpt);
			// The callback is registered before waiting on the connection and before subscribing,
			// so a reply published right after the subscribe still finds a handler.
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					// A lost connection is only logged. The listener gets no event in this case,
					// and the client is not closed here.
					Log.i("EBPManager", cause.getMessage(), cause.getCause());
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
						// deliveryComplete fires for the outgoing request, and it only logs a
						// failure recorded on the token.
						if (token.getException() != null) {
							Log.e("EBPManager", token.getException().getMessage());
						}
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) throws IOException {

					// The date pattern matches the one used by the HTTP content handlers, and like
					// them it is set on the shared mapper before parsing.
					mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
					// A parse failure reaches the listener as CONTENT_ERROR. Either way the one
					// answer ends the exchange, and the client is disconnected and closed.
					try {
						// The payload bytes are parsed directly as ContentInfoResponse, without
						// going through JSONObject.
						ContentInfoResponse res = mapper.readValue(message.getPayload(), ContentInfoResponse.class);
						EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENT_RESULT, res.getContents());
						listener.result(event);
						Log.d("EBPManager", message.getPayload().toString());
					} catch (IOException e) {
						EBPManagerEvent event = new EBPManagerEvent(EBPManager.this, EBPManagerEventType.CONTENT_ERROR, e.getMessage());
						listener.result(event);
					}
					closeMq(client);
				}
			});
			// The calling thread blocks here until the connection succeeds. A failure throws
			// MqttException, which the catch below reports and uses to close the client.
			con.waitForCompletion();
			// The reply to the published request arrives on this topic and is handled in messageArrived.
			client.subscribe(properties.getProperty(SUBSCRIBE_CONTENTS) + uuid, QOS_ExactlyOnce);

			// The request uses QoS exactly-once, the same level as the subscription. Its payload
			// is the serialized JSON encoded with the platform default charset.
			MqttMessage msg = new MqttMessage();
			msg.setQos(QOS_ExactlyOnce);
			msg.setPayload(obj.toString().getBytes());
			// The publish topic is PUBLISH_CONTENTS with the uuid appended, mirroring the
			// subscribe topic, so the reply can be matched to this client.
			IMqttDeliveryToken pub = client.publish(properties.getProperty(PUBLISH_CONTENTS) + uuid, msg);
			// The thread blocks until the exactly-once handshake for the request completes. The
			// answer is handled afterwards in messageArrived.
			pub.waitForCompletion();
		} catch (MqttException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, e.getMessage());
			listener.result(event);
			Log.i("EBPManager", e.getMessage());
			if (mqClient != null) {
				closeMq(mqClient);
			}
		} catch (IOException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, e.getMessage());
			listener.result(event);
		} catch (EBPException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENT_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * Disconnects and closes an MQTT client whose request and answer are done. This runs on a
	 * thread of its own, as the client refuses to disconnect from its callback thread.
	 */
	static void closeMq(final MqttAsyncClient client) {
		// A new thread is started for each close. closeMq returns at once, and errors are logged
		// there rather than reported to any listener.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// disconnect runs only while the client is connected, whereas close runs in
					// both cases so the client's resources are released.
					if (client.isConnected()) {
						client.disconnect().waitForCompletion();
					}
					client.close();
				} catch (MqttException e) {
					Log.i("EBPManager", e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Returns the UUID list from the last successful authorization, or null before one completes.
	 * The same holds for each getter below.
	 */
	public List<String> getUUIDs() {
		return UUIDs;
	}

	/**
	 * Set only by a successful authorizedAppKey response.
	 */
	public String getCmsHostName() {
		return cmsHostName;
	}

	public String getCrmHostName() {
		return crmHostName;
	}

	public String getBmsHostName() {
		return bmsHostName;
	}

	/**
	 * As with the other content URLs, this value comes from the authorization response and is
	 * never built locally.
	 */
	public String getContentImageURL() {
		return contentImageURL;
	}

	public String getContentTextURL() {
		return contentTextURL;
	}

	public String getContentSoundURL() {
		return contentSoundURL;
	}

	public String getContentMapURL() {
		return contentMapURL;
	}

	/**
	 * Returns the server-supplied method list stored on authorization. Nothing in this class reads
	 * it.
	 */
	public List<String> getMethods() {
		return methods;
	}

	/**
	 * Returns the wait time from the authorization response, with no unit applied here. Nothing in
	 * this class uses it.
	 */
	public Integer getWaitTime() {
		return waitTime;
	}
}
