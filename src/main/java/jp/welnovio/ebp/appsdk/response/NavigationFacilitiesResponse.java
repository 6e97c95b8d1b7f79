/*
 * A response holding a facility list of untyped objects, on top of BaseResponse.
 */
package jp.welnovio.ebp.appsdk.response;

import java.util.ArrayList;
import java.util.List;

/**
 * ナビゲーション　施設　Response
 *
 */
public class NavigationFacilitiesResponse extends BaseResponse {

	private static final long serialVersionUID = 3208944407139186435L;

	/** 施設リスト */
	private List<Object> facilities;

	/**
	 * Never returns null: on the first call while the field is null it stores and returns a new
	 * empty list, so later additions through the getter are kept. Setting null again brings back
	 * the same behaviour.
	 */
	public List<Object> getFacilities() {
		if (facilities == null) {
			facilities = new ArrayList<Object>();
		}
		return facilities;
	}

	public void setFacilities(List<Object> facilities) {
		this.facilities = facilities;
	}
}
