/*
 * Holds the route returned for a navigation request as a list of route entries, along with the
 * inherited result code and message. getRoute replaces a null list with a stored empty one.
 */
package jp.welnovio.ebp.appsdk.response;

import java.util.ArrayList;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPRoute;

/**
 * ナビゲーション　経路　Response
 * 
 *
 */
public class NavigationRouteResponse extends BaseResponse {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1336661330359972817L;

	private List<EBPRoute> route;

	/**
	 * @return the Route
	 */
	public List<EBPRoute> getRoute() {
		if (route == null) {
			route = new ArrayList<EBPRoute>();
		}
		return route;
	}

	/**
	 * @param route
	 *            the Route to set
	 */
	public void setRoute(List<EBPRoute> route) {
		this.route = route;
	}

	@Override
	public String toString() {
		// Because BaseResponse inherits Object's toString, this prefix is the class name followed
		// by the hash code.
		String result = super.toString();
		result += " route:[";
		for (EBPRoute data : route) {
			result += data + " ";
		}
		result += "]";
		return result;
	}
}
