package jp.welnovio.ebp.appsdk.response;

import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPLocale;

/**
 * 言語Response
 *
 */
public class LocalesResponse extends BaseResponse {

	/** serialVersionUID */
	private static final long serialVersionUID = -8286406842209418463L;

	/** ロケールリスト */
	private List<EBPLocale> locales;

	/**
	 * @return the locales
	 */
	public List<EBPLocale> getLocales() {
		// Null is returned when the list was never set; there is no empty-list default here.
		return locales;
	}

	/**
	 * @param locales
	 *            the locales to set
	 */
	public void setLocales(List<EBPLocale> locales) {
		this.locales = locales;
	}

	@Override
	public String toString() {
		String result = super.toString();
		result += " locales:[";
		// Locales that were never set print as an empty list.
		if (locales != null) {
			for (EBPLocale Locale : locales) {
				result += Locale + " ";
			}
		}
		result += "]";
		return result;
	}
}
