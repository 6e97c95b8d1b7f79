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
		// The field is read directly instead of through getBeacons, so this throws
		// NullPointerException when getBeacons was never called and the list was never set.
		for (EBPBeacon beacon : beacons) {
			result += beacon + " ";
		}
		result += "]";
		return result;
	}
}
