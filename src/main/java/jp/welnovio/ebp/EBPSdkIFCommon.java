/*
 * Holds the SDK's process-wide settings and state in one lazily created instance. Callers read and
 * write its public fields directly; for example, EBPService sets the isAutoInit, isBeaconLog and
 * isGPS flags, and EBPReceiver restores DeviceID at boot. Only instance creation is synchronized;
 * reads and writes of the fields are not.
 */
package jp.welnovio.ebp;

import java.util.List;

/**
 * 
 * 	EBPSdkIFCommon class
 *	EBPSdkIFの共通メッソッド
 *
 */
public class EBPSdkIFCommon {

	// メソッド列挙
	public enum EBPSdkIFMethod {
		authorizedAppKey,
		getLocaleList,
		getCampaignList,
		getContentList,
		getBeaconList,
		getPushAreaList,
		getPushArea,
		getAttributeList,
		getDeviceInfo,
		updateDeviceInfo,
	}
	
	// 定数
	public static final int  	EBPSdkIF_ActionWeb			= 0x0001;
	/**
	 * The action constants here and above are distinct single bits (1, 2, 4, 8, 16), so they can
	 * be OR-ed into one mask and tested with a bitwise AND, e.g. web plus push is 0x0005.
	 */
	public static final int		EBPSdkIF_ActionCoupon		= 0x0002;
	public static final int		EBPSdkIF_ActionPush			= 0x0004;
	public static final int		EBPSdkIF_ActionNavigation	= 0x0008;
	public static final int		EBPSdkIF_ActionEtc			= 0x0010;
	
	// シングルトンインスタンス
	private static EBPSdkIFCommon	instance			= null;	
	
	// 動作制御
	public boolean	isAutoInit			= false;
	public boolean isBeaconLog 		= false;
	public boolean	isGPS				= false; //GPS有効(true)

	public String	UUID				= ""; 	//iBeacon UUID
	public List<String> UUIDs			= null;	//複数のiBeacon UUID

	public int		waitTime	= 0;		//定期情報更新時間間隔
	
	public List<String>	methods			= null;
	
	// hostName
	public String	bmsHostName			= "";	//BMS用サーバ名
	public String   cmsHostName			= "";   //CMS用サーバ名
	public String	crmHostName			= "";	//CRM用サーバ名
	public String	contentImageURL		= "";	//コンテント画像取得用サーバ名
	public String	contentTextURL		= "";	//コンテントテキスト取得用サーバ名
	public String	contentSoundURL		= "";	//コンテント音声取得用サーバ名
	public String	contentMapURL		= "";	//コンテントMap取得用サーバ名

	// 属性情報
	public int		LocaleID			= 0;	//LocaleID

	// 登録情報
	public String	DeviceID			= "";
	/**
	 * DeviceID above starts empty, and EBPReceiver treats an empty value as no registered device.
	 */
	public String	DeviceToken			= "";

	public String	latitude			= "";	//緯度
	public String	longitude			= "";	//経度
	public String	accuracy			= "";	//精度

	// シングルトンインスタンス取得
	public static synchronized EBPSdkIFCommon getInstance() {
        // synchronized makes concurrent first calls create a single instance; nothing here
        // replaces it afterward.
        if (instance == null) {
        	instance = new EBPSdkIFCommon();
        }
        return instance;
    }
	
	// Constructor
	private EBPSdkIFCommon() {
	}
	
}
