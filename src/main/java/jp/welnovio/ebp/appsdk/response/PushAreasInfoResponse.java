/*
 * Response that adds a list of EBPPushArea items to BaseResponse, and toString appends each area,
 * followed by a space, after the base text.
 */
package jp.welnovio.ebp.appsdk.response;

import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPPushArea;

public class PushAreasInfoResponse extends BaseResponse {
	@Override
	public String toString() {
		String ret = super.toString();

		ret += " areas:[";
		// When no list was set, the loop is skipped and the text ends in " areas:[]".
		if (areas != null) {
			for (EBPPushArea area : areas) {
				ret += area + " ";
			}
		}
		ret += "]";

		return ret;
	}

	private List <EBPPushArea> areas;

	public List<EBPPushArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EBPPushArea> areas) {
		this.areas = areas;
	}

	private static final long serialVersionUID = -6044912119839208558L;
}
