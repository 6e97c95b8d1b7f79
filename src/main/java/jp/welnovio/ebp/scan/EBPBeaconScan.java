/*
 * Drives a Kontakt SDK beacon manager to find beacons whose proximity UUID is in a list given
 * beforehand, and reports the beacon with the smallest accuracy value to a listener as an
 * EBPBeaconColumn. startBeaconScan builds a fresh manager and sets up its filter and callbacks. It
 * then binds the service and starts ranging in foreground mode or monitoring in background mode,
 * and both callback paths feed checkBeacon. The isScan flag is shared state: stopBeaconScan clears
 * it, and the bind callback and checkBeacon read it to release the manager later. A broadcast
 * receiver registered during start tears the scan down when the Bluetooth adapter is turning off.
 * setUUIDs and setListener must run before startBeaconScan for it to scan and report anything.
 */
package jp.welnovio.ebp.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.kontakt.sdk.android.configuration.BeaconActivityCheckConfiguration;
import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.connection.OnServiceBoundListener;
import com.kontakt.sdk.android.data.RssiCalculators;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.device.Region;
import com.kontakt.sdk.android.factory.AdvertisingPackage;
import com.kontakt.sdk.android.factory.Filters;
import com.kontakt.sdk.android.manager.BeaconManager;

import java.util.List;

public class EBPBeaconScan {

	/**
	 * getInstance creates this lazily, and Dispose clears it so that the next getInstance builds a
	 * new object.
	 */
	private static EBPBeaconScan instance = null;
	private EBPBeaconScanListener mListener;

	private BeaconManager beaconManager = null;
	/**
	 * Chooses ranging (true) or monitoring (false) and the scan mode; it is read in
	 * startBeaconScan and connect.
	 */
	private boolean isForeground = false;
	/**
	 * Set true just before connect and cleared by stopBeaconScan; while it is false, a bind
	 * callback or beacon callback that arrives tears the manager down.
	 */
	private boolean isScan = false;

	/**
	 * Kept so that stopBeaconScan can unregister the receiver from the same context and
	 * setScanType can restart with it.
	 */
	private Context mContext = null;
	private List<String> mUUIDs;
	private BluetoothStateReceiver mReceiver;

	public interface EBPBeaconScanListener {
		void didUpdate(EBPBeaconColumn beacon);

		void didNotBLE();

		void didNotEnabled();
	}

	public EBPBeaconScan() {

	}

	public static EBPBeaconScan getInstance() {
		if (instance == null) {
			instance = new EBPBeaconScan();
		}
		return instance;
	}

	public void setListener(EBPBeaconScanListener l) {
		mListener = l;
	}

	/**
	 * stopBeaconScan runs first so that the receiver is unregistered before disconnect drops the
	 * manager.
	 */
	public void Dispose() {
		writeLog(LOG_LV_DEBUG, "Dispose", null);
		stopBeaconScan();
		disconnect();
		mListener = null;
		instance = null;
	}


