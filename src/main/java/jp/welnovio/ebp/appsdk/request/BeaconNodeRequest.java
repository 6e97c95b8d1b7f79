/*
 * A request carrying one beacon id on top of BaseRequest; the constructor sets the id and the
 * setter can change it later.
 */
package jp.welnovio.ebp.appsdk.request;

/**
 * BeaconNode Request
 *
 */
public class BeaconNodeRequest extends BaseRequest {

	private static final long serialVersionUID = 8015438652368264128L;

	/**
	 * A nullable Integer; the constructor stores it without checking.
	 */
	private Integer beaconId;

	public BeaconNodeRequest(Integer beaconId) {
		super();
		this.beaconId = beaconId;
	}

	public Integer getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(Integer beaconId) {
		this.beaconId = beaconId;
	}
}
