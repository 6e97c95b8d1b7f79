/*
 * Stores log records as serialized lists in per-key files under the app's files directory and
 * sends them over HTTP with Volley, or publishes beacon and action logs over MQTT with Paho.
 * sendParams is the main path: for each key it reads the saved list, appends the new records and
 * writes the merged list back. When a connection is present, it then splits that list into chunks
 * of 100, and each chunk goes to the track method for its kind; a successful HTTP response deletes
 * that key's file. Settings such as the app key, hosts, endpoints and topics come from a
 * properties file that the constructor loads once, and the constructor also decrypts the key used
 * for request digests. HTTP results and errors reach the caller as EBPManagerEvent objects through
 * the listener it passes in, while fileName, jsObjRequest and the track*Log fields are overwritten
 * by each call.
 */
package jp.welnovio.ebp.appsdk;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jp.welnovio.ebp.appsdk.event.EBPManagerEvent;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventListener;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.model.EBPActionLog;
import jp.welnovio.ebp.appsdk.model.EBPBeaconLog;
import jp.welnovio.ebp.appsdk.model.EBPContentUseLog;
import jp.welnovio.ebp.appsdk.request.ActionLogRequest;
import jp.welnovio.ebp.appsdk.request.BeaconLogRequest;
import jp.welnovio.ebp.appsdk.request.ContentUseLogRequest;
import jp.welnovio.ebp.appsdk.response.BaseResponse;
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
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

/**
 *  EBPボーンSDK ログデータ送信クラス
 */
public class EBPTracker implements EBPCommon{

	/**
	 * Chunk size used by sendParams: a merged list of 250 records goes out as three requests of
	 * 100, 100 and 50.
	 */
	private static final Integer DEVIDE_RECORD_NUM = 100;

	private Context mContext;
	/**
	 * One Jackson mapper serializes the request models and also parses BaseResponse bodies.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Loaded once by the constructor; this instance does not see edits made to the file
	 * afterwards.
	 */
	private Properties properties;
	private String propertiesPath;
	/**
	 * Each of these three fields holds the last payload built by its send method and is replaced
	 * on the next send.
	 */
	private JSONObject trackBeaconLog;
	private JSONObject trackContentUseLog;
	private JSONObject trackActionLog;
	private String deviceId;
	/**
	 * Decrypted digest key; it stays null when the properties file has no SKEY entry.
	 */
	private String skey;
	/**
	 * Holds only the most recent HTTP request; earlier requests keep running in the queue.
	 */
	private JsonObjectRequest jsObjRequest;
	/**
	 * Set by sendParams for each map entry and read by the track methods while that entry is sent,
	 * so those methods must run inside the sendParams loop for the right file to be deleted.
	 */
	private String fileName = "";

