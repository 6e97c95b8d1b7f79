package jp.welnovio.ebp.appsdk.request;

/**
 * データ取得Contents Request 
 * 
 *
 */
public class GetContentsRequest extends BaseRequest {
	/** serialVersionUID */
	private static final long serialVersionUID = -3690723015068471576L;
	/** デバイスID */
	private String deviceId;
	/** BeaconID */
	private Integer beaconId;
	/** 言語ID設定 */
	private Integer localeId;

	/**
	 * デバイスIDを取得する。
	 * 
	 * @return デバイスID
	 */
	public String getDeviceId() {
		// Null is returned when setDeviceId was never called, because there is no constructor that
		// sets it.
		return deviceId;
	}

	/**
	 * デバイスIDを設定する。
	 * 
	 * @param aDeviceId
	 *            デバイスID
	 */
	public void setDeviceId(String aDeviceId) {
		deviceId = aDeviceId;
	}

	/**
	 * @return the beaconId
	 */
	public Integer getBeaconId() {
		// Null is returned when setBeaconId was never called.
		return beaconId;
	}

	/**
	 * @param beaconId
	 *            the beaconId to set
	 */
	public void setBeaconId(Integer beaconId) {
		this.beaconId = beaconId;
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
