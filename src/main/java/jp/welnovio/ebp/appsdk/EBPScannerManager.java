/*
 * Matches scanned beacons against the beacon list EBPManager returns, fetches content for each
 * match, and reports a region exit with one location fix. findBeacon keeps the UUID and device ID
 * of its latest match in fields, and regionOut copies them into each EBPRegionOut it sends, so
 * both stay null until a findBeacon call has matched. Both methods answer only through the
 * listener: findBeacon on the calling thread or from EBPManager's callbacks, and regionOut on the
 * calling thread, the main looper or the timer's thread. The other public methods forward to the
 * shared AltBeacon BeaconManager.
 */
package jp.welnovio.ebp.appsdk;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.welnovio.ebp.appsdk.event.EBPManagerEvent;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventListener;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.model.EBPBeacon;
import jp.welnovio.ebp.appsdk.model.EBPContent;
import jp.welnovio.ebp.appsdk.model.EBPRegionOut;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * <p>
 * ビーコン、リージョンIN/OUTのスキャンを行う
 * </p>
 */
public class EBPScannerManager {

	/**
	 * iBeaconのビーコンレイアウト
	 */
	public static final String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

	/**
	 * Static, so all instances share one BeaconManager reference; each constructor call reassigns
	 * it, and the proxy methods below use it.
	 */
	private static BeaconManager client = null;

	private LocationManager locationManager;

	private Timer locationTimer;

	/**
	 * The location listener of the latest regionOut call, unregistered when the next call starts.
	 */
	private LocationListener regionOutListener;

	private Context mContext;

	/**
	 * 5秒
	 */
	private final int LOCATION_TIMEOUT = 5000;

	/**
	 * Set by findBeacon from its latest match and copied into every EBPRegionOut by
	 * createEbpRegionOut; null until a match has happened.
	 */
	private String regionOutDeviceId;

	private String regionOutUUID;