	public void startBeaconScan(Context context) {
		// Drops any earlier manager so that each start works on a new one. In the no-BLE,
		// Bluetooth-off and empty-list branches, the new manager stays unbound and no receiver is
		// registered.
		disconnect();
		beaconManager = BeaconManager.newInstance(context);

		if (beaconManager.isBluetoothLeSupported() == false) {
			if (mListener != null) {
				mListener.didNotBLE();
			}
		} else if (beaconManager.isBluetoothEnabled() == false) {
			if (mListener != null) {
				mListener.didNotEnabled();
			}
		} else if (mUUIDs == null || mUUIDs.size() == 0) {
			// An empty or missing UUID list returns silently: the listener hears nothing and
			// nothing connects.
			return;
		} else {

			// 1 = foreground, 0 = background
			if (isForeground) {
				beaconManager.setScanMode(1);
			} else {
				beaconManager.setScanMode(0);
			}

			for (String uuid : mUUIDs) {
				writeLog(LOG_LV_DEBUG, "addFilter UUID = " + uuid, null);
			}

			// Définir uniquement des UUID que je veux
			beaconManager.addFilter(new Filters.CustomFilter() {
				@Override
				public Boolean apply(AdvertisingPackage advertisingPackage) {
					String uuid_actual = advertisingPackage.getProximityUUID().toString();
					for (String uuid : mUUIDs) {
						if (uuid_actual.equalsIgnoreCase(uuid) == true) {
							return true;
						}
					}
					return false;
				}
			});

			beaconManager.setBeaconActivityCheckConfiguration(BeaconActivityCheckConfiguration.DEFAULT);
			beaconManager.setForceScanConfiguration(ForceScanConfiguration.DEFAULT);

			beaconManager.setMonitorPeriod(MonitorPeriod.MINIMAL);

			// Smooths RSSI with a limited-mean calculator whose argument is 5.
			beaconManager.setRssiCalculator(RssiCalculators.newLimitedMeanRssiCalculator(5));
			// checkBeacon scans the whole list for its minimum, so it does not depend on this sort
			// order.
			beaconManager.setDistanceSort(BeaconDevice.DistanceSort.ASC);

			// In background mode, only onBeaconsUpdated feeds checkBeacon; the other monitoring
			// events do nothing.
			beaconManager.registerMonitoringListener(new BeaconManager.MonitoringListener() {
				@Override
				public void onMonitorStart() {
				}

				@Override
				public void onMonitorStop() {
				}

				@Override
				public void onRegionEntered(Region region) {
				}

				@Override
				public void onRegionAbandoned(Region region) {
				}

				@Override
				public void onBeaconAppeared(Region region, BeaconDevice beaconDevice) {
				}

				@Override
				public void onBeaconsUpdated(Region region, List<BeaconDevice> beacons) {
					writeLog(LOG_LV_DEBUG, "onBeaconsUpdated = " + beacons.size(), null);
					checkBeacon(beacons);
				}
			});


			beaconManager.registerRangingListener(new BeaconManager.RangingListener() {
				@Override
				public void onBeaconsDiscovered(Region region, List<BeaconDevice> beacons) {
					writeLog(LOG_LV_DEBUG, "onBeaconsDiscovered = " + beacons.size(), null);
					checkBeacon(beacons);
				}
			});

			mContext = context;
			// stopBeaconScan sets the receiver to null, so the next start after a stop creates a
			// new one.
			if (mReceiver == null) {
				mReceiver = new BluetoothStateReceiver();
			}

			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			mContext.registerReceiver(mReceiver, filter);

			// Set before connect so that the bind callback finds it true unless a stop came in
			// between.
			isScan = true;
			connect();
		}

	}

