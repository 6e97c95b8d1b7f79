/*
 * A serializable holder for a locale id, its default marker and its strings, with a toString for
 * logging.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;

/**
 * EBPLocale
 *
 */
public class EBPLocale implements Serializable {
	private static final long serialVersionUID = 3283504794315334565L;

	private Integer localeId;
	/**
	 * Kept as a nullable Integer exactly as set, and never read as a flag here.
	 */
	private Integer localeDefault;
	/**
	 * A single unparsed string, printed whole by toString.
	 */
	private String localeStrings;

	public Integer getLocaleId() {
		return localeId;
	}

	public void setLocaleId(Integer localeId) {
		this.localeId = localeId;
	}

	public Integer getLocaleDefault() {
		return localeDefault;
	}

	public void setLocaleDefault(Integer localeDefault) {
		this.localeDefault = localeDefault;
	}

	public String getLocaleStrings() {
		return localeStrings;
	}

	public void setLocaleStrings(String localeStrings) {
		this.localeStrings = localeStrings;
	}

	@Override
	public String toString() {
		return "localeId:" + localeId + " localeDefault:" + localeDefault + " localeStrings:" + localeStrings;
	}
}
