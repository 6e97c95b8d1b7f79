package jp.welnovio.ebp.appsdk.event;

/**
 * EBPManagerEventType
 * 
 */
public enum EBPManagerEventType {
    /**
     * 認証成功
     */
    AUTHORIZED_RESULT,
    /**
     * 認証失敗
     */
    AUTHORIZED_ERROR,
    /**
     * 地域情報取得 成功
     */
    LOCALES_RESULT,
    /**
     * 地域情報取得 失敗
     */
    LOCALES_ERROR,
    /**
     * キャンペーン取得 成功
     */
    CAMPAIGNS_RESULT,
    /**
     * キャンペーン取得 失敗
     */
    CAMPAIGNS_ERROR,
    /**
     * ユーザへ紐付けコンテンツ取得 成功
     */
    CONTENTS_RESULT,
    /**
     * ユーザへ紐付けコンテンツ取得 失敗
     */
    CONTENTS_ERROR,
    /**
     * コンテンツ取得 成功
     */
    CONTENT_RESULT,
    /**
     * コンテンツ取得 失敗
     */
    CONTENT_ERROR,
    /**
     * Beacon情報取得 成功
     */
    BEACONS_RESULT,
    /**
     * Beacon情報取得 失敗
     */
    BEACONS_ERROR,
    /**
     * プッシュ配信設定情報 成功
     */
    PUSHAREAS_RESULT,
    /**
     * プッシュ配信設定情報 失敗
     */
    PUSHAREAS_ERROR,
    /**
     * プッシュ配信設定情報 成功
     */
    PUSHAREA_RESULT,
    /**
     * プッシュ配信設定情報 失敗
     */
    PUSHAREA_ERROR,
    /**
     * デバイス情報取得 成功
     */
    DEVICE_INFO_RESULT,
    /**
     * デバイス情報取得 失敗
     */
    DEVICE_INFO_ERROR,
    /**
     * 属性情報取得 成功
     */
    ATTRIBUTES_RESULT,
    /**
     * 属性情報取得 失敗
     */
    ATTRIBUTES_ERROR,
    /**
     * デバイス情報更新 成功
     */
    UPDATE_DEVICE_INFO_RESULT,
    /**
     * デバイス情報更新 失敗
     */
    UPDATE_DEVICE_INFO_ERROR,
    /**
     * 施設情報取得 成功
     */
    FACILITIES_RESULT,
    /**
     * 施設情報取得 失敗
     */
    FACILITIES_ERROR,
    /**
     * ゴールラインエリアの取得 成功
     */
    GOALS_RESULT,
    /**
     * ゴールラインエリアの取得 失敗
     */
    GOALS_ERROR,
    /**
     * ルート情報取得 成功
     */
    ROUTES_RESULT,
    /**
     * ルート情報取得 失敗
     */
    ROUTES_ERROR,
    /**
     * デバイスログ送信 成功
     */
    ACTIONLOGS_RESULT,
    /**
     * デバイスログ送信 失敗
     */
    ACTIONLOGS_ERROR,
    /**
     * ビーコンログ送信 成功
     */
    BEACONLOGS_RESULT,
    /**
     * ビーコンログ送信 失敗
     */
    BEACONLOGS_ERROR,
    /**
     * コンテンツ利用実績 送信 成功
     */
    CONTENTUSELOGS_RESULT,
    /**
     * コンテンツ利用実績 送信 失敗
     */
    CONTENTUSELOGS_ERROR,
    /**
     * ネットワークエラー
     */
    NETWORK_ERROR,
    /**
     * ログ送信失敗
     */
    LOG_ERROR,
    /**
     * スキャン結果
     */
    SCAN_RESULT,
    /**
     * スキャン失敗
     */
    SCAN_ERROR, 
    /**
     * ノード情報取得 失敗
     */
    NODES_ERROR,
    /**
     * ノード情報取得 成功
     */
    NODES_RESULT,
    /**
     * Beaconノード情報取得 失敗
     */
    BEACONNODES_ERROR,
    /**
     * Beaconノード情報取得 成功
     */
    BEACONNODES_RESULT,
    /**
     * リージョンアウト 失敗
     */
    REGIONOUT_ERROR,
    /**
     * リージョンアウト 成功
     */
    REGIONOUT_RESULT,
}