	public EBPScannerManager(Context context) {
		this.mContext = context;
		// getInstanceForApplication returns the application's single BeaconManager, so the parser
		// added next goes onto that shared instance each time an EBPScannerManager is built.
		client = BeaconManager.getInstanceForApplication(mContext);
		// iBeaconフォーマットのパーサを追加する
		client.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_FORMAT));
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * IN/OUT時のビーコンスキャン
	 * 
	 * @param ranging
	 *            スキャン中のEBPBeaconリスト
	 * @param deviceId
	 *            デバイスID
	 * @param listener
	 *            EBPManagerEventListenerイベント
	 * @throws EBPException
	 */
	public void findBeacon(final List<EBPBeacon> ranging, final String deviceId,
			final EBPManagerEventListener listener) throws EBPException {
		final EBPManager manager = EBPManager.getInstance(mContext);
		// A null or empty list or a null device ID is answered with SCAN_ERROR before any request
		// is made.
		if (ranging == null || ranging.size() == 0 || deviceId == null) {
			listener.result(new EBPManagerEvent(this, EBPManagerEventType.SCAN_ERROR,
					"パラメータが指定されていません。"));
			return;
		}
		// On success each scanned beacon is looked up in the returned list and each match starts
		// its own content request, so the listener can get several SCAN_RESULT events, or none
		// when nothing matches.
		manager.getBeacons(new EBPManagerEventListener() {

			@Override
			public void result(EBPManagerEvent event) {
				if (EBPManagerEventType.BEACONS_ERROR != event.getType()) {
					List<EBPBeacon> list = (List<EBPBeacon>) event.getObject();
					for (EBPBeacon beacon : ranging) {
						final EBPBeacon retBeacon = getEBPBeacon(list, beacon);
						if (retBeacon != null) {
							// Each match has its own map, so a result pairs content with its beacon.
							final Map<String, Object> map = new HashMap<String, Object>();
							map.put("EBPBeacon", retBeacon);
							// Overwritten per match, so after the loop these hold the last matched
							// beacon's values, which regionOut later reports.
							regionOutUUID = retBeacon.getUuid();
							regionOutDeviceId = deviceId;
							manager.getContent(deviceId, retBeacon.getBeaconId(), null,
									new EBPManagerEventListener() {

										@Override
										public void result(EBPManagerEvent event) {
											// A failed content request carries its message, not a list.
											if (EBPManagerEventType.CONTENT_ERROR == event.getType()) {
												listener.result(new EBPManagerEvent(EBPScannerManager.this,
														EBPManagerEventType.SCAN_ERROR, event.getObject()));
												return;
											}
											// The emitted map holds the matched beacon under
											// "EBPBeacon" and its content list under "EBPContent".
											List<EBPContent> contentList = (List<EBPContent>) event
													.getObject();
											map.put("EBPContent", contentList);
											EBPManagerEvent event2 = new EBPManagerEvent(EBPScannerManager.this,
													EBPManagerEventType.SCAN_RESULT, map);
											listener.result(event2);
										}
									});
						}
					}
				} else if (EBPManagerEventType.BEACONS_ERROR == event.getType()) {
					// A failed beacon list request passes its object on as SCAN_ERROR, and no
					// content is requested.
					EBPManagerEvent errorEvent = new EBPManagerEvent(EBPScannerManager.this,
							EBPManagerEventType.SCAN_ERROR, event.getObject());
					listener.result(errorEvent);
				}
			}
		});
	}

	/**
	 * リージョンアウトのスキャン
	 * 
	 * @param listener
	 *            EBPManagerEventListenerイベント
	 */
	public void regionOut(EBPManagerEventListener listener) {
		String provider = getProvider();
		boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// getProvider asks for enabled providers only; with neither GPS nor network enabled, or no
		// fitting provider, the listener at once gets a REGIONOUT_RESULT whose lat, lng and
		// errInfo are null.
		if (isGPS || isNetwork) {
			if (provider == null) {
				EBPRegionOut ebpRegionOut = createEbpRegionOut(null, null, null);
				listener.result(new EBPManagerEvent(this, EBPManagerEventType.REGIONOUT_RESULT,
						ebpRegionOut));
				return;
			}
		} else {
			EBPRegionOut ebpRegionOut = createEbpRegionOut(null, null, null);
			listener.result(new EBPManagerEvent(this, EBPManagerEventType.REGIONOUT_RESULT,
					ebpRegionOut));
			return;
		}

		final LocationListener locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// A fix inside the wait stops the timer so its timeout run does not report as
				// well.
				locationTimer.cancel();
				String strLat = String.valueOf(location.getLatitude());
				String strLng = String.valueOf(location.getLongitude());
				// Accuracy in metres becomes errInfo; e.g. latitude 35.5, longitude 139.25 and
				// accuracy 20.0 give "35.5", "139.25" and "20.0".
				String strErr = String.valueOf(location.getAccuracy());
				EBPRegionOut ebpRegionOut = createEbpRegionOut(strLat, strLng, strErr);
				EBPManagerEvent event = new EBPManagerEvent(EBPScannerManager.this,
						EBPManagerEventType.REGIONOUT_RESULT, ebpRegionOut);
				listener.result(event);
				locationManager.removeUpdates(this);
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		// The earlier call's timer and listener are stopped, so a late fix of that call cannot
		// cancel this call's timer.
		if (locationTimer != null) {
			locationTimer.cancel();
			locationTimer = null;
			locationManager.removeUpdates(regionOutListener);
		}
		regionOutListener = locationListener;
		// Daemon timer with delay 0 and period LOCATION_TIMEOUT, so run() executes at once and
		// again 5000 ms later.
		locationTimer = new Timer(true);
		locationTimer.schedule(new TimerTask() {

			// False on the first run and true after it; Timer runs its tasks on one thread, so the
			// two runs never overlap.
			private boolean listenFlg;

			@Override
			public void run() {
				// Second run, 5000 ms after the request: no fix has cancelled the timer, so the
				// result carries null lat, lng and errInfo and the request is removed.
				if (listenFlg) {
					EBPRegionOut ebpRegionOut = createEbpRegionOut(null, null, null);
					EBPManagerEvent event = new EBPManagerEvent(EBPScannerManager.this,
							EBPManagerEventType.REGIONOUT_RESULT, ebpRegionOut);
					listener.result(event);
					locationManager.removeUpdates(locationListener);
					locationTimer.cancel();
					return;
				}
				// The timer thread requests updates but they are delivered on the main looper,
				// with minimum time and distance 0, so the first fix reaches onLocationChanged.
				Looper looper = Looper.getMainLooper();
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener, looper);
				listenFlg = true;
			}

		}, 0, LOCATION_TIMEOUT);
	}

	/**
	 * Asks for a coarse, low-power provider that need not give altitude, speed or bearing.
	 */
	private String getProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setBearingRequired(false);
		String provider = locationManager.getBestProvider(criteria, true);
		return provider;
	}

	/**
	 * Location fields come from the arguments; UUID and device ID come from the last findBeacon
	 * match.
	 */
	private EBPRegionOut createEbpRegionOut(String lat, String lng, String errInfo) {
		EBPRegionOut ebpRegionOut = new EBPRegionOut();
		ebpRegionOut.setUUID(regionOutUUID);
		ebpRegionOut.setLat(lat);
		ebpRegionOut.setLng(lng);
		ebpRegionOut.setErrInfo(errInfo);
		ebpRegionOut.setDeviceId(regionOutDeviceId);
		return ebpRegionOut;
	}

	/**
	 * Returns the first entry whose UUID equals the scanned one ignoring case and whose major and
	 * minor are equal, else null; an empty list gives null.
	 */
	private EBPBeacon getEBPBeacon(List<EBPBeacon> list, EBPBeacon beacon) {
		EBPBeacon retBeacon = null;
		for (Iterator<EBPBeacon> iterator = list.iterator(); iterator.hasNext();) {
			EBPBeacon ebpBeacon = iterator.next();
			if (beacon.getUuid().toLowerCase()
					.equals(ebpBeacon.getUuid().toLowerCase())
					&& beacon.getMajor().equals(ebpBeacon.getMajor())
					&& beacon.getMinor().equals(ebpBeacon.getMinor())) {
				retBeacon = ebpBeacon;
				break;
			}
		}
		return retBeacon;
	}

	/**
	 * 以下は、BeaconManagerのmethod【Proxy】
	 */

	public void bind(BeaconConsumer consumer) {
		// Delegates to the shared BeaconManager, as do the methods that follow.
		client.bind(consumer);
	}

	public void unbind(BeaconConsumer consumer) {
		client.unbind(consumer);
	}

	public void setMonitorNotifier(MonitorNotifier monitorNotifier) {
		client.setMonitorNotifier(monitorNotifier);
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		client.setRangeNotifier(notifier);
	}

	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		client.startMonitoringBeaconsInRegion(region);
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		client.startRangingBeaconsInRegion(region);
	}

	public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
		client.stopMonitoringBeaconsInRegion(region);
	}

	public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
		client.stopRangingBeaconsInRegion(region);
	}

}
