/*
 * Shared constants for the SDK: a timeout written as text, the properties file path, names of
 * settings, endpoints and publish/subscribe topics, listener kinds, log file suffixes and QoS
 * levels. Most string values are short identifiers such as "TargetHost" or "EndPointContents", not
 * URLs or numbers. RESPONSETIMEOUT is the string "60000" and has to be parsed before use as a
 * number. The QoS values 0, 1 and 2 follow the MQTT levels at most once, at least once and exactly
 * once. Classes that implement the interface can use these names unqualified.
 */
package jp.welnovio.ebp.appsdk.util;

/**
 * WebAPI共通定数
 */
public interface EBPCommon {
	// Volley通信のタイムアウト時間
	public static final String RESPONSETIMEOUT = "60000";

	// MQTTサーバー接続用のURL
	public static final String TARGET_HOST = "TargetHost";
	// MQTTサーバー接続用のPORT
	public static final String TARGET_TCP  =  "TargetTcp";
	// プロパティファイルのパス
	public static final String PROPERTIES_FILE = "/ebp.properties";
	// APPKEY
	public static final String APPKEY = "appKey";
	// Skey
	public static final String SKEY = "Skey";

	// EndPoint
	// EndPoint内容吸上げ
	public static final String ENDPOINT_CONTENTS = "EndPointContents";
	// EndPoint内容閲覧
	public static final String ENDPOINT_CONTENT = "EndPointContent";
	// EndPoint時間反映
	public static final String ENDPOINT_LOCALES = "EndPointLocales";
	// EndPoint位置反映
	public static final String ENDPOINT_FACILITIES = "EndPointFacilities";
	// EndPointビーコン吸い上げ
	public static final String ENDPOINT_BEACONS = "EndPointBeacons";
	// EndPointビーコンノード吸い上げ
	public static final String ENDPOINT_BEACONNODES = "EndPointBeaconNodes";
	// EndPointビーコンノードログ記録
	public static final String ENDPOINT_BEACONLOGS = "EndPointBeaconLogs";
	// EndPoint内容ログ記録
	public static final String ENDPOINT_CONTENTUSELOGS = "EndPointContentUseLogs";
	// EndPoint経路案内吸い上げ
	public static final String ENDPOINT_ROUTES = "EndPointRoutes";
	// EndPoint目標吸い上げ
	public static final String ENDPOINT_GOALS = "EndPointGoals";
	// EndPoint案内ノード吸い上げ
	public static final String ENDPOINT_NODES = "EndPointNodes";
	// EndPoint施設内マップ吸い上げ
	public static final String ENDPOINT_PUSHAREA = "EndPointPushArea";
	//EndPoint施設内マップ情報吸い上げ
	public static final String ENDPOINT_PUSHAREAS = "EndPointPushAreas";
	// EndPointキャンペーン吸上げ
	public static final String ENDPOINT_CAMPAIGN = "EndPointCampaigns";
	// EndPoint端末内情報とBeaconアクションログ吸上げ
	public static final String ENDPOINT_ACTIONLOGS = "EndPointActionLogs";
	// EndPoint端末詳細登録・更新・削除
	public static final String ENDPOINT_DEVICEINFO = "EndPointDeviceInfo";
	// EndPoint端末属性のみ登録・更新・削除
	public static final String ENDPOINT_UPDATEATTR = "EndPointUpdateDeviceInfo";
	// EndPoint属性情報の取得
	public static final String ENDPOINT_GETATTRINFO = "EndPointAttributeInfo";
	// EndPointAuth
	public static final String ENDPOINT_AUTH = "EndPointAuth";

	// Publish/Subscribe トピック名
	// 新案内情報通知
	public static final String SUBSCRIBE_BEACONNODE = "SubscribeBeaconNode";
	// 新内容情報通知
	public static final String SUBSCRIBE_CONTENTS = "SubscribeContents";
	// ビーコンログPublish
	public static final String PUBLISH_BEACONLOGS = "PublishBeaconLogs";
	// 内容利用ログPublish
	public static final String PUBLISH_CONTENTS = "PublishContents";
	// アクションログPublish
	public static final String PUBLISH_ACTIONLOGS = "PublishActionLogs";
	// プロキシPublish
	public static final String PUBLISH_BEACONNODE = "PublishBeaconNode";

	// 接続関連パラメータ
	public static final String MQ_USER = "MqUser";
	/**
	 * The value is the setting name MqPasswd, not a password.
	 */
	public static final String MQ_PASSWD = "MqPasswd";
	/**
	 * Setting name that belongs with MqUser and MqPasswd in the connection group.
	 */
	public static final String MQ_ENABLED = "MqEnabled";

	// リスナの種類
	public static final int KIND_BEACONLOG = 2;
	/**
	 * The listener kinds are 1 to 3 with no gaps but are declared out of numeric order: action log
	 * is 1, beacon log 2 and content use log 3.
	 */
	public static final int KIND_CONTENTUSELOG = 3;
	public static final int KIND_ACTIONLOG = 1;

	//LOGファイル名
	public static final String BEACONLOG_FILE = "_beacon.log";
	/**
	 * Each suffix starts with an underscore and is distinct, so names built from the same prefix
	 * do not collide across the three log kinds.
	 */
	public static final String CONTENTUSELOG_FILE = "_content_use.log";
	public static final String ACTIONLOG_FILE = "_action.log";

	// QOSの種類
	// 最高でも1回
	public static final int QOS_AtMostOnce = 0;
	// 少なくとも1回
	public static final int QOS_AtLeastOnce = 1;
	// 1回だけ
	public static final int QOS_ExactlyOnce = 2;
}
