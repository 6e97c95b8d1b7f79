/*
 * Sends device-related requests to the EBP server and reports each outcome to the caller's
 * listener as an EBPManagerEvent. getInstance must be called first. It stores the application
 * context, reloads a properties file from the app's files directory that supplies the app key,
 * host and endpoint paths, and decrypts the stored secret used for request digests. getDeviceInfo,
 * getAttributes and updateDeviceInfo follow one pattern: validate inputs, build a request object,
 * set the app key, sign it with makeDigest, convert it to JSON with Jackson, and post it through
 * the shared Volley queue. Input and serialization errors are reported synchronously. Server
 * responses arrive later through the Volley callbacks, and a successful device-info response also
 * caches the UUID that getUUID returns.
 */
package jp.welnovio.ebp.appsdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.welnovio.ebp.appsdk.event.EBPManagerEvent;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventListener;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.model.EBPAttribute;
import jp.welnovio.ebp.appsdk.request.DeviceAttributeRequest;
import jp.welnovio.ebp.appsdk.request.DeviceInfoRequest;
import jp.welnovio.ebp.appsdk.request.GetAttributesRequest;
import jp.welnovio.ebp.appsdk.response.DeviceInfoResponse;
import jp.welnovio.ebp.appsdk.response.DeviceQuestionAttributeResponse;
import jp.welnovio.ebp.appsdk.util.AesCrypt;
import jp.welnovio.ebp.appsdk.util.EBPCommon;
import jp.welnovio.ebp.appsdk.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * デバイス情報を管理するクラス
 */
public class EBPDeviceManager implements EBPCommon {

    //Jacksonのインスタンス(JavaBeans - JSON間変換に利用)
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Created eagerly, but getInstance sets it to null when loading fails, and its null check then
     * builds a fresh one on the next call.
     */
    private static EBPDeviceManager instance = new EBPDeviceManager();

    private EBPDeviceManager() {
    }

    //デバイスマネージャーインスタンス取得
    public static synchronized EBPDeviceManager getInstance(Context context) throws EBPException {
        if (instance == null) {
            instance = new EBPDeviceManager();
        }

        //初期化処理。propertiesファイルの読み込み。
        instance.mContext = context.getApplicationContext();
        instance.properties = new Properties();

        // The files-directory path and PROPERTIES_FILE are joined without adding a separator.
        instance.propertiesPath = instance.mContext.getFilesDir().getPath()
                + PROPERTIES_FILE;

        File propertiesFile = new File(instance.propertiesPath);
        try {
            //ファイルが存在しなければ作成
            if (!propertiesFile.exists()) {
                // An empty new file loads without error but yields no keys, so later requests
                // report a missing appKey instead of failing here.
                propertiesFile.createNewFile();
            }

            //ファイル読み込み
            try (FileInputStream in = new FileInputStream(instance.propertiesPath)) {
                instance.properties.load(in);
            }
            // skey is assigned only when SKEY is present, so a reused instance keeps the value
            // decrypted by an earlier call.
            if (instance.properties.getProperty(SKEY) != null) {
                instance.skey = AesCrypt.decrypt(instance.properties.getProperty(SKEY));
            }

        } catch (IOException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException |
                InvalidKeyException e) {
            Log.e("EBPDeviceManager", e.getMessage());
            e.printStackTrace();

            //例外発生時
            instance = null;
            // The two catch blocks differ only in what they catch; the second covers unchecked
            // exceptions from any of the steps above.
            throw new EBPException(e.getMessage(), e.getCause());
        } catch (Exception e) {
            //その他の例外
            Log.e("EBPDeviceManager", e.getMessage());
            e.printStackTrace();

            //例外発生時
            instance = null;
            throw new EBPException(e.getMessage(), e.getCause());
        }

        return instance;
    }

    //コンテキスト
    private Context mContext;

    //リクエストオブジェクト
    private JsonObjectRequest jsObjRequest;

    //デバイス情報取得用JSONObject
    private JSONObject deviceInfo;

    //デバイス属性値JSONObject用
    private JSONObject attribute;

    //デバイス属性値更新用JSONObject
    private JSONObject upDeviceInfo;

    //プロパティ情報
    private Properties properties;
    /**
     * Rebuilt by every getInstance call from the files directory.
     */
    private String propertiesPath;
    /**
     * The decrypted secret passed to every makeDigest call; it stays null until a properties file
     * containing SKEY has been loaded.
     */
    private String skey;

    //取得したUUID
    private String UUID;

