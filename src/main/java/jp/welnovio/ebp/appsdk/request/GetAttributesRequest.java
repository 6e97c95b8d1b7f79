package jp.welnovio.ebp.appsdk.request;

/**
 * データ取得Attribute Request
 *
 */
public class GetAttributesRequest extends BaseRequest {
	/** serialVersionUID */
	private static final long serialVersionUID = 5350277539300395650L;

	/** 言語ID設定 */
	private Integer localeId;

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
		// Null is stored as given; no check is made on the value.
		this.localeId = localeId;
	}
}
