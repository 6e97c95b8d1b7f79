/*
 * Singleton that runs a Google Play services GoogleApiClient for two jobs: fused location updates,
 * stored as strings, and geofence registration aimed at EBPGeofenceService. checkLocationSetting
 * is the entry point. It scores the enabled providers, picks a request priority and calls
 * startLocationService, which sets a pending flag and builds or reuses the client. That flag is
 * isGpsStart for location, or isAreaStart for the area path. onConnected consumes the flags: it
 * starts location updates, or tells the area listener the client is ready so that addGeofences and
 * removeGeofences can work. A check 15 seconds after the location request moves priority 100 to
 * 102 once, then reports failure. stopLocationService cancels that check and tears the client down
 * on suspension, failure or Dispose.
 */
package jp.welnovio.ebp.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Locale;

import jp.welnovio.ebp.EBPGeofenceService;
import jp.welnovio.ebp.EBPSdkIFConst;

/***
 * 位置管理ワーカー
 *
 */
public class UtilLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

	/**
	 * getInstance creates this lazily; Dispose clears it.
	 */
	private static UtilLocation instance = null;

	private UtilLocationListener mListener;

	private GoogleApiClient mGoogleApiClient;
	private Handler mHandler = null;
	private Runnable delayEvent = null;
	private com.google.android.gms.location.LocationListener mLocationListener = null;

	/**
	 * Pending-request flags: startLocationService sets them, and onConnected serves each one once
	 * and then clears it.
	 */
	private boolean isGpsStart = false;
	private boolean isAreaStart = false;

	/**
	 * The last_ fields hold the fused provider's cached location from requestLocation. The plain
	 * fields below hold the newest update and take the cached values only while they are empty.
	 */
	public String last_latitude = "";
	public String last_longitude = "";
	public String last_accuracy = "";

	public String latitude = "";
	public String longitude = "";
	public String accuracy = "";

	/**
	 * Filled by getGeocode; it stays unchanged if geocoding fails.
	 */
	public String loc = "";
	/**
	 * Passed to each LocationRequest. It defaults to 100 and setMode changes it.
	 */
	private int priority = 100;
	/**
	 * Turns true only when an update arrives through SetLocationInfo; Clear resets it, and Clear
	 * is called only from the constructor.
	 */
	private boolean bLocation = false;


	/***
	 * access to UtilLocation instance
	 *
	 * @return UtilLocation instance
	 */
	public static UtilLocation getInstance() {
		if (instance == null) {
			instance = new UtilLocation();
		}
		return instance;
	}


	/***
	 * setting callback listener
	 */
	public void setListener(UtilLocationListener l) {
		mListener = l;
	}


	/***
	 * setting callback listener
	 */
	public void setListener(UtilLocationAreaListener l) {
		// This overload and the other one are picked by the argument's static type, so a bare null
		// argument does not compile.
		mAreaListener = l;
	}

	/**
	 * private C'tor
	 */
	private UtilLocation() {
		Clear();
	}

	/**
	 * state 1 gives 102, 2 gives 104, 3 gives 105, and any other value gives 100. For example,
	 * setMode(0) gives 100.
	 */
	public void setMode(int state) {
		if (state == 1) {
			priority = 102;
		} else if (state == 2) {
			priority = 104;
		} else if (state == 3) {
			priority = 105;
		} else {
			priority = 100;
		}
	}

	/**
	 * The cached last location does not count; only a delivered update makes this true.
	 */
	public boolean hasLocation() {
		return bLocation;
	}

	/**
	 * 終了
	 */
	public void Dispose() {
		writeLog(LOG_LV_DEBUG, "Dispose", null);

		stopLocationService();

		mListener = null;
		// Only mListener is cleared. mAreaListener stays on this old object, but the next getInstance
		// builds a new one.
		instance = null;
	}

	private void Clear() {
		latitude = "";
		longitude = "";
		accuracy = "";
		bLocation = false;
	}


	/**
	 * A null location changes nothing and fires no callback. Values are stored as String.valueOf
	 * text, for example 35.68 becomes "35.68".
	 */
	private void SetLocationInfo(Location location) {
		if (location != null) {
			latitude = String.valueOf(location.getLatitude());
			longitude = String.valueOf(location.getLongitude());


			accuracy = String.valueOf(location.getAccuracy());
			bLocation = true;

			writeLog(LOG_LV_DEBUG, String.format(" Set = %s,%s:(%s)", latitude, longitude, accuracy), null);

			if (mListener != null) {
				mListener.didSuccessLocationUpdate();
			}
		}
	}


	// =============================================================================================
	// Google Location Service

	private UtilLocationAreaListener mAreaListener;

	public interface UtilLocationListener {
		void didSuccessLocationUpdate();

		void confirmSettingGPS();

		void confirmUserRecoverGPS(int code);

		void didFailCheck();
	}


	@Override
	public void onConnected(Bundle connectionHint) {
		// 接続完了ノーティファイ + fusedLocationの接続が完了しました
		writeLog(LOG_LV_DEBUG, "onConnected", null);

		if (connectionHint != null) {
			for (String key : connectionHint.keySet()) {
				writeLog(LOG_LV_DEBUG, "bundle = " + connectionHint.get(key), null);
			}
		}

		// Each flag is consumed once it is served, so one connection serves the pending GPS request
		// and the pending area request.
		if (isGpsStart == true) {
			// The flag is cleared even when requestLocation returns early because the client is
			// not connected.
			requestLocation();
			isGpsStart = false;
		}
		if (isAreaStart == true) {
			if (mAreaListener != null) {
				mAreaListener.onConnected();
			}
			isAreaStart = false;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// 接続（一時）中断ノーティファイ
		writeLog(LOG_LV_DEBUG, "onConnectionSuspended", null);

		// A suspension tears everything down instead of waiting for a reconnect, so the caller has
		// to start again.
		stopLocationService();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// 接続失敗ノーティファイ
		writeLog(LOG_LV_DEBUG, "onConnectionFailed = " + result.getErrorCode(), null);

		// A started check's timeout is cancelled below, so its failure is told here.
		if (delayEvent != null && mListener != null) {
			mListener.didFailCheck();
		}
		stopLocationService();
	}

	/**
	 * The provider score from checkProvider chooses the path. 2 or more (GPS on) uses mode 0,
	 * which is priority 100. 1 (network only) uses mode 1, which is priority 102. 0 or -1 goes to
	 * the settings branch. For example, network plus GPS gives 3, so priority 100.
	 */
	public void checkLocationSetting(Context context, boolean location_setting) {
		int provider = checkProvider(context);

		if (provider > 1) {
			setMode(0);
		} else if (provider > 0) {
			// ネットワークのみ
			setMode(1);
		} else {
			// 本体設定のリダイレクトが必要
			if (mListener != null) {
				// The settings prompt fires only the first time, recorded in preferences; later
				// calls report didFailCheck. With no listener set, the preference is left
				// untouched.
				SharedPreferences prefs = context.getSharedPreferences(EBPSdkIFConst.EBP_NAME, Context.MODE_PRIVATE);
				// 始めに一度だけダイアログ
				boolean once = prefs.getBoolean(EBPSdkIFConst.EBP_PREF_LOC_ONE, true);
				if (once == true) {
					try {
						SharedPreferences.Editor ed = prefs.edit();
						ed.putBoolean(EBPSdkIFConst.EBP_PREF_LOC_ONE, false);
						ed.apply();
					} catch (Exception e) {
						writeLog(LOG_LV_ERROR, "", e);
					}

					mListener.confirmSettingGPS();
					return;
				} else {
					mListener.didFailCheck();
				}
			}
			return;
		}

		checkNetwork(context);

		// location_setting true takes the location path with the timed check; false takes the area
		// path.
		startLocationService(context, location_setting);
	}

	/***
	 * device state check
	 */
	private int checkProvider(Context context) {

		// The score adds 1 when network is enabled and 2 when GPS is enabled; passive is only
		// logged. -1 means there is no LocationManager.
		int check = 0;

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			check = -1;
		} else {
			List<String> providerList = locationManager.getAllProviders();
			for (String provider : providerList) {
				writeLog(LOG_LV_DEBUG, "Provider = " + provider, null);
			}

			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				writeLog(LOG_LV_DEBUG, "isNETWORK_PROVIDER", null);
				check += 1;
			}
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				writeLog(LOG_LV_DEBUG, "isGPS_PROVIDER", null);
				check += 2;
			}
			if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				writeLog(LOG_LV_DEBUG, "isPASSIVE_PROVIDER", null);
			}
		}
		return check;
	}

	/***
	 * device state check
	 */
	private int checkNetwork(Context context) {
		// Returns 1 only when an active network is connected, and 0 otherwise, including when
		// there is no active network.
		int check = 0;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			writeLog(LOG_LV_DEBUG, "Network isConnected = " + networkInfo.isConnected(), null);
			if (networkInfo.isConnected() == true) {
				writeLog(LOG_LV_DEBUG, "            getType = " + networkInfo.getType(), null);
				check = 1;
			}
		}

		return check;
	}


	/**
	 * start update loop
	 */
	private void startLocationService(final Context context, boolean bSuccessCallback) {
		if (mHandler == null) {
			// Handler() binds to the calling thread's Looper, so the first call must come from a
			// Looper thread.
			mHandler = new Handler();
		}

		if (bSuccessCallback == true) {
			if (delayEvent == null) {
				// Built once for each service lifetime and posted by requestLocation. It does
				// nothing when a last location exists. With none at priority 100, it switches to
				// mode 1 and runs the flow again, which posts a new check. At any other priority
				// it reports didFailCheck and stops. For example, no fix at 100 leads to 102, and
				// no fix 15 s later leads to failure.
				delayEvent = new Runnable() {
					@Override
					public void run() {
						Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

						if (lastLocation == null) {
							if (priority == 100) {
								setMode(1);
								startLocationService(context, true);
							} else {
								writeLog(LOG_LV_DEBUG, "取得できず！ ", null);

								if (mListener != null) {
									mListener.didFailCheck();
								}

								stopLocationService();
							}
						}
					}
				};
			}

			// Cancels any pending check, so only the one posted by the next requestLocation runs.
			mHandler.removeCallbacks(delayEvent);
			isGpsStart = true;
		} else {
			// The area path creates no timed check.
			isAreaStart = true;
		}

		int error = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (error == ConnectionResult.SUCCESS) {
			// Built once and reused until stopLocationService clears it; this object receives both
			// the connection and the failure callbacks.
			if (mGoogleApiClient == null) {
				GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
				builder = builder.addApi(LocationServices.API);
				builder = builder.addConnectionCallbacks(this);
				builder = builder.addOnConnectionFailedListener(this);
				mGoogleApiClient = builder.build();
			}

			// A client that is already connected serves the flags set above at once, keeping the
			// location updates it runs; otherwise onConnected serves them once it connects.
			if (mGoogleApiClient.isConnected() == true) {
				onConnected(null);
			} else {
				mGoogleApiClient.connect();
			}
		} else {
			// ユーザー設定が必要
			if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(error) == true) {
				if (mListener != null) {
					mListener.confirmUserRecoverGPS(error);
				}
			}
			// ユーザー設定が不可能
			else {
				if (mListener != null) {
					mListener.didFailCheck();
				}
			}
		}
	}

	/**
	 * Does nothing unless the client is connected; the update listener is created once and reused.
	 */
	private void requestLocation() {
		writeLog(LOG_LV_DEBUG, "requestLocation = " + mGoogleApiClient.isConnected(), null);
		if (mGoogleApiClient.isConnected() == false) {
			return;
		}

		if (mLocationListener == null) {
			mLocationListener = new com.google.android.gms.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					SetLocationInfo(location);
				}
			};
		}


		// The interval is 5 s and the fastest interval is 32 ms. Updates are batched for at most
		// 10 s and the request expires 10 s after it is made, so the 15 s check below runs after
		// the updates have ended.
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setInterval(5 * 1000L);
		locationRequest.setFastestInterval(2 * 16L);
		locationRequest.setMaxWaitTime(10 * 1000L);
		locationRequest.setExpirationDuration(10 * 1000L);
		locationRequest.setPriority(priority);
		writeLog(LOG_LV_DEBUG, "LocationRequest setPriority = " + priority, null);

		// 昔一度でも取れたロケーション。最近の位置情報ではないので注意
		// 前回に取得した位置情報（全アプリで並行に使用したロケーションアクセスの中で一番新しい位置情報）が取得可能
		// キャッシュ済みの位置情報となるのでパワー消費でいいとか
		// nullが返ってくることもあるよ
		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		// The cached fix only fills current fields that are empty, so it never overwrites a newer
		// update; it does not set bLocation and does not notify the listener.
		if (lastLocation != null) {
			last_latitude = String.valueOf(lastLocation.getLatitude());
			last_longitude = String.valueOf(lastLocation.getLongitude());
			last_accuracy = String.valueOf(lastLocation.getAccuracy());

			writeLog(LOG_LV_DEBUG, String.format("Last = %s,%s:(%s)", last_latitude, last_longitude, last_accuracy), null);

			if (TextUtils.isEmpty(latitude) == true) {
				latitude = last_latitude;
			}

			if (TextUtils.isEmpty(longitude) == true) {
				longitude = last_longitude;
			}

			if (TextUtils.isEmpty(accuracy) == true) {
				accuracy = last_accuracy;
			}
		}

		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationListener);

		if (mHandler != null) {
			// Posts the fallback check 15 seconds from now.
			mHandler.postDelayed(delayEvent, 15 * 1000);
		}
	}

	/**
	 * The stored latitude and longitude are parsed with Double.valueOf, so an empty value throws,
	 * the error is caught and logged, and loc stays as it was. An empty address list fails the
	 * same way. getFromLocation blocks while it looks up the address.
	 */
	public void getGeocode(Context context) {
		if (Geocoder.isPresent() == false) {
			writeLog(LOG_LV_DEBUG, "Geocode isPresent = false", null);
		} else {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			try {
				List<Address> addresses = geocoder.getFromLocation(Double.valueOf(latitude), Double.valueOf(longitude), 1);

				String admin, locality, subLocality, subThoroughfare, thoroughfare;
				admin = addresses.get(0).getAdminArea();
				//（東京都）
				locality = addresses.get(0).getLocality();
				// （千代田区）
				subLocality = addresses.get(0).getSubLocality();
				// １丁目（丁目）
				subThoroughfare = addresses.get(0).getSubThoroughfare();
				// 番地（番）
				thoroughfare = addresses.get(0).getThoroughfare();
				// 秋葉原（小字）

				StringBuilder sb = new StringBuilder();
				// Parts are joined with no separator in this order: admin, locality, subLocality,
				// thoroughfare, subThoroughfare. Empty or null parts are skipped.
				if (TextUtils.isEmpty(admin) == false) {
					sb.append(admin);
				}
				if (TextUtils.isEmpty(locality) == false) {
					sb.append(locality);
				}
				if (TextUtils.isEmpty(subLocality) == false) {
					sb.append(subLocality);
				}
				if (TextUtils.isEmpty(thoroughfare) == false) {
					sb.append(thoroughfare);
				}
				if (TextUtils.isEmpty(subThoroughfare) == false) {
					sb.append(subThoroughfare);
				}


				loc = sb.toString();

			} catch (Exception e) {
				writeLog(LOG_LV_ERROR, "", e);
			}
		}
	}

	/**
	 * Every step checks for null first, so a call with nothing running only logs and clears
	 * fields.
	 */
	private void stopLocationService() {
		writeLog(LOG_LV_DEBUG, "stopLocationService", null);

		if (mHandler != null) {
			mHandler.removeCallbacks(delayEvent);
		}

		mHandler = null;
		delayEvent = null;

		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnectionCallbacksRegistered(this) == true) {
				mGoogleApiClient.unregisterConnectionCallbacks(this);
			}

			if (mGoogleApiClient.isConnectionFailedListenerRegistered(this) == true) {
				mGoogleApiClient.unregisterConnectionFailedListener(this);
			}

			// Updates are removed and the client disconnected only while it is connected.
			if (mGoogleApiClient.isConnected() == true) {
				if (mLocationListener != null) {
					try {
						LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
					} catch (Exception e) {
						writeLog(LOG_LV_DEBUG, "Unknown Source error?", null);
					}
				}

				mGoogleApiClient.disconnect();
			}
		}
		// Cleared so that the next startLocationService builds a new client and registers the
		// callbacks again.
		mGoogleApiClient = null;
		mLocationListener = null;
	}

	// =============================================================================================
	// Geofence Service
	public interface UtilLocationAreaListener {
		void onConnected();
	}

	// 必要な権限を取得していれば、addGeofences()で指定したジオフェンスが反応したタイミングで
	// このPendingIntentが実行される。
	public void addGeofences(Context context, List<Geofence> geofenceList) {
		// Returns silently unless the client is connected; the area flow signals readiness through
		// UtilLocationAreaListener.onConnected.
		if (mGoogleApiClient == null || (mGoogleApiClient.isConnected() == false)) {
			return;
		}

		try {
			LocationServices.GeofencingApi.addGeofences(
					mGoogleApiClient,
					getGeofencingRequest(geofenceList),
					getGeofencePendingIntent(context)
			).setResultCallback(this);
		} catch (Exception e) {
			writeLog(LOG_LV_ERROR, "", e);
		}
	}

	public void removeGeofences(Context context) {
		if (mGoogleApiClient == null || (mGoogleApiClient.isConnected() == false)) {
			return;
		}

		try {
			LocationServices.GeofencingApi.removeGeofences(
					mGoogleApiClient,
					getGeofencePendingIntent(context)
			).setResultCallback(this);
		} catch (Exception e) {
			writeLog(LOG_LV_ERROR, "", e);
		}
	}


	private GeofencingRequest getGeofencingRequest(List<Geofence> geofenceList) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

		// Trigger ENTER events.
		builder.setInitialTrigger(1);
		builder.addGeofences(geofenceList);

		return builder.build();
	}

	private PendingIntent getGeofencePendingIntent(Context context) {
		Intent intent = new Intent(context, EBPGeofenceService.class);

		// Request code 0 and the same service intent give add and remove a matching PendingIntent;
		// FLAG_UPDATE_CURRENT updates the extras of an existing one.
		return PendingIntent.getService(
				context,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);
	}

	// ジオフェンス登録（remove/add）処理後のコールバック
	@Override
	public void onResult(Status status) {
		// Both add and remove report here; the status is only logged.
		writeLog(LOG_LV_DEBUG, "onResult = " + status, null);

		if (status.isSuccess() == true) {
		}
	}


	// =============================================================================================
	// ログ関係

	private final static int LOG_LV_DEBUG = 0;
	private final static int LOG_LV_ERROR = -1;

	/***
	 * ログの出力をこの1カ所で
	 *
	 * @param level ログのレベル
	 * @param info  ログ内容
	 * @param ex    例外
	 */
	private void writeLog(int level, String info, Exception ex) {
		// Debug messages without an exception go to info level; with an exception they go to
		// verbose.
		if (level == LOG_LV_DEBUG) {
			if (ex != null) {
				Log.v("UtilLocation", info, ex);
			} else {
				Log.i("UtilLocation", info);
			}
		} else if (level == LOG_LV_ERROR) {
			if (ex != null) {
				Log.e("UtilLocation", ex.getLocalizedMessage(), ex);
			} else {
				Log.e("UtilLocation", info);
			}
		}
	}

}