    // デバイス情報を取得する。
    public void getDeviceInfo(final String deviceId, final EBPManagerEventListener
            listener) {
        // Only IOException, from Jackson's serialization, and JSONException, from parsing its
        // output, are caught here and turned into DEVICE_INFO_ERROR events; other exceptions reach
        // the caller.
        try {
            //appkey
            String appKey = properties.getProperty(APPKEY);
            //URI
            String uri = properties.getProperty(TARGET_HOST) + properties
                    .getProperty(ENDPOINT_DEVICEINFO);

            //入力チェック
            if (appKey == null || appKey.length() == 0) {
                // Validation failures are delivered synchronously through the listener before
                // anything is queued, so the listener runs before this method returns.
                listener.result(new EBPManagerEvent(this,
                        EBPManagerEventType.DEVICE_INFO_ERROR,
                        "appKeyが指定されていません。"));
                return;
            }
            // Both null and the empty string are rejected, and no request is sent.
            if (deviceId == null || deviceId.length() == 0) {
                listener.result(new EBPManagerEvent(this,
                        EBPManagerEventType.DEVICE_INFO_ERROR,
                        "deviceIdが指定されていません。"));
                return;
            }

            //リクエスト作成
            DeviceInfoRequest obj = new DeviceInfoRequest(deviceId);
            obj.setAppKey(appKey);
            // makeDigest runs after the app key is set and before serialization, so the JSON body
            // reflects the object after both calls.
            obj.makeDigest(skey);
            // Jackson writes a string, which is parsed back into an org.json JSONObject, the body
            // type JsonObjectRequest takes.
            deviceInfo = new JSONObject(mapper.writeValueAsString(obj));

            //リクエスト生成
            jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, uri, deviceInfo,
                    //レスポンス成功時
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // JsonMappingException and JsonParseException both extend IOException,
                            // so they must be caught before it; all three report DEVICE_INFO_ERROR
                            // with the exception's message.
                            try {
                                DeviceInfoResponse obj = mapper.readValue(response.toString(), DeviceInfoResponse.class);
                                // The UUID is cached before the listener is notified, so getUUID
                                // already returns it inside the listener's callback.
                                UUID = obj.getUUID();
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.DEVICE_INFO_RESULT,obj);
                                listener.result(event);
                            } catch (JsonMappingException e) {
                                //例外発生時
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.DEVICE_INFO_ERROR,e.getMessage());
                                listener.result(event);
                            } catch (JsonParseException e) {
                                //例外発生
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.DEVICE_INFO_ERROR,e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                //例外発生
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.DEVICE_INFO_ERROR,e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    //エラー時
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley failures, such as no connection, a timeout after the retries,
                            // or an error status, end here as DEVICE_INFO_ERROR carrying the
                            // VolleyError's message.
                            EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                    EBPManagerEventType.DEVICE_INFO_ERROR,error.getMessage());
                            listener.result(event);
                        }
                    });

            //リトライ処理を設定する
            // タイムアウト時間、リトライ数、バックオフ乗数を設定する
            jsObjRequest.setRetryPolicy(new
                    DefaultRetryPolicy(Integer.parseInt(RESPONSETIMEOUT),
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            //リクエストをキューに追加
            Utility.getQueue(mContext).add(jsObjRequest);

            //キュー開始
            Utility.getQueue(mContext).start();
        } catch (IOException e) {
            //例外発生時
            listener.result(new EBPManagerEvent(this,
                    EBPManagerEventType.DEVICE_INFO_ERROR,e.getMessage()));
        } catch (JSONException e) {
            //例外発生時
            listener.result(new EBPManagerEvent(this,
                    EBPManagerEventType.DEVICE_INFO_ERROR,e.getMessage()));
        }
    }

    // デバイス属性値を取得する。
    public void getAttributes(final Integer localeId, final EBPManagerEventListener
            listener) {
        // Follows the same pattern as getDeviceInfo but validates only the app key; localeId goes
        // into the request as given, including null.
        try {

            //appkey
            String appKey = properties.getProperty(APPKEY);
            //URI
            String uri = properties.getProperty(TARGET_HOST) + properties
                    .getProperty(ENDPOINT_GETATTRINFO);

            // 入力チェック
            if (appKey == null || appKey.length() == 0) {
                listener.result(new EBPManagerEvent(this,
                        EBPManagerEventType.ATTRIBUTES_ERROR,
                        "appKeyが指定されていません。"));
                return;
            }

            //リクエスト作成
            GetAttributesRequest obj = new GetAttributesRequest();
            obj.setAppKey(appKey);
            obj.setLocaleId(localeId);
            obj.makeDigest(skey);
            attribute = new JSONObject(mapper.writeValueAsString(obj));

            // As in the other two methods, the request gets a DefaultRetryPolicy of
            // RESPONSETIMEOUT milliseconds, Volley's default of one retry, and a backoff
            // multiplier of 1. The retry therefore waits twice as long, e.g. 5000 ms then 10000
            // ms. RESPONSETIMEOUT is read with Integer.parseInt, and a NumberFormatException from
            // it is not among the caught exceptions.
            jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, uri, attribute,
                    //レスポンス成功時
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The success event carries only the questions list from the
                                // response, not the whole response object.
                                DeviceQuestionAttributeResponse obj = mapper.readValue(response
                                        .toString(), DeviceQuestionAttributeResponse.class);

                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.ATTRIBUTES_RESULT,obj.getQuestions());
                                listener.result(event);
                            } catch (JsonMappingException e) {
                                //例外発生時
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.ATTRIBUTES_ERROR,e.getMessage());
                                listener.result(event);
                            } catch (JsonParseException e) {
                                //例外発生
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.ATTRIBUTES_ERROR,e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                //例外発生
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.ATTRIBUTES_ERROR,e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    //エラー時
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                    EBPManagerEventType.ATTRIBUTES_ERROR,error.getMessage());
                            listener.result(event);
                        }
                    });

            //リトライ処理を設定する
            // タイムアウト時間、リトライ数、バックオフ乗数を設定する
            jsObjRequest.setRetryPolicy(new
                    DefaultRetryPolicy(Integer.parseInt(RESPONSETIMEOUT),
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            //リクエストをキューに追加
            Utility.getQueue(mContext).add(jsObjRequest);

            //キュー開始
            Utility.getQueue(mContext).start();

        } catch (IOException e) {
            //例外発生時
            listener.result(new EBPManagerEvent(this,
                    EBPManagerEventType.ATTRIBUTES_ERROR,e.getMessage()));
        } catch (JSONException e) {
            //例外発生時
            listener.result(new EBPManagerEvent(this,
                    EBPManagerEventType.ATTRIBUTES_ERROR,e.getMessage()));
        }
    }

    //属性値を登録する
    public void updateDeviceInfo(String deviceId, String deviceToken, String uuid,
                                 List<EBPAttribute> attributeInfos, final EBPManagerEventListener listener) {
        // Only the app key is validated; deviceId, deviceToken, uuid and the attribute list go
        // into the request as given.
        try {
            //appkey
            String appKey = properties.getProperty(APPKEY);
            //URI
            String uri = properties.getProperty(TARGET_HOST) + properties
                    .getProperty(ENDPOINT_UPDATEATTR);

            //入力チェック
            if (appKey == null || appKey.length() == 0) {
                listener.result(new EBPManagerEvent(this,
                        EBPManagerEventType.UPDATE_DEVICE_INFO_ERROR,
                        "appKeyが指定されていません。"));
                return;
            }

            //リクエスト作成
            DeviceAttributeRequest obj = new DeviceAttributeRequest(deviceId, deviceToken, uuid, attributeInfos);
            obj.setAppKey(appKey);

            //プラットフォーム番号
            obj.setPlatform(2);

            //スマートフォン基本ソフトバージョン
            obj.setSys_ver(Build.VERSION.RELEASE);
            //端末機種名
            obj.setSys_model(Build.PRODUCT);
            //システムのロケール
            obj.setLocale(Resources.getSystem().getConfiguration().locale.toString());

            // The platform number 2, the OS release, Build.PRODUCT and the system-wide (not app)
            // locale are all set before makeDigest, so they are part of the object the digest step
            // sees.
            obj.makeDigest(skey);

            upDeviceInfo = new JSONObject(mapper.writeValueAsString(obj));

            // In all three methods the request is then added to the queue from Utility.getQueue,
            // and start is called on that queue. The jsObjRequest field holds only the latest
            // request; earlier requests are already queued when it is overwritten.
            jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, uri, upDeviceInfo,
                    //レスポンス成功時
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The reply is read as a DeviceInfoResponse, but unlike
                                // getDeviceInfo this path does not update the cached UUID.
                                DeviceInfoResponse obj = mapper.readValue(response
                                        .toString(), DeviceInfoResponse.class);

                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.UPDATE_DEVICE_INFO_RESULT,obj);
                                listener.result(event);
                            } catch (JsonMappingException e) {
                                //例外発生時
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.UPDATE_DEVICE_INFO_ERROR,e.getMessage());
                                listener.result(event);
                            } catch (JsonParseException e) {
                                //例外発生
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.UPDATE_DEVICE_INFO_ERROR,e.getMessage());
                                listener.result(event);
                            } catch (IOException e) {
                                //例外発生
                                EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                        EBPManagerEventType.UPDATE_DEVICE_INFO_ERROR,e.getMessage());
                                listener.result(event);
                            }
                        }
                    },
                    //エラー時
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EBPManagerEvent event = new EBPManagerEvent(EBPDeviceManager.this,
                                    EBPManagerEventType.UPDATE_DEVICE_INFO_ERROR,error.getMessage());
                            listener.result(event);
                        }
                    });

            //リトライ処理を設定する
            // タイムアウト時間、リトライ数、バックオフ乗数を設定する
            jsObjRequest.setRetryPolicy(new
                    DefaultRetryPolicy(Integer.parseInt(RESPONSETIMEOUT),
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            //リクエストをキューに追加
            Utility.getQueue(mContext).add(jsObjRequest);

            //キュー開始
            Utility.getQueue(mContext).start();
        } catch (IOException e) {
            //例外発生時
            listener.result(new EBPManagerEvent(this,
                    EBPManagerEventType.UPDATE_DEVICE_INFO_ERROR,e.getMessage()));
        } catch (JSONException e) {
            //例外発生時
            listener.result(new EBPManagerEvent(this,
                    EBPManagerEventType.UPDATE_DEVICE_INFO_ERROR,e.getMessage()));
        }
    }

    //デバイス情報(UUID)の取得
    public String getUUID() {
        // Returns the UUID from the most recent successful getDeviceInfo response, or null if none
        // has arrived; it lasts across getInstance calls while the instance is reused.
        return UUID;
    }
}
