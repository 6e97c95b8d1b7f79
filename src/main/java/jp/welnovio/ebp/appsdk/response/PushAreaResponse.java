/*
 * Response that adds a list of EBPPushArea items to BaseResponse; getArea creates an empty list
 * when none is set, and toString appends each area after the base text.
 */
package jp.welnovio.ebp.appsdk.response;

import java.util.ArrayList;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPPushArea;

public class PushAreaResponse extends BaseResponse {
	@Override
	public String toString() {
		String ret = super.toString();
		ret += " area:[";
		for (EBPPushArea pa : area) {
			ret += pa + " ";
		}

		ret += "]";

		return ret;
	}

	private List <EBPPushArea> area;

	public List<EBPPushArea> getArea() {
		// The first read stores a new empty list, so later reads return that same list and callers
		// can add to it directly.
		if (area == null) {
			area = new ArrayList<EBPPushArea>();
		}
		return area;
	}
	public void setArea(List<EBPPushArea> area) {
		this.area = area;
	}

	private static final long serialVersionUID = 6485120296132151920L;
}