	/**
	 * Only clears the flag and the receiver; the manager stays bound until disconnect runs, either
	 * here through Dispose or later through a callback that sees isScan false.
	 */
	public void stopBeaconScan() {
		isScan = false;

		try {
			if (mContext != null && mReceiver != null) {
				mContext.unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
			writeLog(LOG_LV_ERROR, "unregisterReceiver error", null);
		}
		mReceiver = null;
	}

	public void setUUIDs(List<String> uuids) {
		mUUIDs = uuids;
	}

	/**
	 * Restarts only when a manager is bound; otherwise the new mode applies at the next
	 * startBeaconScan.
	 */
	public void setScanType(boolean foreground) {
		isForeground = foreground;
		if (beaconManager != null) {
			if (beaconManager.isConnected()) {
				stopBeaconScan();
				startBeaconScan(mContext);
			}
		}
	}


	/**
	 * Requires beaconManager to be non-null. If the service is already bound, scanning starts at
	 * once; otherwise it starts in onServiceBound. Either way it is torn down again if isScan has
	 * turned false meanwhile.
	 */
	private void connect() {
		if (beaconManager.isConnected()) {
			try {
				if (isForeground) {
					beaconManager.startRanging();
				} else {
					beaconManager.startMonitoring();
				}

				if (isScan == false) {
					stopBeaconScan();
					disconnect();
				}
			} catch (Exception e) {
				writeLog(LOG_LV_ERROR, "", e);
			}
		} else {
			try {
				beaconManager.connect(new OnServiceBoundListener() {
					@Override
					public void onServiceBound() {
						try {
							if (isForeground) {
								beaconManager.startRanging();
							} else {
								beaconManager.startMonitoring();
							}

							if (isScan == false) {
								stopBeaconScan();
								disconnect();
							}
						} catch (Exception e) {
							writeLog(LOG_LV_ERROR, "", e);
						}
					}
				});
			} catch (Exception e) {
				writeLog(LOG_LV_ERROR, "", e);
			}
		}
	}

	/**
	 * beaconManager is set to null even when disconnect throws, so later null checks treat the
	 * scan as released.
	 */
	private void disconnect() {
		try {
			if (beaconManager != null) {
				beaconManager.disconnect();
			}
		} catch (Exception e) {
			writeLog(LOG_LV_ERROR, "disconnect error", null);
		}
		beaconManager = null;
	}

	/**
	 * When scanning has stopped, the next beacon callback releases the manager; an empty or null
	 * list is ignored.
	 */
	private void checkBeacon(List<BeaconDevice> beacons) {
		if (isScan == false) {
			disconnect();
		} else if (beacons == null || beacons.size() == 0) {
			return;
		} else {
			// beacons = 直接距離
			// min beacon
			BeaconDevice min_beacon = null;
			// -1 marks "nothing chosen yet". The first candidate is always taken, and a later one
			// replaces it only when its accuracy is strictly smaller, so ties keep the earlier
			// beacon. For example, accuracies 2.5, 0.8, 0.8 pick the second beacon. A negative
			// accuracy leaves the marker below zero, so the next candidate is taken whatever its
			// value: -1, 3.0 picks 3.0.
			double min_accuracy = -1.0d;

			for (int index = 0; index < beacons.size(); index++) {
				BeaconDevice candidate = beacons.get(index);
				if (min_accuracy < 0) {
					min_accuracy = candidate.getAccuracy();
					min_beacon = candidate;
				} else if (min_accuracy > candidate.getAccuracy()) {
					min_accuracy = candidate.getAccuracy();
					min_beacon = candidate;
				}
			}
			if (min_beacon != null) {
				EBPBeaconColumn beacon_data = new EBPBeaconColumn();

				// SDK proximity values map one to one; any other value becomes Unknown.
				switch (min_beacon.getProximity()) {
					case IMMEDIATE:
						beacon_data.proximity = EBPBeaconColumn.ProximityType.Immediate;
						break;
					case NEAR:
						beacon_data.proximity = EBPBeaconColumn.ProximityType.Near;
						break;
					case FAR:
						beacon_data.proximity = EBPBeaconColumn.ProximityType.Far;
						break;
					default:
						beacon_data.proximity = EBPBeaconColumn.ProximityType.Unknown;
				}

				beacon_data.uuid = min_beacon.getProximityUUID().toString();

				// Major and minor are stored as decimal strings, for example 12 becomes "12".
				beacon_data.major = String.format("%d", min_beacon.getMajor());
				beacon_data.minor = String.format("%d", min_beacon.getMinor());
				beacon_data.power = min_beacon.getTxPower();
				beacon_data.accuracy = min_beacon.getAccuracy();

				// 不要かもしれない カラム
				beacon_data.macaddress = min_beacon.getAddress();
				beacon_data.localName = min_beacon.getName();
				beacon_data.moduleId = min_beacon.getBeaconUniqueId();
				beacon_data.firmwareVersion = String.format("%d", min_beacon.getFirmwareVersion());
				beacon_data.rssi = min_beacon.getRssi();

				beacon_data.batteryLevel = min_beacon.getBatteryPower();


				// Each callback builds a new column object, so the listener never sees an earlier
				// report changed.
				if (mListener != null) {
					mListener.didUpdate(beacon_data);
				}

			}
		}
	}

	/**
	 * Only STATE_TURNING_OFF takes action; the other states are only logged.
	 */
	public class BluetoothStateReceiver extends BroadcastReceiver {
		public BluetoothStateReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which matches none of the adapter state cases.
			final int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
			writeLog(LOG_LV_DEBUG, "BluetoothStateReceiver state = " + state, null);

			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					writeLog(LOG_LV_DEBUG, "BluetoothStateReceiver STATE_OFF", null);
					break;
				case BluetoothAdapter.STATE_ON:
					writeLog(LOG_LV_DEBUG, "BluetoothStateReceiver STATE_ON", null);
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					writeLog(LOG_LV_DEBUG, "BluetoothStateReceiver STATE_TURNING_ON", null);
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					writeLog(LOG_LV_DEBUG, "BluetoothStateReceiver STATE_TURNING_OFF", null);

					stopBeaconScan();
					disconnect();
					break;
			}
		}
	}

	// =============================================================================================
	// ログ関係


	private final static int LOG_LV_DEBUG = 0;
	/**
	 * Only these two levels print anything; any other value is dropped by writeLog.
	 */
	private final static int LOG_LV_ERROR = -1;

	/***
	 * ログの出力をこの1カ所で
	 *
	 * @param level ログのレベル
	 * @param info  ログ内容
	 * @param ex    例外
	 */
	private void writeLog(int level, String info, Exception ex) {
		// Debug output goes to verbose. At error level, a given exception replaces info with the
		// exception's own message.
		if (level == LOG_LV_DEBUG) {
			if (ex != null) {
				Log.v("EBPBeaconScan", info, ex);
			} else {
				Log.v("EBPBeaconScan", info);
			}
		} else if (level == LOG_LV_ERROR) {
			if (ex != null) {
				Log.e("EBPBeaconScan", ex.getLocalizedMessage(), ex);
			} else {
				Log.e("EBPBeaconScan", info);
			}
		}
	}

}
