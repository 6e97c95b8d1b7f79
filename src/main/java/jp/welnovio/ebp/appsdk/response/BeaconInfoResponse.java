package jp.welnovio.ebp.appsdk.response;

import java.util.ArrayList;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPBeacon;

/**
 * データ取得Beaconリスト Response
 * 
 * 
 */
public class BeaconInfoResponse extends BaseResponse {

	/** serialVersionUID */
	private static final long serialVersionUID = -1716109763483407714L;
	/** Beaconリスト */
	private List<EBPBeacon> beacons;

	/**
	 * @return the beacons
	 */
	public List<EBPBeacon> getBeacons() {
		// A null list is replaced with an empty one, so callers can always iterate over the
		// result.
		if (beacons == null) {
			beacons = new ArrayList<EBPBeacon>();
		}
		return beacons;
	}

	/**
	 * @param beacons
	 *            the beacons to set
	 */
	public void setBeacons(List<EBPBeacon> beacons) {
		this.beacons = beacons;
	}

	@Override
	public String toString() {
		// The super part is Object.toString, because BaseResponse does not override it.
		String result = super.toString();
		result += " beacons:[";
		// Read through getBeacons, so a list that was never set prints as empty.
		for (EBPBeacon beacon : getBeacons()) {
			result += beacon + " ";
		}
		result += "]";
		return result;
	}
}
