/*
 * Requests navigation goal data for one facility and floor, given by the two IDs passed to the
 * constructor. The inherited app key starts null and is set separately, before makeDigest, which
 * reads it.
 */
package jp.welnovio.ebp.appsdk.request;

/**
 * ナビゲーション　ゴール　Request
 *
 */
public class NavigationGoalRequest extends BaseRequest {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -1081194640614906443L;

	/**
	 * Facility ID
	 */
	private Integer facilityId;

	/**
	 * Floor ID
	 */
	private Integer floorId;

	public NavigationGoalRequest(Integer facilityId, Integer floorId) {
		super();
		this.facilityId = facilityId;
		this.floorId = floorId;
	}

	public Integer getFacilityId() {
		return facilityId;
	}

	public void setFacilityId(Integer facilityId) {
		this.facilityId = facilityId;
	}

	public Integer getFloorId() {
		return floorId;
	}

	public void setFloorId(Integer floorId) {
		this.floorId = floorId;
	}
}
