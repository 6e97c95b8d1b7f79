/*
 * Wraps a beacon and content SDK behind one singleton that authenticates, fetches locales,
 * beacons, content, campaigns, attributes and push areas, and forwards results to a single
 * listener. The automatic start runs authorizeAppKey, then getLocaleList, then optionally
 * updateDeviceInfo, then getBeaconList, which loads beacons into a local database and calls
 * scanStart. Each of these steps moves on only while isAutoScan or the shared isAutoInit flag is
 * set. A detected beacon passes a database lookup and proximity, time-interval and
 * notification-status filters before content is requested and hitContents fires. Push areas become
 * circular geofences whose entry raises a one-time notification. Beacon logs are buffered in a
 * private serialized file that a repeating Handler timer sends and clears.
 */
package jp.welnovio.ebp;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.belbetra.lpaca.HMVApplication;
import jp.co.belbetra.lpaca.MainActivity;
import jp.co.belbetra.lpaca.PushAreaActivity;
import jp.co.belbetra.lpaca.R;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.model.NotifiedPushArea;
import jp.co.belbetra.lpaca.util.DateFormatUtil;
import jp.welnovio.ebp.appsdk.EBPDeviceManager;
import jp.welnovio.ebp.appsdk.EBPException;
import jp.welnovio.ebp.appsdk.EBPManager;
import jp.welnovio.ebp.appsdk.EBPTracker;
import jp.welnovio.ebp.appsdk.event.EBPManagerEvent;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventListener;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.model.EBPAttribute;
import jp.welnovio.ebp.appsdk.model.EBPBeacon;
import jp.welnovio.ebp.appsdk.model.EBPBeaconLog;
import jp.welnovio.ebp.appsdk.model.EBPCampaign;
import jp.welnovio.ebp.appsdk.model.EBPContent;
import jp.welnovio.ebp.appsdk.model.EBPLocale;
import jp.welnovio.ebp.appsdk.model.EBPPushArea;
import jp.welnovio.ebp.appsdk.model.EBPQuestion;
import jp.welnovio.ebp.appsdk.response.DeviceInfoResponse;
import jp.welnovio.ebp.appsdk.util.EBPCommon;
import jp.welnovio.ebp.db.EbpBeaconActionDbHelper;
import jp.welnovio.ebp.db.EbpBeaconDbHelper;
import jp.welnovio.ebp.db.TEbpBeacon;
import jp.welnovio.ebp.db.TEbpBeaconAction;
import jp.welnovio.ebp.scan.EBPBeaconColumn;
import jp.welnovio.ebp.scan.EBPBeaconScan;
import jp.welnovio.ebp.util.UtilLocation;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EBPSdkIF {

	/**
	 * Replaced on every getInstance call, so preferences, databases, files and notifications use
	 * the context of the most recent caller.
	 */
	private Context mContext = null;
	
	/**
	 * Set only by sdkInitialize; the request methods check it and report initError while it is
	 * false.
	 */
	private boolean isInitOk = false;
	/**
	 * Set by autoScanService so that a successful authorization runs on through locales and
	 * beacons into scanning; getBeaconList clears it once scanning starts.
	 */
	private boolean isAutoScan = false;
	private EBPManager manager = null;
	private EBPDeviceManager deviceManager = null;
	/**
	 * The Handler and logSendEvent exist only between a scanStart with beacon logging on and the
	 * next scanStop; sendBeaconLog reschedules itself only while both are non-null.
	 */
	private Handler mHandler = null;
	private Runnable logSendEvent = null;
	private EBPSdkIFListener mListener;

	public synchronized void setListener(EBPSdkIFListener listener) {
		mListener = listener;
	}

	/**
	 * Reached only through getInstance; retryCount starts at zero so the first failed request gets
	 * the full retry budget.
	 */
	private EBPSdkIF() {
		this.isInitOk = false;
		this.retryCount = 0;
	}

	private static EBPSdkIF instance = null; 
    /**
     * Creates the instance lazily and, on every call, points it at the given context. After
     * Dispose the next call builds a fresh instance, while values held in EBPSdkIFCommon carry
     * over.
     */
    public static synchronized EBPSdkIF getInstance(Context context) { 
    	if (instance==null) { 
    		instance = new EBPSdkIF(); 
    	} 
    	instance.mContext = context;
    	return instance; 
    }
	
	/**
	 * Stops scanning and log sending, drops the listener and clears the singleton reference; a
	 * caller still holding this object keeps a disposed instance with a null listener.
	 */
	public synchronized void  Dispose() {
		writeLog(0, "Dispose", null);
		
		scanStop();
		mListener = null;
	    instance = null; 
	}
	
	/**
	 * Every call site in this class checks mListener for null before invoking one of these
	 * callbacks.
	 */
	public interface EBPSdkIFListener {
		void initError();
		
		void confirmSettingGPS();
		void confirmUserRecoverGPS(int requestCode);
		
		void didNotBLE();
		void didNotEnabled();
		
		void didMessage(String msg1, String msg2);
		
		void didFinish(EBPSdkIFCommon.EBPSdkIFMethod option);
		void didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod option, String message);

		void didDeviceInfo(List<EBPAttribute> attributeList);
		void didLocaleList(List<EBPLocale> localeList);
		void didCampaignList(List<EBPCampaign> campaignList);
		void didContentList(List<EBPContent> contentList);
		void didPushArea(List<EBPPushArea> pushAreaList);
		void didPushAreaList(List<EBPPushArea> pushAreaList);
		void didAttributeList(List<EBPQuestion> attributeList);
		
		void hitContents(List<EBPContent> contentList, TEbpBeacon beacon);
	}
	
	/**
	 * Configures the SDK manager from a fixed map of settings and records in isInitOk whether
	 * initialization succeeded. The beacon database reset runs only when initialize did not throw;
	 * an EBPException reports initError and returns false.
	 */
	public boolean sdkInitialize() {
		boolean bRet = false;
		// EBP SDKの初期化
		try {
			manager = EBPManager.getInstance(mContext);
			Map<String, String> params = new HashMap<String, String>();
			// Keys hold an access key, an HTTP host with REST endpoint paths, and a TCP host with
			// subscribe and publish topic paths.
			params.put("Skey", "YOUR_SKEY");
			params.put("TargetHost", "https://api.beacon.example");
			params.put("EndPointAuth", "/v1/ebp/authAppKey");
			params.put("EndPointLocales", "/v1/ebp/getLocales");
			params.put("EndPointCampaigns", "/v1/ebp/getCampaigns");
			params.put("EndPointContents", "/v1/ebp/getContents");
			params.put("EndPointBeacons", "/v1/ebp/getBeacons");
			params.put("EndPointPushAreas", "/v1/ebp/getPushAreas");
			params.put("EndPointPushArea", "/v1/ebp/getPushArea");
			params.put("EndPointDeviceInfo", "/v1/ebpDevice/getDeviceInfo");
			params.put("EndPointAttributeInfo", "/v1/ebp/getAttributes");
			params.put("EndPointUpdateDeviceInfo", "/v1/ebpDevice/updateDeviceInfo");
			params.put("EndPointFacilities", "/v1/ebpNavigation/getFacilities");
			params.put("EndPointGoals", "/v1/ebpNavigation/getGoals");
			params.put("EndPointRoutes", "/v1/ebpNavigation/getRoute");
			params.put("EndPointActionLogs", "/v1/ebp/trackActionLogs");
			params.put("EndPointBeaconLogs", "/v1/ebp/trackBeaconLogs");
			params.put("EndPointContentUseLogs", "/v1/ebp/trackContentUseLogs");
			params.put("EndPointContent", "/v1/ebp/getContent");
			params.put("EndPointNodes", "/v1/ebpNavigation/getNodes");
			params.put("EndPointBeaconNodes", "/v1/ebpNavigation/getBeaconNode");
			params.put("TargetTcp", "tcp://api.beacon.example");
			params.put("SubscribeContents", "/q1/ebp/getContentRes/");
			params.put("PublishContents", "/q1/ebp/getContent/");
			params.put("SubscribeBeaconNode", "/q1/ebpNavigation/getBeaconNodeRes/");
			params.put("PublishBeaconNode", "/q1/ebpNavigation/getBeaconNode/");
			params.put("PublishBeaconLogs", "/q1/ebp/trackBeaconLogs/");
			params.put("PublishActionLogs", "/q1/ebp/trackActionLogs/");
			isInitOk = manager.initialize(params);
			// The manager is fetched again after initialize, so later calls use whatever instance
			// getInstance returns once configuration is done.
			manager = EBPManager.getInstance(mContext);
			
			// iBeacon位置情報ロギング前処理.
			EbpBeaconDbHelper.getInstance(mContext).resetAllBeaconActionStatus(mContext);
			
			bRet = isInitOk;
			
		} catch (EBPException e) {
			if(mListener != null) {
				mListener.initError();
			}
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * Restores locale id, device id and token from preferences. Only when a device id was saved
	 * earlier does it start the automatic chain from authorization through scanning; for a
	 * first-run device with no id it returns false and does nothing else.
	 */
	public boolean autoScanService() {
		boolean bRet = false;

		SharedPreferences pref = mContext.getSharedPreferences(EBPSdkIFConst.EBP_NAME, Context.MODE_PRIVATE);
		EBPSdkIFCommon.getInstance().LocaleID = pref.getInt(EBPSdkIFConst.EBP_PREF_LOCALE_ID, 0);
		EBPSdkIFCommon.getInstance().DeviceID = pref.getString(EBPSdkIFConst.EBP_PREF_DEVICE_ID, "");
		EBPSdkIFCommon.getInstance().DeviceToken = pref.getString(EBPSdkIFConst.EBP_PREF_DEVICE_TOKEN, "");
		
		if (!TextUtils.isEmpty(EBPSdkIFCommon.getInstance().DeviceID)) {
			writeLog(0, "autoScanService DeviceID = " + EBPSdkIFCommon.getInstance().DeviceID, null);
			isAutoScan = true;
			retryCount = 0;
			authorizeAppKey();
			bRet = true;
		} else {
			writeLog(0, "autoScanService not DeviceID", null);
		}
		
		return bRet;
	}
	
	// --------------------------------
	// API認証
	// --------------------------------
	private static final int MAX_RETRY_CNT = 5;
	/**
	 * One counter is shared by authorizeAppKey, getLocaleList, getBeaconList, getAttributeList and
	 * updateDeviceInfo; each success resets it to zero and each failure increments it.
	 */
	private int retryCount = 0;
	/**
	 * Each attempt re-runs sdkInitialize and reloads identifiers from preferences before asking
	 * for authorization, so every retry starts from a freshly configured manager. With
	 * MAX_RETRY_CNT of 5, a failure retries while the count is 1 to 4, so the fifth consecutive
	 * failure reports didFailWithError instead of retrying.
	 */
	public void authorizeAppKey() {
		if (!sdkInitialize()) {
			if(mListener != null) {
				mListener.initError();
			}
			return;
		}
		SharedPreferences pref = mContext.getSharedPreferences(EBPSdkIFConst.EBP_NAME, Context.MODE_PRIVATE);
		EBPSdkIFCommon.getInstance().LocaleID = pref.getInt(EBPSdkIFConst.EBP_PREF_LOCALE_ID, 0);
		EBPSdkIFCommon.getInstance().DeviceID = pref.getString(EBPSdkIFConst.EBP_PREF_DEVICE_ID, "");
		EBPSdkIFCommon.getInstance().DeviceToken = pref.getString(EBPSdkIFConst.EBP_PREF_DEVICE_TOKEN, "");
		
		if(manager != null) {
			manager.authorizedAppKey("YOUR_APP_ID", new EBPManagerEventListener() {
				@Override
				public void result(EBPManagerEvent event) {
					// If the manager is null when the result arrives, no retry is attempted and
					// the failure is reported with an empty message.
					if(manager != null) {
						if(EBPManagerEventType.AUTHORIZED_RESULT == event.getType()) {
							retryCount = 0;

							try{
								// deviceManager is created only after a successful authorization,
								// so getAttributeList, getDeviceInfo and updateDeviceInfo report
								// initError before that point or if this call throws.
								deviceManager = EBPDeviceManager.getInstance(mContext);
							}catch(EBPException e){
								e.printStackTrace();
							}
							
							// 返却結果取得
							EBPSdkIFCommon.getInstance().UUIDs = manager.getUUIDs();
							EBPSdkIFCommon.getInstance().waitTime = manager.getWaitTime();
							EBPSdkIFCommon.getInstance().bmsHostName = manager.getBmsHostName();
							EBPSdkIFCommon.getInstance().cmsHostName = manager.getCmsHostName();
							EBPSdkIFCommon.getInstance().crmHostName = manager.getCrmHostName();
							EBPSdkIFCommon.getInstance().contentImageURL = manager.getContentImageURL();
							EBPSdkIFCommon.getInstance().contentTextURL = manager.getContentTextURL();
							EBPSdkIFCommon.getInstance().contentSoundURL = manager.getContentSoundURL();
							EBPSdkIFCommon.getInstance().contentMapURL = manager.getContentMapURL();
							EBPSdkIFCommon.getInstance().waitTime = 60;
							
							if(mListener != null) {
								mListener.didFinish(EBPSdkIFCommon.EBPSdkIFMethod.authorizedAppKey);
							}
							
							// Only the automatic flows continue to the locale request; a manual
							// caller gets didFinish and drives the next step itself.
							if( (isAutoScan)||(EBPSdkIFCommon.getInstance().isAutoInit) ){
								getLocaleList();
							}
							
						}else{
							retryCount++;
							if(MAX_RETRY_CNT > retryCount) {
								authorizeAppKey();
							}else{
								retryCount = 0;
								if(mListener != null) {
									mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.authorizedAppKey, "AuthorizeAppKey error...");
								}
							}
						}
					}else{
						if(mListener != null) {
							mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.authorizedAppKey, "");
						}
					}
				}
			});
		}
	}

	// --------------------------------
	// 言語情報(1言語/端末)取得
	// --------------------------------
	public void getLocaleList() {
		if( (!isInitOk)||(manager == null) ) {
			if(mListener != null) {
				mListener.initError();
			}
			return;
		}

		manager.getLocales(new EBPManagerEventListener() {
				@Override
				public void result(EBPManagerEvent event) {
					if(EBPManagerEventType.LOCALES_RESULT == event.getType()) {
						retryCount = 0;
						// checkLocale runs first so that LocaleID and its stored preference are
						// already chosen when the listener receives the list and when later
						// locale-dependent requests run.
						checkLocale((List<EBPLocale>)event.getObject());
						if(isAutoScan){
							getBeaconList();
						}else if(EBPSdkIFCommon.getInstance().isAutoInit){
							// With automatic init and no device id yet, a device record is
							// registered first, and its success handler then continues to
							// getBeaconList.
							if (TextUtils.isEmpty(EBPSdkIFCommon.getInstance().DeviceID)) {
								updateDeviceInfo(null);
							} else {
								getBeaconList();
							}
						}
						if(mListener != null) {
							mListener.didLocaleList((List<EBPLocale>)event.getObject());
						}
					}else{
						retryCount++;
						if(MAX_RETRY_CNT > retryCount) {
							getLocaleList();
						}else{
							retryCount = 0;
							if(mListener != null) {
								mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.getLocaleList, "Locales error...");
							}
						}
					}
				}
			});
		
	}
	
	// --------------------------------
	// キャンペーン情報リスト取得
	// --------------------------------
	public void getCampaignList() {
		if( (!isInitOk)||(manager == null) ) {
			if(mListener != null) {
				mListener.initError();
			}
			return;
		}

		// A LocaleID of 0 or below is sent as null rather than as an id. Campaign and content
		// requests do not retry; one failure goes straight to didFailWithError.
		manager.getCampaigns(
					EBPSdkIFCommon.getInstance().DeviceID,
					(EBPSdkIFCommon.getInstance().LocaleID>0)?Integer.valueOf(EBPSdkIFCommon.getInstance().LocaleID):null,
					new EBPManagerEventListener() {
						@Override
						public void result(EBPManagerEvent event) {
							if(EBPManagerEventType.CAMPAIGNS_RESULT == event.getType()) {
								if(mListener != null) {
									mListener.didCampaignList((List<EBPCampaign>)event.getObject());
								}
							}else{
								if(mListener != null) {
									mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.getCampaignList, "Campaigns error...");
								}
							}
						}
					}
				);
		
	}

	// --------------------------------
	// コンテンツ情報リスト取得
	// --------------------------------
	public void getContentList() {
		if( (!isInitOk)||(manager == null) ) {
			if(mListener != null) {
				mListener.initError();
			}
			return;
		}

		manager.getContents(
					EBPSdkIFCommon.getInstance().DeviceID,
					(EBPSdkIFCommon.getInstance().LocaleID>0)?Integer.valueOf(EBPSdkIFCommon.getInstance().LocaleID):null,
					new EBPManagerEventListener() {
						@Override
						public void result(EBPManagerEvent event) {
							if(EBPManagerEventType.CONTENTS_RESULT == event.getType()) {
						    	
						    	// URLs are expanded in place before the listener sees the list.
						    	List<EBPContent> newList =  convertContentURL((List<EBPContent>)event.getObject());
						    	if(mListener != null) {
						    		mListener.didContentList(newList);
							    }
							}else{
								if(mListener != null) {
									mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.getContentList, "Contents error...");
								}
							}
						}
					}
				);			
	}

	// --------------------------------
	// iBeacon情報リスト取得
	// --------------------------------
	public void getBeaconList() {
		if( (!isInitOk)||(manager == null) ) {
			if(mListener != null) {
				mListener.initError();
			}
			return;
		}

		manager.getBeacons(new EBPManagerEventListener() {
					@Override
					public void result(EBPManagerEvent event) {
						if(EBPManagerEventType.BEACONS_RESULT == event.getType()) {
							retryCount = 0;

							// iBeaconデータをDBに登録
							EbpBeaconDbHelper.getInstance(mContext).removeAll();
					    	// The table was emptied just before, so after this loop it holds
					    	// exactly the beacons in this response and a beacon dropped by the
					    	// server stops matching during scanning.
					    	List<EBPBeacon> list = (List<EBPBeacon>)event.getObject();
					    	for(EBPBeacon temp: list) {
								TEbpBeacon ins = new TEbpBeacon();
								ins.beaconId = temp.getBeaconId();
								ins.beaconName = temp.getBeaconName();
								ins.uuid = temp.getUuid();
								ins.major = temp.getMajor();
								ins.minor = temp.getMinor();
								ins.proximity = temp.getProximity();
								ins.actions = temp.getActions();
								ins.placeType = temp.getPlaceType();
								ins.facilityId = temp.getFacilityId();
								ins.localName = temp.getLocalName();
								ins.moduleId = temp.getModuleId();
						    	
								EbpBeaconDbHelper.getInstance(mContext).add(ins);
					    	}
							
					    	if( (isAutoScan)||(EBPSdkIFCommon.getInstance().isAutoInit) ){
								// iBeacon SCAN 開始
					    		writeLog(0, "isAutoScan or isAutoInit scanStart = " + Integer.toString(list.size()), null);
					    		// scanStart runs before the flags are cleared; clearing them ends
					    		// the automatic chain, so a later manual getBeaconList refreshes
					    		// the table without restarting the scan.
					    		scanStart();
					    		isAutoScan = false;
					    		EBPSdkIFCommon.getInstance().isAutoInit = false;
							}
							
					    	if(mListener != null) {
					    		mListener.didFinish(EBPSdkIFCommon.EBPSdkIFMethod.getBeaconList);
						    }
					    	
						}else{
							retryCount++;
							if(MAX_RETRY_CNT > retryCount) {
								getBeaconList();
							}else{
								retryCount = 0;
								if(mListener != null) {
									mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.getBeaconList, "Beacons error...");
								}
							}
						}
					}
				});

	}

	
	// --------------------------------
	// プッシュエリア一覧取得
	// --------------------------------
	public void getPushAreaList() {
		if( (!isInitOk)||(manager == null) ) {
			if(mListener != null) {
				mListener.initError();
			}
			return;
		}

		manager.getPushAreas(new EBPManagerEventListener() {
					@Override
					public void result(EBPManagerEvent event) {
						if(EBPManagerEventType.PUSHAREAS_RESULT == event.getType()) {
							// Clearing first creates the pending list on first use and unregisters
							// old fences, so setCircular always has a list to add to and the new
							// set replaces the old one.
							stopGeofence();
							
							List<EBPPushArea> list = (List<EBPPushArea>)event.getObject();
							for(EBPPushArea item: list) {
								String polygons = item.getPolygons();
								// Several polygons in one value are split where one or more
								// closing parentheses precede a comma; "((1 2, 3 4)), ((5 6, 7
								// 8))" yields two pieces named "Area(a1)" and "Area(a2)", while a
								// single polygon keeps the plain area name.
								String[] arr =polygons.split("\\)+,");
								if (2 <= arr.length) {
									long nLoop = 1;
									for(String temp: arr) {
										setCircular(temp, String.format("%s(a%d)", item.getAreaName(), nLoop));
										nLoop++;
									}
								}else{
									setCircular(polygons, item.getAreaName());
								}
							}
							
							// プッシュエリア監視
							if (0 < geofenceList.size()) {
								// Registration waits for the location helper's onConnected
								// callback; nothing is registered when no polygon produced a
								// positive radius.
								UtilLocation.getInstance().setListener(new UtilLocation.UtilLocationAreaListener() {
									@Override
									public void onConnected() {
										// プッシュエリア開始
										startGeofence();
									}
								});
				    			
								UtilLocation.getInstance().checkLocationSetting(mContext, false);
							}

				    		// The lookup map is rebuilt from scratch on each successful response;
				    		// with duplicate area names the later area wins.
				    		pushAreaMap = new HashMap<String, EBPPushArea>();
							if (!CollectionUtils.isEmpty(list)) {
								for (EBPPushArea area : list) {
									pushAreaMap.put(area.getAreaName(), area);
								}
				    		}
				    		
							if(mListener != null) {
								mListener.didPushAreaList((List<EBPPushArea>)event.getObject());
							}
						}else{
							if(mListener != null) {
								mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.getPushAreaList, "PushAreas error...");
							}
						}
					}
				});


	}

	private List<Geofence> geofenceList;
	
	// --------------------------------
	// 属性一覧取得
	// --------------------------------
	public void getAttributeList() {
		// Attribute requests go through deviceManager rather than manager, so they need a prior
		// successful authorization.
		if( (!isInitOk)||(deviceManager == null) ) {
			if(mListener != null) {
				mListener.initError();
			}
			return;
		}

		deviceManager.getAttributes(
				(EBPSdkIFCommon.getInstance().LocaleID>0)?Integer.valueOf(EBPSdkIFCommon.getInstance().LocaleID):null,
				new EBPManagerEventListener() {
					@Override
					public void result(EBPManagerEvent event) {
						if(EBPManagerEventType.ATTRIBUTES_RESULT == event.getType()) {
							retryCount = 0;
							if(mListener != null) {
								mListener.didAttributeList((List<EBPQuestion>)event.getObject());
							}
						}else{
							retryCount++;
							if(MAX_RETRY_CNT > retryCount) {
								getAttributeList();
							}else{
								retryCount = 0;
								if(mListener != null) {
									mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.getAttributeList, "Attributes error:" + event.getObject());
								}
							}
						}
					}
				});
	}

	// --------------------------------
	// デバイス情報取得
	// --------------------------------
	public void getDeviceInfo() {
		if( (!isInitOk)||(deviceManager == null) ) {
			if(mListener != null) {
				mListener.initError();
			}
			return;
		}

		deviceManager.getDeviceInfo(
					EBPSdkIFCommon.getInstance().DeviceID,
					new EBPManagerEventListener() {
						@Override
						public void result(EBPManagerEvent event) {
							if(EBPManagerEventType.DEVICE_INFO_RESULT == event.getType()) {
								DeviceInfoResponse res = (DeviceInfoResponse)event.getObject();
					    		
								EBPSdkIFCommon.getInstance().UUID = res.getUUID();
						    	List<EBPAttribute> attributes = res.getAttributes(); 
						    	
								if(mListener != null) {
									mListener.didDeviceInfo(attributes);
								}
								
								// If a local token exists and differs, ignoring case, from the
								// server's, the device record is updated with isRet false so the
								// listener gets no extra callbacks.
								if ( (!TextUtils.isEmpty(EBPSdkIFCommon.getInstance().DeviceToken))
										&&(!EBPSdkIFCommon.getInstance().DeviceToken.equalsIgnoreCase(res.getDeviceToken())) ) {
									updateDeviceInfo(attributes, false);
								}
						    	
							}else{
								if(mListener != null) {
									mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.getDeviceInfo, "DeviceInfo error...");
								}
							}
						}
					});
	}

	// --------------------------------
	// デバイス情報登録
	// --------------------------------
	public void updateDeviceInfo(List<EBPAttribute> attributes) {
		updateDeviceInfo(attributes, true);
	}
	/**
	 * isRet false suppresses initError, didFinish and didFailWithError; getDeviceInfo uses it for
	 * its background token sync.
	 */
	private void updateDeviceInfo(List<EBPAttribute> attributes, final boolean isRet) {
		if( (!isInitOk)||(deviceManager == null) ) {
			if(isRet) {
				if(mListener != null) {
					mListener.initError();
				}
			}
			return;
		}

		deviceManager.updateDeviceInfo(
					EBPSdkIFCommon.getInstance().DeviceID,
					EBPSdkIFCommon.getInstance().DeviceToken,
					"",
					attributes,
					new EBPManagerEventListener() {
						@Override
						public void result(EBPManagerEvent event) {
							if(EBPManagerEventType.UPDATE_DEVICE_INFO_RESULT == event.getType()) {
								retryCount = 0;
								DeviceInfoResponse res = (DeviceInfoResponse)event.getObject();
					    		
						    	// The server-assigned id replaces the cached one and is saved to
						    	// preferences, which is what lets autoScanService start the
						    	// automatic chain on later launches.
						    	EBPSdkIFCommon.getInstance().DeviceID = res.getDeviceId();
						    	
					    		//----------------------------
								// PreferencesにDeviceIDを保存
								//----------------------------
						    	SharedPreferences pref = mContext.getSharedPreferences(EBPSdkIFConst.EBP_NAME, Context.MODE_PRIVATE);
						    	SharedPreferences.Editor editor = pref.edit();
						    	editor.putString(EBPSdkIFConst.EBP_PREF_DEVICE_ID, EBPSdkIFCommon.getInstance().DeviceID);
						    	editor.apply();

								if(isRet) {
									if(mListener != null) {
										mListener.didFinish(EBPSdkIFCommon.EBPSdkIFMethod.updateDeviceInfo);
									}
								}
								
								if(EBPSdkIFCommon.getInstance().isAutoInit) {
									getBeaconList();
								}
								
					    	}else{
				    			retryCount++;
					    		writeLog(0, "DeviceID = (" + EBPSdkIFCommon.getInstance().DeviceID + ")", null);
					    		// Only whether a token exists is logged, never its value.
					    		writeLog(0, "DeviceToken = (" + (TextUtils.isEmpty(EBPSdkIFCommon.getInstance().DeviceToken) ? "" : "***") + ")", null);
				    			// Retrying happens only in automatic init mode while retries
				    			// remain. Without a device id it re-registers through the public
				    			// overload with one attribute (id 1, answer 1), so that retry
				    			// reports to the listener even if the first call had isRet false;
				    			// with an id it skips ahead to getBeaconList.
				    			if ( (EBPSdkIFCommon.getInstance().isAutoInit)&&(MAX_RETRY_CNT>retryCount) ) {
				    				if (TextUtils.isEmpty(EBPSdkIFCommon.getInstance().DeviceID) ) {
	
				    					int nAnswer = 1;
										ArrayList<Integer> answerList = new ArrayList<Integer>();
										answerList.add(Integer.valueOf(nAnswer));

										EBPAttribute attribute = new EBPAttribute();
										attribute.setAttrId(1);
										attribute.setAnswerId(answerList);
	
										List<EBPAttribute> attributeList = new ArrayList<EBPAttribute>();
					    				attributeList.add(attribute);
					    				updateDeviceInfo(attributeList);
									} else {
										getBeaconList();
				    				}
				    			}else{
									retryCount = 0;
									if(isRet) {
										if(mListener != null) {
											mListener.didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod.updateDeviceInfo, "UpdateDeviceInfo error...");
										}
									}
								}
					    	}
						}
					});
	}
	
	// --------------------------------
	// iBeacon検知
	// --------------------------------
	public void scanStart() {

		// Stopping first clears any previous log timer, scan and location helper, so repeated
		// calls do not stack Handlers or scanners.
		scanStop();
		
		// UUIDs come from the last successful authorization; before one, whatever EBPSdkIFCommon
		// holds is used.
		EBPBeaconScan.getInstance().setUUIDs(EBPSdkIFCommon.getInstance().UUIDs);
        EBPBeaconScan.getInstance().setListener(new EBPBeaconScan.EBPBeaconScanListener() {
			@Override
			public void didUpdate(EBPBeaconColumn column) {
	            if(column != null) {
	                checkBeacon(column);
	            }
			}
			@Override
	        public void didNotBLE(){
	            if (mListener != null)
	                mListener.didNotBLE();
	        }
			@Override
	        public void didNotEnabled() {
	            if (mListener != null)
	                mListener.didNotEnabled();
	        }
		});
        
        // GPS設定ONを確認
        if (EBPSdkIFCommon.getInstance().isGPS) {
        	UtilLocation.getInstance().setListener(new UtilLocation.UtilLocationListener() {
				public void confirmSettingGPS() {
	                if (mListener != null)
	                	mListener.confirmSettingGPS();
	    		}
	    		public void confirmUserRecoverGPS(int requestCode) {
	                if (mListener != null)
	                	mListener.confirmUserRecoverGPS(requestCode);
	    		}
	    		public void didFailCheck() {
	    		}
	    		// The latest fix is copied into EBPSdkIFCommon, where getTEbpBeacon and doPushArea
	    		// read it.
	    		public void didSuccessLocationUpdate() {
	    			writeLog(0, String.format("didSuccessLocationUpdate : %s", UtilLocation.getInstance().loc), null);
	    			// GPSを考慮
	    			if(UtilLocation.getInstance().hasLocation()) {
	    				EBPSdkIFCommon.getInstance().latitude = UtilLocation.getInstance().latitude;
	    				EBPSdkIFCommon.getInstance().longitude = UtilLocation.getInstance().longitude;
	    				EBPSdkIFCommon.getInstance().accuracy = UtilLocation.getInstance().accuracy;
	    			}
	    		}
			});
    		
        	UtilLocation.getInstance().checkLocationSetting(mContext, true);
        }
        
        // iBeaconログ送信用
        if (EBPSdkIFCommon.getInstance().isBeaconLog) {
	        // new Handler() binds to the looper of the thread calling scanStart, so that thread
	        // must have one, and the log sender then runs on it.
	        if (mHandler == null)
	        	mHandler = new Handler();
        
	        if (logSendEvent == null) {
	        	logSendEvent = new Runnable()
	            {
	                public void run()
	                {
	                	sendBeaconLog();
	                }
	            };
	        }
	        
	        // The first send happens immediately; sendBeaconLog then queues the next run.
	        sendBeaconLog();
        }

        EBPBeaconScan.getInstance().startBeaconScan(mContext);
        
	}
	
	public void scanStop() {
		if( (mHandler!=null)&&(logSendEvent!=null) ) {
			mHandler.removeCallbacks(logSendEvent);
		}
		
		logSendEvent = null;
		mHandler = null;
		
		EBPBeaconScan.getInstance().stopBeaconScan();
		
		UtilLocation.getInstance().Dispose();
	}

	/**
	 * Passes one scan result through a fixed chain of filters; a beacon not in the local table is
	 * ignored entirely.
	 */
	private void checkBeacon(EBPBeaconColumn bcdata) {

		TEbpBeacon ebpBeacon = getTEbpBeacon(bcdata);
		if (ebpBeacon == null) {
			return;
		}

		// ビーコン名の先頭3文字をサイトIDとして保存
		HMVAppConfig config = HMVAppConfig.findOrCreateByKey("siteId");
		// StringUtils.substring returns null for a null name and the whole name when it is shorter
		// than three characters; the config row is saved only when the value changes.
		String siteId = StringUtils.substring(ebpBeacon.beaconName, 0, 3);
		if (!StringUtils.equals(siteId, config.value)) {
			config.value = siteId;
			config.save();
		}
		// The last-hit time is recorded for every known beacon before the proximity and interval
		// filters, so it reflects detection rather than triggered content.
		mContext.getSharedPreferences("shared", Context.MODE_PRIVATE).edit().putLong("beacon_hit_millis", System.currentTimeMillis()).apply();
    	
    	if(!checkProximity(ebpBeacon, bcdata)){
    		return;
    	}

    	// checkInterval stamps the use time whenever it passes, so that stamp is updated even when
    	// the notified-status check below then drops the hit.
    	if(!checkInterval(ebpBeacon)) {
    		return;
    	}
    	
    	// A beacon whose action row is already marked notified produces no log and no content
    	// request.
    	if (TEbpBeaconAction.ACTION_STATUS_NOTIFIED == EbpBeaconActionDbHelper.getInstance(mContext).actionStatusForBeacon(ebpBeacon)) {
    		return;
    	}
    	
    	writeLog(0, "hit Beacon=" + ebpBeacon.beaconId, null);

    	
    	// iBeaconログ生成
    	if (EBPSdkIFCommon.getInstance().isBeaconLog) {
    		addBeaconLog(ebpBeacon, bcdata);
    	}
    	
    	// コンテンツ情報呼び出し.
    	checkContent(ebpBeacon);

	}
	
	/**
	 * Looks the scan result up by uuid, major and minor and writes the fresh signal, MAC,
	 * firmware, battery and, when GPS is on, coordinates back to its row; returns null for unknown
	 * beacons.
	 */
	private TEbpBeacon getTEbpBeacon(EBPBeaconColumn bcdata) {
		TEbpBeacon ebpBeacon = EbpBeaconDbHelper.getInstance(mContext).findByBeacon(bcdata.uuid, bcdata.major, bcdata.minor);
		if (ebpBeacon != null) {
			ebpBeacon.rssi = (int)bcdata.rssi;
			ebpBeacon.macaddress = bcdata.macaddress;
			ebpBeacon.firmwareVersion = bcdata.firmwareVersion;
			ebpBeacon.batteryLevel = bcdata.batteryLevel;
			if(EBPSdkIFCommon.getInstance().isGPS) {
    			ebpBeacon.latitude = EBPSdkIFCommon.getInstance().latitude;
    			ebpBeacon.longitude = EBPSdkIFCommon.getInstance().longitude;
			}
        	EbpBeaconDbHelper.getInstance(mContext).update(ebpBeacon);
		}

		return ebpBeacon;
	}
	
	/**
	 * Codes outside 1 to 5, and any measured zone not listed for the code, such as Unknown, return
	 * false, so a beacon configured with code 0 never triggers.
	 */
	private boolean checkProximity(TEbpBeacon ebpbeacon, EBPBeaconColumn bcData) {
		if (null == ebpbeacon) {
			return false;
		}
		
		boolean bRet = false;
		switch(ebpbeacon.proximity) {
		case 1:		// 即時のみ
		{
			switch(bcData.proximity) {
			case Immediate:
				bRet = true;
			}
		}
			break;
		case 2:		// 近接のみ
		{
			switch(bcData.proximity) {
			case Near:
				bRet = true;
			}
		}
			break;
		case 3:		// 遠隔のみ
		{
			switch(bcData.proximity) {
			case Far:
				bRet = true;
			}
		}
			break;
		case 4:		// 即時、近接
		{
			switch(bcData.proximity) {
			case Immediate:
			case Near:
				bRet = true;
			}
		}
			break;
		case 5:		// 即時、近接、遠隔
		{
			switch(bcData.proximity) {
			case Immediate:
			case Near:
			case Far:
				bRet = true;
			}
		}
			break;
		default:
			break;
		}
		return bRet;
	}
	
	/**
	 * Limits each beacon to one pass per waitTime seconds using its stored used timestamp; the
	 * first sighting creates an action row with status NONE and passes. With waitTime 60 and used
	 * 10:00:00, a hit at 10:00:30 fails and leaves the stamp alone, one at exactly 10:01:00 fails
	 * because the comparison is strict, and one at 10:01:01 passes and moves the stamp there.
	 */
	private boolean checkInterval(TEbpBeacon ebpbeacon) {
		if (null == ebpbeacon) {
			return false;
		}
		
		boolean bRet = false;
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    	final ParsePosition pos = new ParsePosition(0);
    	Date date = new Date();
    	TEbpBeaconAction ebpaction = EbpBeaconActionDbHelper.getInstance(mContext).findByBeaconID(ebpbeacon.beaconId);
    	if (ebpaction != null) {
			if ((sdf.parse(ebpaction.used, pos)).getTime() + EBPSdkIFCommon.getInstance().waitTime * 1000 < date.getTime()) {
				ebpaction.used = sdf.format(date);
        	    EbpBeaconActionDbHelper.getInstance(mContext).update(ebpaction);
				bRet = true;
			}
    	}else{
			TEbpBeaconAction ins = new TEbpBeaconAction();
			ins.beaconId = ebpbeacon.beaconId;
			ins.used = sdf.format(date);
			ins.status = TEbpBeaconAction.ACTION_STATUS_NONE;
			EbpBeaconActionDbHelper.getInstance(mContext).add(ins);
			bRet = true;
    	}
		return bRet;
	}

	/**
	 * Flags are tested as bits of the beacon's actions value; only the web, coupon or push bits
	 * lead to a content request, and any result type other than CONTENT_RESULT is dropped without
	 * a callback.
	 */
	private void checkContent(final TEbpBeacon ebpBeacon) {
		boolean isWebAction = (EBPSdkIFCommon.EBPSdkIF_ActionWeb==(ebpBeacon.actions & EBPSdkIFCommon.EBPSdkIF_ActionWeb)) ? true : false;
		boolean isCouponAction = (EBPSdkIFCommon.EBPSdkIF_ActionCoupon==(ebpBeacon.actions & EBPSdkIFCommon.EBPSdkIF_ActionCoupon)) ? true : false;
		boolean isPushAction = (EBPSdkIFCommon.EBPSdkIF_ActionPush==(ebpBeacon.actions & EBPSdkIFCommon.EBPSdkIF_ActionPush)) ? true : false;
		boolean isNavigationAction = (EBPSdkIFCommon.EBPSdkIF_ActionNavigation==(ebpBeacon.actions & EBPSdkIFCommon.EBPSdkIF_ActionNavigation)) ? true : false;
		boolean isEtcAction = (EBPSdkIFCommon.EBPSdkIF_ActionEtc==(ebpBeacon.actions & EBPSdkIFCommon.EBPSdkIF_ActionEtc)) ? true : false;
		
		if ( (isWebAction)||(isCouponAction)||(isPushAction) ) {
	        if(manager != null) {
	        	manager.getContent(
	        				EBPSdkIFCommon.getInstance().DeviceID,
	        				ebpBeacon.beaconId,
							(EBPSdkIFCommon.getInstance().LocaleID>0)?Integer.valueOf(EBPSdkIFCommon.getInstance().LocaleID):null,
		  						new EBPManagerEventListener() {
		  							@Override
		  							public void result(EBPManagerEvent event) {
		  								if(EBPManagerEventType.CONTENT_RESULT == event.getType()) {
									    	List<EBPContent> newList =  convertContentURL((List<EBPContent>)event.getObject());
									    	if(mListener != null) {
									    		mListener.hitContents(newList, ebpBeacon);
									    	}
		  								}
		  							}
		  						}
	        				);
	        }
		}
	}
	
	/**
	 * Turns relative paths into full URLs in place and returns the same list. Type 1 gets the
	 * image base, type 3 the text base, other types keep URL1 unchanged, and every item gets the
	 * sound base on URL2; running it twice on the same objects prefixes again.
	 */
	private List<EBPContent> convertContentURL(List<EBPContent> list) {

    	if (null != list && 0 < list.size()) {
    		for(EBPContent temp: list) {
    			if (temp.getContentType().intValue() == 1) {
    				temp.setContentURL1(EBPSdkIFCommon.getInstance().contentImageURL + temp.getContentURL1());
    			}
    			if (temp.getContentType().intValue() == 3) {
    				temp.setContentURL1(EBPSdkIFCommon.getInstance().contentTextURL + temp.getContentURL1());
    			}
    			temp.setContentURL2(EBPSdkIFCommon.getInstance().contentSoundURL + temp.getContentURL2());
    		}
    	}
		return list;
	}
	
	
	//--------------------------------------------------------------------------
	// calculateAccuracy
	//--------------------------------------------------------------------------
	private void calculateAccuracy(EBPBeaconColumn bc) {
    	float distance = 0.0f;
    	if(bc.rssi == 0.0) {
    		distance = -1.0f;
    	}else{
			double ratio = bc.rssi / (double)bc.power;
			if(ratio < 1.0){
				distance = (float)Math.pow(ratio, 10);
			}else{
				distance = (float)(0.89976*Math.pow(ratio, 7.7095)+0.111);
			}
    	}
    	String strProximity = calculateProximity(distance);
    	String strRealProximity = calculateProximity((float)bc.accuracy);
    	String msg1 =String.format("(%s:%f/%d)", bc.moduleId, bc.rssi, bc.power);
    	String msg2 = String.format("   %f(%s) / %f(%s)", distance, strProximity, bc.accuracy, strRealProximity);
		if(mListener != null) {
			mListener.didMessage(msg1, msg2);
		}
	}
	
	/**
	 * Below 0 is Unknown, below 0.5 Immediate, up to and including 4.0 Near, and anything larger
	 * Far.
	 */
	private String calculateProximity(float accuracy) {
		if (accuracy < 0) {
			return "Unknown";
		} else if (accuracy < 0.5) {
			return "Immediate";
		} else if (accuracy <= 4.0) {
			return "Near";
		} else {
			return "Far";
		}
	}
	
	/**
	 * Private file holding the serialized list of beacon logs still waiting to be sent.
	 */
	private static final String BEACON_LOGS_FILE_NAME = "YOUR_APP_ID_beacon_logs";
	/**
	 * Each hit rewrites the whole file: the stored list is read, the new entry appended and the
	 * list serialized back, so the file grows until sendBeaconLog clears it.
	 */
	private void addBeaconLog(TEbpBeacon ebpbeacon, EBPBeaconColumn bcdata) {
		if (null != ebpbeacon) {
			EBPBeaconLog beaconlog = new EBPBeaconLog();
			beaconlog.setBeaconId(ebpbeacon.beaconId);						//!< BeaconsテーブルのBeaconIDを設定.
			beaconlog.setBeaconName(ebpbeacon.beaconName);					//!< Beaconテーブルのビーコン名を設定.
			beaconlog.setUuid(ebpbeacon.uuid);								//!< BeaconsテーブルのUUIDを設定.
			beaconlog.setMajor(ebpbeacon.major);							//!< BeaconsテーブルのMajorIDを設定.
			beaconlog.setMinor(ebpbeacon.minor);							//!< BeaconsテーブルのMinorIDを設定.
			beaconlog.setProximity(bcdata.getIntProximity());				//!< 判定されたProximityを設定.
			beaconlog.setAccuracy(String.format("%f", bcdata.accuracy));	//!< 判定された距離(accuracy)を設定.
			beaconlog.setDirection("");										//!< 方向を設定(空文字).
			beaconlog.setActions(ebpbeacon.actions);						//!< BeaconsテーブルのActionIDを設定.
			beaconlog.setPlaceType(ebpbeacon.placeType);					//!< BeaconsテーブルのPlaceTypeIDを設定.
			beaconlog.setMacAddress(ebpbeacon.macaddress);					//!< ビーコンのMACアドレスを設定.
			beaconlog.setButtery(ebpbeacon.batteryLevel);					//!< ビーコンから取得したバッテリー情報を設定.
			beaconlog.setRssi(String.format("%d", ebpbeacon.rssi));			//!< ビーコンから取得したRSSI情報を設定.
			beaconlog.setLat("");											//!< 緯度を設定.
			beaconlog.setLng("");											//!< 経度を設定.

            // Coordinates are filled only when GPS is on and getTEbpBeacon has copied non-empty
            // values; otherwise both stay empty strings.
            if (EBPSdkIFCommon.getInstance().isGPS) {
        		if (!TextUtils.isEmpty(ebpbeacon.latitude)) {
        			beaconlog.setLat(ebpbeacon.latitude);
        		}
                if (!TextUtils.isEmpty(ebpbeacon.longitude)) {
        			beaconlog.setLng(ebpbeacon.longitude);
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            beaconlog.setTimestamp(sdf.format(new Date()));					// 生成日時を設定.

            List<EBPBeaconLog> logs = new ArrayList<EBPBeaconLog>();
            logs.add(beaconlog);
            
            HashMap<String, List<EBPBeaconLog>> logsParams = new HashMap<String, List<EBPBeaconLog>>();
            logsParams.put("YOUR_APP_ID", logs );
            
            // The map holds a single key, so this loop runs once.
            for(final Map.Entry<String, List<EBPBeaconLog>> params: logsParams.entrySet()) {
            	List<Object> datas = readLogs(BEACON_LOGS_FILE_NAME);		// いままで保存しているlogsを読み込み.
            	datas.addAll(params.getValue());						// 最新のlogsを追加.
            	writeLogs(datas, BEACON_LOGS_FILE_NAME);				// logsを保存.
                
            }
		}
	}

	/**
	 * Returns an empty list when the file is missing or cannot be read or deserialized; errors are
	 * only printed.
	 */
	public List<Object> readLogs(String fileName) {
        List<Object> beaconLogs = new ArrayList<Object>();

        try {
        	File file = new File(mContext.getFilesDir().getPath() + "/" + fileName);
			if( file.exists()){
				InputStream is = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(is);
				beaconLogs  = (ArrayList<Object>)ois.readObject();

				ois.close();
				is.close();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
        return beaconLogs;
	}
	
	/**
	 * openFileOutput in MODE_PRIVATE truncates, so the list written here replaces the file's
	 * contents; failures are only printed.
	 */
	private void writeLogs(List<Object> datas, String fileName) {
		try {
			FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(datas);

			oos.close();
			fos.close();
		} catch(Exception e) {
			 e.printStackTrace();
		}
	}	
	
	private void clearBeaconLog(){
		mContext.deleteFile(BEACON_LOGS_FILE_NAME);
	}
	
	/**
	 * Sends every stored log in one request and deletes the file without waiting for the result;
	 * an empty file sends nothing. It then requeues itself after EBP_BEACON_LOG_INTERVAL seconds,
	 * removing any pending run first so that only one run is ever queued.
	 */
	public void sendBeaconLog() {
		writeLog(0, "sendBeaconLog", null);
		List<Object> datas = readLogs(BEACON_LOGS_FILE_NAME);		// いままで保存しているlogsを読み込み.
		if (datas.size() > 0) {
	        HashMap<String, List> logsParams = new HashMap<String, List>();
        	logsParams.put("YOUR_APP_ID", datas );

	        if(logsParams.size()>0) {
				try {
		        	final EBPTracker tracker = new EBPTracker(mContext, EBPSdkIFCommon.getInstance().DeviceID);
		        	tracker.sendParams(logsParams, EBPCommon.KIND_BEACONLOG, new EBPManagerEventListener() {
						@Override
						public void result(EBPManagerEvent event) {
							if(EBPManagerEventType.BEACONLOGS_RESULT == event.getType()) {
							}
						}
					});
		        	// The tracker keeps what it was handed in its own file until the server takes
		        	// it, so this file is cleared now; logs written while the request is in flight
		        	// go to a new file for the next send.
		        	clearBeaconLog();
		        	
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}
		
		// 10分間間隔で送信.
		if (EBPSdkIFCommon.getInstance().isBeaconLog) {
			// After scanStop the handler and runnable are null, so a direct call sends once
			// without scheduling another run.
			if ((mHandler != null)&&(logSendEvent != null)) {
				mHandler.removeCallbacks(logSendEvent);
				mHandler.postDelayed(logSendEvent, EBPSdkIFConst.EBP_BEACON_LOG_INTERVAL * 1000L);
			}
		}
	}
	

	// 言語設定check
	private void checkLocale(List<EBPLocale> list) {
		if (null == list || 0 == list.size() ) {
			return;
		}
		final Locale oLocale = Locale.getDefault();
		if (null == oLocale) {
			return;
		}
		String strLocale		= oLocale.toString();				// 例: ja_JP.
		int nLocaleIdDF			= -1;
		int nLocaleId			= -1;

		// デフォルト言語
		for(EBPLocale temp: list) {
			// If several entries are flagged default the last one wins, whereas the device-locale
			// match below stops at the first.
			if ( (temp.getLocaleDefault() != null)&&(1 == temp.getLocaleDefault().intValue()) ) {
				nLocaleIdDF = temp.getLocaleId().intValue();
			}
		}

		// 端末の言語に一致する言語
		for(EBPLocale temp: list) {
			List<String> arryLocaleStrings = Arrays.asList(temp.getLocaleStrings().split(","));
			if (arryLocaleStrings.contains(strLocale)) {
				nLocaleId = temp.getLocaleId().intValue();
				break;
			}
		}
		
		if (0 <= nLocaleId) {
			nLocaleIdDF = nLocaleId;
		}

		if (nLocaleIdDF != EBPSdkIFCommon.getInstance().LocaleID) {
			EBPSdkIFCommon.getInstance().LocaleID = nLocaleIdDF;
			SharedPreferences pref = mContext.getSharedPreferences(EBPSdkIFConst.EBP_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(EBPSdkIFConst.EBP_PREF_LOCALE_ID, EBPSdkIFCommon.getInstance().LocaleID);
			editor.apply();
		}

	}

	// アプリ内のログ出力
	private void writeLog(int nPriority, String strMsg, Exception ex) {
		if (nPriority == 0) {
			if (null == ex) {
				Log.i("EBPSdkIF", strMsg);
			} else {
				Log.v("EBPSdkIF", strMsg, ex);
			}
		} else if (nPriority == -1) {
			if (null == ex) {
				Log.e("EBPSdkIF", strMsg);
			} else {
				Log.e("EBPSdkIF", ex.getLocalizedMessage(), ex);
			}
		}
	}
	
	// ========================================================================================================
	// プッシュエリア
	// ========================================================================================================
	public void doPushArea() {
		if(manager == null) {
			return;
		}
		
		String lat = EBPSdkIFCommon.getInstance().latitude;
		String lon = EBPSdkIFCommon.getInstance().longitude;
		
		if(StringUtils.isEmpty(lat) || StringUtils.isEmpty(lon)) {
			return;
		}
		
		manager.getPushArea(
				lat,
				lon,
				new EBPManagerEventListener() {
					
					@Override
					public void result(EBPManagerEvent event) {
						if(event != null) {
							switch(event.getType()) {
							case PUSHAREA_RESULT:
								EBPPushArea item = (EBPPushArea) event.getObject();
								if(item != null) {
									notifyIfInBackground(item.getMessageTitle(), item.getMessageBody());
								}
								break;
							case PUSHAREA_ERROR:
								android.util.Log.d("PushArea", event.getObject().toString());
								break;
							}
						}
					}
				});
	}
	
	// --------------------------------
	// プッシュエリアを囲む円をジオフェンスに登録
	// --------------------------------
	private void setCircular(String polygon, String requestId) {

		polygon = polygon.trim();
		
		// Parentheses are stripped and the rest split on commas, so each piece should hold a
		// space-separated latitude and longitude; pieces that do not split into exactly two parts
		// are skipped.
		String[] list = polygon.replace("(", "").replace(")", "").split(",");
		
		// The starting extremes are set so that the first valid point replaces them.
		double minLat 	= 90.0;
		double maxLat 	= -90.0;
		
		double maxLon	 	= -180.0;
		double minLon 	= 180.0;
		
		for(String str: list) {
			String[] latlon = str.trim().split(" ");
			if (latlon.length == 2) {
				double lat = Double.valueOf(latlon[0]);
				double lon = Double.valueOf(latlon[1]);
				
				// Values outside the degree ranges are divided by 36000; the radius pass applies
				// the same rule so both passes see the same points.
				if (Math.abs(lat) > 90) {
					lat = lat / 36000;
				}
				if (Math.abs(lon) > 180) {
					lon = lon / 36000;
				}
				
				writeLog(0, String.format("point(%f,%f)", lat, lon), null);
				
				minLat = Math.min(minLat, lat);
				minLon = Math.min(minLon, lon);

				maxLat = Math.max(maxLat, lat);
				maxLon = Math.max(maxLon, lon);
			}
		}

		double lat = (minLat + maxLat)/2;
		double lon = (minLon + maxLon)/2;

		double radius = 0;
		for(String str: list) {
			String[] latlon = str.trim().split(" ");
			if (latlon.length == 2) {
				double pointLat = Double.valueOf(latlon[0]);
				double pointLon = Double.valueOf(latlon[1]);
				
				if (Math.abs(pointLat) > 90) {
					pointLat = pointLat / 36000;
				}
				if (Math.abs(pointLon) > 180) {
					pointLon = pointLon / 36000;
				}
				radius = Math.max(radius, calcDistance(lat, lon, pointLat, pointLon));
			}
		}
		
		if (radius > 0) {
			if (radius < 200.0) {
				radius = 200.0;
			}
			
			// The geofence request id is the area name, possibly with the "(aN)" suffix, which
			// enterGeofence strips before looking the area up in pushAreaMap.
			geofenceList.add(new Geofence.Builder()
			.setRequestId(requestId)
			.setCircularRegion(lat, lon, (float)radius)
			.setExpirationDuration(-1L)
			.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
			.build());
		}
	}

	// --------------------------------
	// 距離を計算
	// --------------------------------
	private double calcDistance(double lat1, double lon1, double lat2, double lon2) {
		
		// Angles are converted to radians; the longitude difference is taken as lon1 minus lon2,
		// and its sign does not matter once squared.
		double lat1Rad = Math.PI * lat1/180.0;
		double lat2Rad = Math.PI * lat2/180.0;
		double lonDiffRad = Math.PI * (lon1/180.0) - Math.PI * (lon2/180.0);
		
		double meanLatRad = (lat1Rad + lat2Rad)/2.0;
		double meridianNumerator = 6335439.0;
		double equatorialRadius = 6378137.0;
		
		double eccentricitySquared = 0.006694;
		
		double w = Math.sqrt(1 - eccentricitySquared * Math.sin(meanLatRad) * Math.sin(meanLatRad));
		double m = meridianNumerator / Math.pow(w, 3);
		double n = equatorialRadius / Math.sqrt(1 - eccentricitySquared * Math.sin(meanLatRad) * Math.sin(meanLatRad));
		
		// Returns an approximate distance in metres on an ellipsoid: the north-south gap
		// (lat1Rad - lat2Rad) is scaled by the meridian radius m, and the east-west gap lonDiffRad is
		// scaled by n * cos(mean latitude). Near the equator, points 0.001 degrees apart in latitude
		// come out at roughly 110 m.
		return Math.sqrt(Math.pow((lat1Rad - lat2Rad) * m, 2) + Math.pow(Math.cos(meanLatRad) * n * lonDiffRad, 2));
		
	}
	
	/**
	 * Replaces all registered fences with the current geofenceList; it runs from the location
	 * helper's onConnected callback.
	 */
	private void startGeofence() {
		// いったん解除
		UtilLocation.getInstance().removeGeofences(mContext);
		UtilLocation.getInstance().addGeofences(mContext, geofenceList);
	}

	/**
	 * Empties the pending list and unregisters all fences; getPushAreaList calls it first, so
	 * geofenceList is never null when setCircular adds to it.
	 */
	public void stopGeofence() {
		if (geofenceList == null) {
			geofenceList = new ArrayList<Geofence>();
		}else{
			geofenceList.clear();
		}
		
		UtilLocation.getInstance().removeGeofences(mContext);
	}
	
	/**
	 * Maps area name to area and is rebuilt by getPushAreaList; until the first successful
	 * response it is null and enterGeofence ignores all events.
	 */
	private Map<String, EBPPushArea> pushAreaMap;
	
	/**
	 * Maps each triggered request id back to its area by dropping a trailing "(aN)", and shows
	 * that area's message only if its id is not yet stored in NotifiedPushArea, then stores it so
	 * later sessions skip it. Unlike doPushArea, it notifies even while the app is in the
	 * foreground.
	 */
	public void  enterGeofence(List<String> list) {
		if ( (pushAreaMap != null)&&(!CollectionUtils.isEmpty(list)) ) {
			for (String key : list) {
				EBPPushArea area = pushAreaMap.get(key.replaceFirst("\\(a\\d+\\)$", ""));
				if (area == null) {
					continue;
				}
				
				if (!NotifiedPushArea.existsById(area.getAreaId().intValue())) {
					sendNotification(area.getMessageTitle(), area.getMessageBody());
	
					// 保存
	    			NotifiedPushArea p = new NotifiedPushArea();
	    			p.id = area.getAreaId().intValue();
	    			p.useDate = DateFormatUtil.format(new Date());
	    			p.save();
				}
			}
		}
	}
	
	public void exitGeofence(String key) {
	}
	
	/**
	 * Returns without notifying when a process with this package name is at foreground importance.
	 */
	private void notifyIfInBackground(String title, String message) {
		ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for(ActivityManager.RunningAppProcessInfo process: activityManager.getRunningAppProcesses()) {
			// フォアグランドのプロセス取得
            if(process.processName.equals(mContext.getPackageName())
                            && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
                    // アプリフォアグランドであれば通知は行わない
                    return;
            }
        }
		
		// 通知
		sendNotification(title, message);
	}
	
	/**
	 * The back stack is built from MainActivity's declared parent chain with PushAreaActivity on
	 * top. The fixed notification id makes each new notification replace the previous one, and
	 * request code 0 with FLAG_UPDATE_CURRENT carries the latest title and body.
	 */
	private void sendNotification(String title, String message) {
		Intent intent = new Intent(mContext, PushAreaActivity.class);
		intent.putExtra(PushAreaActivity.ExtraKey.TITLE.toString(), title);
		intent.putExtra(PushAreaActivity.ExtraKey.BODY.toString(), message);
		
		TaskStackBuilder builder = TaskStackBuilder.create(mContext);
		builder.addParentStack(MainActivity.class);
		builder.addNextIntent(intent);
		
		PendingIntent pendingIntent = builder.getPendingIntent(
				0,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
		notificationBuilder
			.setSmallIcon(R.drawable.notify_icon)
			.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notify_icon))
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(pendingIntent);

		notificationBuilder.setAutoCancel(true);
		
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(HMVApplication.ContentType.PUSH_AREA.ordinal(), notificationBuilder.build());
	}
}
