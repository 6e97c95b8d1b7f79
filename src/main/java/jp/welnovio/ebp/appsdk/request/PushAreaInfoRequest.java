/*
 * A request carrying a position as latitude and longitude strings on top of BaseRequest.
 */
package jp.welnovio.ebp.appsdk.request;

/**
 * プッシュエリア Request
 *
 */
public class PushAreaInfoRequest extends BaseRequest {

	private static final long serialVersionUID = -2300124999107688119L;

	private String lat;
	private String lon;

	/**
	 * The order is latitude first, then longitude; both are stored as given, with no numeric
	 * check.
	 */
	public PushAreaInfoRequest(String lat, String lon) {
		super();
		this.lat = lat;
		this.lon = lon;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}
}
