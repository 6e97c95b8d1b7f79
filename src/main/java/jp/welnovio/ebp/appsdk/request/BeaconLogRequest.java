package jp.welnovio.ebp.appsdk.request;

import java.util.ArrayList;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPBeaconLog;

/**
 * BeaconLog Request
 * 
 *
 */
public class BeaconLogRequest extends BaseRequest {
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -7556856334553937164L;
	private String deviceId;
	private List<EBPBeaconLog> beacons;

	/**
	 * The no-argument constructor leaves deviceId and beacons null; getBeacons fills in an empty
	 * list on first read.
	 */
	public BeaconLogRequest() {

	}

	public BeaconLogRequest(String deviceId, List<EBPBeaconLog> beacons) {
		this.deviceId = deviceId;
		this.beacons = beacons;
	}

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @param deviceId
	 *            the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @return the Beacons
	 */
	public List<EBPBeaconLog> getBeacons() {
		// A null list is replaced with an empty one, so callers can always add to the returned
		// list.
		if (beacons == null) {
			beacons = new ArrayList<EBPBeaconLog>();
		}

		return beacons;
	}

	/**
	 * @param Beacons
	 *            the Beacons to set
	 */
	public void setBeacons(List<EBPBeaconLog> Beacons) {
		// Passing null is allowed; the next getBeacons call replaces it with an empty list.
		this.beacons = Beacons;
	}

}