    /**
     * ログデータ送信コンストラクタ
     * @param context 呼び出し元のContext
     * @param deviceId デバイスID
     * @throws EBPException 設定ファイルの読み込みまたはSkeyの復号に失敗した場合
     */
	public EBPTracker(Context context, String deviceId) throws EBPException {
		this.mContext = context;
		this.deviceId=deviceId;

		properties = new Properties();
		this.propertiesPath = mContext.getFilesDir().getPath() + PROPERTIES_FILE;
		File f = new File(this.propertiesPath);

		//Skey取得
		try {
			// Creating an empty file lets load() succeed on first run; with no entries every
			// setting reads as null and skey stays null.
			if(!f.exists()) {
				f.createNewFile();
			}
			this.properties.load(new FileInputStream(this.propertiesPath));
			if (properties.getProperty(SKEY) != null) {
				// The stored value is encrypted, and AesCrypt.decrypt turns it into the digest
				// key; a failure there falls to the generic handler below.
				this.skey = AesCrypt.decrypt(properties.getProperty(SKEY));
			}
		} catch(IOException e) {
			Log.e("EBPNavigationManager",e.getMessage());
			e.printStackTrace();
			throw new EBPException(e.getMessage(), e.getCause());
		} catch (Exception e){
			// Any other failure, decryption included, is wrapped the same way, so callers only
			// ever see EBPException from this constructor.
			Log.e("EBPNavigationManager",e.getMessage());
			e.printStackTrace();
			throw new EBPException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * ローカルのログファイルの読み込み
	 * @param     logType 読み込み対象のログファイル名
	 * @throws    IOException            ログファイル操作例外
	 * @throws    ClassNotFoundException Java標準リフレクション例外
	 */
	public List<Object> readLogs(String logType) throws IOException, ClassNotFoundException{

		// Starts empty, so a missing file, or an empty one that hits EOF, returns an empty list
		// the caller can append to.
		List<Object> loadObj = new ArrayList<Object>();

		try {
			String path = mContext.getFilesDir().getPath();

			// This is the same directory that openFileOutput writes to in writeLogs, so a name
			// written there is found here.
			File file = new File(path+"/"+ logType);
			if (file.exists()) {

				FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The file holds one list written as a single object by writeLogs; the cast is
				// unchecked, so element types are checked only when sendParams casts each record.
				loadObj = (ArrayList<Object>) ois.readObject();
				ois.close();
				fis.close();
			}
		} catch (EOFException e) {
			// 空ファイルは空のリストとして扱う
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw e;
		}

		return loadObj;
	}

	/**
	 * ログファイル書き込む
	 */
	private void writeLogs(List<Object> logs, String fileName) throws IOException{
		try {
			//ファイルを新規作成（既存ファイルは上書き）
			FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);

			ObjectOutputStream oos = new ObjectOutputStream(fos);

			// The whole list is written as one object in place of the old contents, so after a
			// write the file holds the full merged backlog for its key.
			oos.writeObject(logs);

			oos.close();
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * ログデータの取り込み
	 * @param logs 取り込むログ
	 * @param kind ログ種別
	 * @param listener イベントリスナ
	 */
	public void sendParams(Map<String, List> logs, Integer kind ,final EBPManagerEventListener listener) {

		// Each map key is a file-name prefix, and entries are handled in the map's iteration
		// order; an early return skips every key not yet reached.
		for (final Map.Entry<String, List> log : logs.entrySet()) {
			List<Object> loadObj = new ArrayList<Object>(); // 既存ログファイルの読み込み用変数の初期化

			//ログ種別ごとのログファイル名を決定
			switch (kind) {
			// Key k with KIND_ACTIONLOG uses the file k + ACTIONLOG_FILE; the same key under
			// another kind gets a separate file.
			case KIND_ACTIONLOG:
				this.fileName = log.getKey() + ACTIONLOG_FILE;
				break;
			case KIND_BEACONLOG:
				this.fileName = log.getKey() + BEACONLOG_FILE;
				break;
			case KIND_CONTENTUSELOG:
				this.fileName = log.getKey() + CONTENTUSELOG_FILE;
				break;
			default:
				// Kind is the same for every entry, so an unknown kind is reported at the first
				// entry and ends the call; an empty map reports nothing.
				listener.result(new EBPManagerEvent(this , EBPManagerEventType.LOG_ERROR, "指定されたログ種別が不明です。"));
				return;
			}

			//既存ログファイルの読み込み
			try {
				// A missing or empty file yields an empty list, so the new records are stored and
				// sent on their own.
				loadObj = this.readLogs(fileName);
			} catch (ClassNotFoundException e) {
				// A read failure ends the call before anything is written for this key or for
				// later keys.
				listener.result(new EBPManagerEvent(this , EBPManagerEventType.LOG_ERROR, e.getMessage()));
				return;
			} catch (IOException e) {
				listener.result(new EBPManagerEvent(this , EBPManagerEventType.LOG_ERROR, e.getMessage()));
				return;
			}
			//既存ログファイルと追加するログを結合
			loadObj.addAll(log.getValue());

			// When online, every merged record is sent; the merged list stays in the file until a
			// send succeeds, so a failed send loses nothing. When offline, the merged list is
			// written back to the file so nothing is lost until a later call finds a connection.
			if (Utility.isConnected(mContext)) {
				try {
					// A write failure here stops before any send, so records are not sent for this
					// key unless they reached disk first.
					this.writeLogs(loadObj, fileName);
				} catch (IOException e) {
					listener.result(new EBPManagerEvent(this , EBPManagerEventType.LOG_ERROR, e.getMessage()));
					return;
				}

				//100ログを超える場合には100毎分割
				List<Object> task = new ArrayList<>();
				// loadObj is reassigned above and so cannot be captured by the anonymous class
				// below; this copy can.
				task.addAll(loadObj);
				// run() is called directly, not on a new thread, so chunks are built and queued on
				// the caller's thread and the one-second waits block the caller.
				new Runnable() {
					@Override
					public void run() {

						// 250 merged records give chunks of 100, 100 and 50; an empty merged list
						// gives no chunks, so no request and no event.
						List<List<Object>> devidedLogs = devideList(task, DEVIDE_RECORD_NUM);

						for (List<Object> taskLog : devidedLogs) {

							// Kind was checked above, so one of the three cases matches; each
							// record is cast to that kind's class, and a record of another type
							// under this key throws ClassCastException.
							switch (kind) {
								case KIND_ACTIONLOG:

									//ログ型変換
									List<EBPActionLog> actionLogs = new ArrayList<>();
									for (Object oj : taskLog) {
										actionLogs.add((EBPActionLog) oj);
									}
									// The wrapper passes every event unchanged to the caller's
									// listener.
									trackActionLogs(actionLogs, new EBPManagerEventListener() {
										@Override
										public void result(EBPManagerEvent event) {
											listener.result(event);
										}
									});
									break;

								case KIND_BEACONLOG:

									//ログ型変換
									List<EBPBeaconLog> beaconLogs = new ArrayList<>();
									for (Object oj : taskLog) {
										beaconLogs.add((EBPBeaconLog) oj);
									}
									trackBeaconLogs(beaconLogs, new EBPManagerEventListener() {
										@Override
										public void result(EBPManagerEvent event) {
											listener.result(event);
										}
									});
									break;
								case KIND_CONTENTUSELOG:

									//ログ型変換
									List<EBPContentUseLog> contentLogs = new ArrayList<>();
									for (Object oj : taskLog) {
										contentLogs.add((EBPContentUseLog) oj);
									}
									trackContentUseLogs(contentLogs, new EBPManagerEventListener() {
										@Override
										public void result(EBPManagerEvent event) {
											listener.result(event);
										}
									});
									break;
							}

							//2分割以上時にはウェイトを追加
							if (1 < devidedLogs.size()) {
								try {
									// An interrupt only cuts this wait short, and the next chunk
									// follows at once.
									Thread.sleep(1000);
								} catch (InterruptedException e) {

								}
							}
						}
					}
				}.run();

			} else {
				//ローカルのログファイルに書き込み
				try {
					this.writeLogs(loadObj, fileName);
				} catch (IOException e) {
					listener.result(new EBPManagerEvent(this , EBPManagerEventType.LOG_ERROR, e.getMessage()));
					return;
				}

				// One NETWORK_ERROR event is sent for each key stored while offline.
				listener.result(new EBPManagerEvent(this , EBPManagerEventType.NETWORK_ERROR, "ネットワークが接続されていません。"));
				// Each offline entry is written to its own file; the loop goes on with the next key.
				continue;
			}
		}
	}

	/**
	 * アクションログ送信
	 */
	private void trackActionLogs(List<EBPActionLog> logs, final EBPManagerEventListener listener) {

		// Returns once the request is queued; the response and error listeners run later, after
		// Volley finishes the request.
		try{

			//設定値の取得
			String appKey = properties.getProperty(APPKEY);
			String targetUrl = properties.getProperty(TARGET_HOST)+properties.getProperty(ENDPOINT_ACTIONLOGS);

			// Checks run in the order appKey, deviceId, logs, and only the first failure is
			// reported; chunks from devideList are never empty, so the last check does not fail
			// for them.
			if (appKey == null ||appKey.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, "appKeyが指定されていません。"));
				return;
			} else if (deviceId == null ||deviceId.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, "deviceIdが指定されていません。"));
				return;
			} else if (logs == null ||logs.size() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, "actionsが指定されていません。"));
				return;
			}

			// The model carries the device id and this chunk, and the app key and a digest made
			// with skey are added before serialization.
			ActionLogRequest actionRequestModel = new ActionLogRequest(this.deviceId, logs);

			//appKey
			actionRequestModel.setAppKey(appKey);

			//Digest
			actionRequestModel.makeDigest(this.skey);

			// Jackson writes the model to a string, which is parsed again because
			// JsonObjectRequest takes its body as a JSONObject; a Jackson failure is an
			// IOException and lands in the handler at the end.
			trackActionLog = new JSONObject(mapper.writeValueAsString(actionRequestModel));

			// The response deletes the file of this send's key; the field moves on to the next key.
			final String logFile = fileName;
			jsObjRequest = new JsonObjectRequest(
					JsonObjectRequest.Method.POST,targetUrl, trackActionLog,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject responseObj) {

							// The file is deleted before the body is parsed, so a body that does
							// not map to BaseResponse still clears the stored records and is
							// reported as ACTIONLOGS_ERROR.
							try {
								//ローカルのログファイルを削除
								mContext.deleteFile(logFile);

								BaseResponse response = mapper.readValue(responseObj.toString(), BaseResponse.class);
								// Inside this anonymous listener, this is the listener object, not
								// the tracker, so the event's source differs from events built
								// elsewhere in this class.
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_RESULT, response);
								listener.result(event);
							} catch (JsonMappingException e) {
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
								listener.result(event);
							} catch (JsonParseException e) {
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
								listener.result(event);
							} catch (IOException e) {
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
								listener.result(event);
							}

						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							// A Volley error, including a timeout after the retries, leaves the
							// file in place, and the next sendParams call merges it with new
							// records.
							EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
							listener.result(event);
						}
					}
			);
			// Timeout is RESPONSETIMEOUT, with Volley's default retries and backoff. This is set
			// before the request is queued, so a dispatcher never runs it without the policy.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(RESPONSETIMEOUT), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// RESPONSETIMEOUT is a string constant parsed to the initial timeout in milliseconds;
			// a non-numeric value would throw NumberFormatException, which none of these handlers
			// catch.
			Utility.getQueue(mContext).add(jsObjRequest);
			Utility.getQueue(mContext).start();
		} catch (IOException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * ビーコンログ送信
	 */
	private void trackBeaconLogs(List<EBPBeaconLog> logs,final EBPManagerEventListener listener) {

		// Follows the same steps as the action log send with the beacon endpoint and the
		// BEACONLOGS event types, including the validation order and deleting the file before
		// parsing.
		try {
			//設定値の取得
			String appKey = properties.getProperty(APPKEY);
			String targetUrl = properties.getProperty(TARGET_HOST) + properties.getProperty(ENDPOINT_BEACONLOGS);

			if (appKey == null || appKey.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, "appKeyが指定されていません。"));
				return;
			} else if (deviceId == null || deviceId.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, "deviceIdが指定されていません。"));
				return;
			} else if (logs == null || logs.size() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, "beaconsが指定されていません。"));
				return;
			}

			BeaconLogRequest beaconRequestModel = new BeaconLogRequest(this.deviceId, logs);

			//appKey
			beaconRequestModel.setAppKey(appKey);

			//Digest
			beaconRequestModel.makeDigest(this.skey);

			trackBeaconLog = new JSONObject(mapper.writeValueAsString(beaconRequestModel));

			// The response deletes the file of this send's key; the field moves on to the next key.
			final String logFile = fileName;
			jsObjRequest = new JsonObjectRequest(
					JsonObjectRequest.Method.POST, targetUrl, trackBeaconLog,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject responseObj) {
							// As in the action send, the key's file is removed before the body is
							// parsed.
							try {
								//ローカルのログファイルを削除
								mContext.deleteFile(logFile);

								BaseResponse response = mapper.readValue(responseObj.toString(), BaseResponse.class);
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_RESULT, response);
								listener.result(event);
							} catch (JsonMappingException e) {
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, e.getMessage());
								listener.result(event);
							} catch (JsonParseException e) {
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, e.getMessage());
								listener.result(event);
							} catch (IOException e) {
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, e.getMessage());
								listener.result(event);
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							// The file stays on error, so these records are sent again with the
							// next merge for this key.
							EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, e.getMessage());
							listener.result(event);
						}
					}
			);
			// As in the action log send, the policy is set on this request before it is queued.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(RESPONSETIMEOUT), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			Utility.getQueue(mContext).add(jsObjRequest);
			Utility.getQueue(mContext).start();
		} catch (IOException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * コンテンツ利用ログ送信
	 */
	private void trackContentUseLogs(List<EBPContentUseLog> logs,final EBPManagerEventListener listener) {

		// Same flow as the other two HTTP sends, using the content-use endpoint and the
		// CONTENTUSELOGS event types.
		try{

			//設定値の取得
			String appKey = properties.getProperty(APPKEY);
			String targetUrl = properties.getProperty(TARGET_HOST)+properties.getProperty(ENDPOINT_CONTENTUSELOGS);

			if (appKey == null ||appKey.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_ERROR, "appKeyが指定されていません。"));
				return;
			} else if (deviceId == null ||deviceId.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_ERROR, "deviceIdが指定されていません。"));
				return;
			} else if (logs == null ||logs.size() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_ERROR, "contentsが指定されていません。"));
				return;
			}

			ContentUseLogRequest contentRequestModel = new ContentUseLogRequest(this.deviceId, logs);

			//appKey
			contentRequestModel.setAppKey(appKey);

			//Digest
			contentRequestModel.makeDigest(this.skey);

			trackContentUseLog = new JSONObject(mapper.writeValueAsString(contentRequestModel));

			// The response deletes the file of this send's key; the field moves on to the next key.
			final String logFile = fileName;
			jsObjRequest = new JsonObjectRequest(
					JsonObjectRequest.Method.POST,targetUrl, trackContentUseLog,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject responseObj) {
							// The file for this key goes first, then the body is parsed into
							// BaseResponse.
							try {
								//ローカルのログファイルを削除
								mContext.deleteFile(logFile);

								BaseResponse response = mapper.readValue(responseObj.toString(), BaseResponse.class);
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_RESULT, response);
								listener.result(event);
							} catch (JsonMappingException e) {
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_ERROR, e.getMessage());
								listener.result(event);
							} catch (JsonParseException e) {
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_ERROR, e.getMessage());
								listener.result(event);
							} catch (IOException e) {
								EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_ERROR, e.getMessage());
								listener.result(event);
							}

						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_ERROR, e.getMessage());
							listener.result(event);
						}
					}
			);
			// This follows the same placement as the beacon send.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(RESPONSETIMEOUT), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			Utility.getQueue(mContext).add(jsObjRequest);
			Utility.getQueue(mContext).start();

		} catch (IOException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.CONTENTUSELOGS_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * MQTTによるビーコンログ送信
	 */
	public void MqTrackBeaconLogs(List<EBPBeaconLog> logs,String uuid, final EBPManagerEventListener listener) {

		// Blocks the calling thread through connect and publish, and reports to the listener only
		// on failure; a publish that completes sends no event.
		try{
			//設定値の取得
			String appKey = properties.getProperty(APPKEY);
			String targetUrl = properties.getProperty(TARGET_TCP);

			// Unlike the HTTP sends, the logs list is not checked here; uuid is required because
			// it becomes the MQTT client id.
			if (appKey == null ||appKey.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, "appKeyが指定されていません。"));
				return;
			} else if (uuid == null ||uuid.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, "UUIDが指定されていません。"));
				return;
			} else if (deviceId == null ||deviceId.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, "deviceIdが指定されていません。"));
				return;
			}

			// Records sent this way are never written to or removed from the local log files.
			BeaconLogRequest beaconRequestModel = new BeaconLogRequest(this.deviceId, logs);

			//appKey
			beaconRequestModel.setAppKey(appKey);

			//Digest
			beaconRequestModel.makeDigest(this.skey);

			// Declared outside the try so the finally block can close a client that was created
			// even when connect or publish fails.
			MqttAsyncClient mqttAC = null;
			try {
				trackBeaconLog = new JSONObject(mapper.writeValueAsString(beaconRequestModel));
				MqttConnectOptions options = new MqttConnectOptions();
				// A clean session with a 10-second keep-alive keeps no session state between these
				// one-shot connections.
				options.setCleanSession(true);
				options.setKeepAliveInterval(10);

				// Credentials are applied only when MQ_ENABLED is exactly "1"; if it is set and
				// either credential is missing, the send stops before any client exists and is
				// reported as BEACONNODES_ERROR.
				if("1".equals(properties.getProperty(MQ_ENABLED))) {
					if(properties.getProperty(MQ_USER)!=null && properties.getProperty(MQ_PASSWD)!=null) {
						options.setUserName(properties.getProperty(MQ_USER));
						options.setPassword(properties.getProperty(MQ_PASSWD).toCharArray());
					} else {
						throw new EBPException("MQTT Authentication setting undefined.");
					}
				}

				// MemoryPersistence keeps in-flight message state in memory only, so nothing from
				// this send outlives the process.
				mqttAC =new MqttAsyncClient(targetUrl,uuid,new MemoryPersistence());
				IMqttToken imt = mqttAC.connect(options);

				// The callback only logs; it is set after connect() has been issued but before
				// this method waits for the connection.
				mqttAC.setCallback(new MqttCallback() {

					@Override
					public void connectionLost(Throwable cause) {
						Log.i("EBPTracker",cause.getMessage());
					}

					@Override
					public void messageArrived(String topic, MqttMessage message)
							throws Exception {
						Log.i("EBPTracker",message.toString());
					}

					@Override
					public void deliveryComplete(IMqttDeliveryToken token) {
						Log.i("EBPTracker",token.toString());
					}
				});

				// The publish below needs a completed connection, so this wait must come first.
				imt.waitForCompletion();

				//送信メッセージ作成
				MqttMessage mmsg = new MqttMessage();
				mmsg.setQos(QOS_ExactlyOnce);//QoS
				// getBytes() with no argument encodes the JSON text in the platform default
				// charset.
				mmsg.setPayload(trackBeaconLog.toString().getBytes());

				imt = mqttAC.publish(properties.getProperty(PUBLISH_BEACONLOGS), mmsg);
				// Waiting on the publish token keeps the client open until delivery finishes and
				// before the finally block closes it.
				imt.waitForCompletion();
			} catch (MqttException e) {
				EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, e.getMessage());
				listener.result(event);
			} catch (EBPException e) {
				EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONNODES_ERROR, e.getMessage());
				listener.result(event);
			} finally {
				// The client serves this one send: it is disconnected and closed, sent or not.
				if (mqttAC != null) {
					EBPManager.closeMq(mqttAC);
				}
			}

		} catch (IOException e) {
			// Jackson errors raised in the inner try are not caught there; they pass through the
			// finally block to this handler.
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.BEACONLOGS_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * MQTTによるアクションログ送信
	 */
	public void MqTrackActionLogs(List<EBPActionLog> logs, String uuid, final EBPManagerEventListener listener) {
		// Same flow as the MQTT beacon send with the action topic, except that a missing
		// credential is reported as ACTIONLOGS_ERROR.
		try{
			//設定値の取得
			String appKey = properties.getProperty(APPKEY);
			String targetUrl = properties.getProperty(TARGET_TCP);

			if (appKey == null ||appKey.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, "appKeyが指定されていません。"));
				return;
			} else if (uuid == null ||uuid.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, "UUIDが指定されていません。"));
				return;
			} else if (deviceId == null ||deviceId.length() == 0) {
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, "deviceIdが指定されていません。"));
				return;
			}

			ActionLogRequest actionRequestModel = new ActionLogRequest(this.deviceId, logs);

			//appKey
			actionRequestModel.setAppKey(appKey);

			//Digest
			actionRequestModel.makeDigest(this.skey);

			MqttAsyncClient mqttAC = null;
			try {
				trackActionLog = new JSONObject(mapper.writeValueAsString(actionRequestModel));
				MqttConnectOptions options = new MqttConnectOptions();
				options.setCleanSession(true);
				options.setKeepAliveInterval(10);

				if("1".equals(properties.getProperty(MQ_ENABLED))) {
					if(properties.getProperty(MQ_USER)!=null && properties.getProperty(MQ_PASSWD)!=null) {
						options.setUserName(properties.getProperty(MQ_USER));
						options.setPassword(properties.getProperty(MQ_PASSWD).toCharArray());
					} else {
						throw new EBPException("MQTT Authentication setting undefined.");
					}
				}

				mqttAC =new MqttAsyncClient(targetUrl,uuid,new MemoryPersistence());
				IMqttToken imt = mqttAC.connect(options);

				mqttAC.setCallback(new MqttCallback() {

					@Override
					public void connectionLost(Throwable cause) {
						Log.i("EBPTracker",cause.getMessage());
					}

					@Override
					public void messageArrived(String topic, MqttMessage message)
							throws Exception {
						Log.i("EBPTracker",message.toString());
					}

					@Override
					public void deliveryComplete(IMqttDeliveryToken token) {
						Log.i("EBPTracker",token.toString());
					}
				});

				imt.waitForCompletion();

				//送信メッセージ作成
				MqttMessage mmsg = new MqttMessage();
				mmsg.setQos(QOS_ExactlyOnce);//QoS
				mmsg.setPayload(trackActionLog.toString().getBytes());

				// The topic name comes from the PUBLISH_ACTIONLOGS setting; a missing setting
				// reaches publish as null.
				imt = mqttAC.publish(properties.getProperty(PUBLISH_ACTIONLOGS), mmsg);
				imt.waitForCompletion();
			} catch (MqttException e) {
				EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
				listener.result(event);
			} catch (EBPException e) {
				EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
				listener.result(event);
			} finally {
				// The client serves this one send: it is disconnected and closed, sent or not.
				if (mqttAC != null) {
					EBPManager.closeMq(mqttAC);
				}
			}

		} catch (IOException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
			listener.result(event);
		} catch (JSONException e) {
			EBPManagerEvent event = new EBPManagerEvent(this, EBPManagerEventType.ACTIONLOGS_ERROR, e.getMessage());
			listener.result(event);
		}
	}

	/**
	 * ログ分割メソッド
	 * @param loadObj 分割元ログ
	 * @param size 分割単位
	 * @return 分割済みログ
	 */
	private List<List<Object>> devideList (List<Object> loadObj, int size) {

		// nullまたは空なら、空のList
		if (loadObj == null || loadObj.isEmpty() || size <= 0) {
			// Collections.emptyList is immutable; sendParams only iterates over it, which yields
			// no chunks.
			return Collections.emptyList();
		}

		// 分割数を求める
		int total = loadObj.size();
		int remainder = loadObj.size() % size;
		// count rounds up: for 250 records and a size of 100, 250 / 100 = 2 with remainder 50, so
		// count = 3, while 200 gives exactly 2.
		int count = (total / size) + (remainder > 0 ? 1 : 0);

		// 戻り値の初期化
		List<List<Object>> ret = new ArrayList<List<Object>>(count);

		// start, endを変えながら、戻りのListにaddする
		// subListは元リストの変更の影響を受けるため、新しいArrayListを作成する
		for (int i = 0; i < count; i++) {
			int start = i * size;
			// For i = 2 of 250 records, start = 200 and end = min(300, 250) = 250, so the last
			// chunk holds 50.
			int end = Math.min(start + size, loadObj.size());
			ret.add(new ArrayList<Object>(loadObj.subList(start, end)));
		}
		return ret;
	}

}
