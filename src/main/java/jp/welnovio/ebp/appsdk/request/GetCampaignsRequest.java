package jp.welnovio.ebp.appsdk.request;

/**
 * データ取得Campaigns Request
 * 
 *
 */
public class GetCampaignsRequest extends BaseRequest {
	/** serialVersionUID */
	private static final long serialVersionUID = -1157089674212783527L;
	/** デバイスID */
	private String deviceId;
	/** 言語ID設定 */
	private Integer localeId;

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		// Null is returned when setDeviceId was never called, because there is no constructor that
		// sets it.
		return deviceId;
	}

	/**
	 * @param deviceId
	 *            the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @return the localeId
	 */
	public Integer getLocaleId() {
		// Null is returned when setLocaleId was never called.
		return localeId;
	}

	/**
	 * @param localeId
	 *            the localeId to set
	 */
	public void setLocaleId(Integer localeId) {
		this.localeId = localeId;
	}
}
