/*
 * Central constants for the SDK: the SharedPreferences file name and keys, timing and retry
 * settings, REST endpoint paths, message-bus topic paths and the target hosts. The class is final
 * and holds only static final fields, so it serves purely as a namespace. String and int constants
 * of this kind are inlined into callers at compile time.
 */
package jp.welnovio.ebp;

/*
 * 	定数管理用
 */
public final class EBPSdkIFConst {

    // 定数
    public static final String EBP_APP_KEY = "YOUR_APP_KEY";
    public static final String EBP_SECRET_KEY = "YOUR_SECRET_KEY";
    /**
     * EBPReceiver opens this preferences file in private mode and reads the device ID from it
     * under EBP_PREF_DEVICE_ID.
     */
    public static final String EBP_NAME = "EBP_SDK";    //SharedPreferenceキー
    public static final String EBP_PREF_LOCALE_ID = "PREF_LOCALE_ID";    //PrefキーLocaleID
    /**
     * The value stored under this key decides at boot whether EBPService is started; an empty or
     * missing entry means it is not.
     */
    public static final String EBP_PREF_DEVICE_ID = "PREF_DEVICE_ID";    //PrefキーDeviceID
    public static final String EBP_PREF_LOC_ONE = "PREF_LOC_ONE";       //Pref位置情報
    public static final String EBP_PREF_DEVICE_TOKEN = "PREF_DEVICE_TOKEN"; //PrefキーDeviceToken
    public static final String EBP_FILE_BEACON_LOG = "_beacon_logs";
    public static final int EBP_BEACON_LOG_INTERVAL = 600;                  //ビーコンログ送信間隔
    public static final int EBP_AUTO_RETRY = 5;                             //リトライ回数

    /**
     * Each REST path begins with a slash and the host constants end without one, so a full URL is
     * the host plus the path by plain concatenation.
     */
    public static final String EBP_ENDPOINT_AUTH = "/v1/ebp/authAppKey";    //エンドポイント：AppKey認証
    public static final String EBP_ENDPOINT_LOCALES = "/v1/ebp/getLocales"; //エンドポイント：地域情報
    public static final String EBP_ENDPOINT_CAMPAIGN = "/v1/ebp/getCampaigns"; //エンドポイント：キャンペーン
    public static final String EBP_ENDPOINT_BEACONS = "/v1/ebp/getBeacons";     //エンドポイント：ビーコン情報
    public static final String EBP_ENDPOINT_CONTENT = "/v1/ebp/getContent";     //エンドポイント：コンテンツ情報(単体)
    public static final String EBP_ENDPOINT_CONTENTS = "/v1/ebp/getContents";    //エンドポイント：コンテンツ情報リスト
    public static final String EBP_ENDPOINT_TRACK_ACTIONLOGS = "/v1/ebp/trackActionLogs"; //エンドポイント：アクションログ
    public static final String EBP_ENDPOINT_TRACK_BEACONLOGS = "/v1/ebp/trackBeaconLogs"; //エンドポイント：ビーコンログ
    public static final String EBP_ENDPOINT_PUSHAREAS = "/v1/ebp/getPushAreas"; //エンドポイント：ジオプッシュエリアリスト
    public static final String EBP_ENDPOINT_PUSHAREA = "/v1/ebp/getPushArea";   //エンドポイント：ジオプッシュエリア
    public static final String EBP_ENDPOINT_GETATTRINFO = "/v1/ebp/getAttributes";   //エンドポイント：アトリビュート情報
    /**
     * The device-info update and lookup paths sit under /v1/ebpDevice rather than /v1/ebp.
     */
    public static final String EBP_ENDPOINT_UPDATEATTR = "/v1/ebpDevice/updateDeviceInfo";   //エンドポイント：アトリビュート情報更新
    public static final String EBP_ENDPOINT_DEVICEINFO = "/v1/ebpDevice/getDeviceInfo";     //エンドポイント：デバイス情報取得

    /**
     * Navigation endpoints, grouped under /v1/ebpNavigation.
     */
    public static final String EBP_ENDPOINT_FACILITIES = "/v1/ebpNavigation/getFacilities";	//施設
	public static final String EBP_ENDPOINT_NODES	= "/v1/ebpNavigation/getNodes";			//ナビゲーション(現在地)
	public static final String EBP_ENDPOINT_ROUTES	= "/v1/ebpNavigation/getRoute";			//ナビゲーション(経路)
	public static final String EBP_ENDPOINT_GOALS	= "/v1/ebpNavigation/getGoals";			//ナビゲーション(目的地タグ)
	public static final String EBP_ENDPOINT_BEACONNODE	= "/v1/ebpNavigation/getBeaconNode";//ナビゲーション(beaconMac取得)

    //MessageBus用
    public static final String EBP_PUBLISH_CONTENTS = "/q1/ebp/getContent/";
    /**
     * Message-bus topics use a /q1 prefix and end with a slash, unlike the REST paths. The content
     * and beacon-node publish topics each have a matching subscribe topic with a Res suffix.
     */
    public static final String EBP_SUBSCRIBE_CONTENTS = "/q1/ebp/getContentRes/";
    public static final String EBP_PUBLISH_BEACONLOGS = "/q1/ebp/trackBeaconLogs/";
    public static final String EBP_PUBLISH_BEACONNODE = "/q1/ebpNavigation/getBeaconNode/";
    public static final String EBP_SUBSCRIBE_BEACONNODE = "/q1/ebpNavigation/getBeaconNodeRes/";

	//エンドポイント
	public static final String EBP_TARGET_HOST = "https://api.beacon-service.example";
	/**
	 * Same host as EBP_TARGET_HOST, but with the plain http scheme.
	 */
	public static final String EBP_TARGET_TCP = "http://api.beacon-service.example";

}
