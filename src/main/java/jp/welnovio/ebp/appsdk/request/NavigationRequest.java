/*
 * Carries a data version string as a navigation request. The inherited app key stays null until it
 * is set, and it is set before makeDigest.
 */
package jp.welnovio.ebp.appsdk.request;

/**
 * ナビゲーション Request
 *
 */
public class NavigationRequest extends BaseRequest {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3662121753168394320L;
	/** Data Version */
	private String dataVer;

	public NavigationRequest(String aDataVer) {
		dataVer = aDataVer;
	}

	public String getDataVer() {
		return dataVer;
	}

	public void setDataVer(String dataVer) {
		this.dataVer = dataVer;
	}

}
