/*
 * Holds a device's registration data as a request: its ID, token, name and attribute list, plus OS
 * type, OS version, model name and locale. The app key, t and digest fields come from BaseRequest.
 * The constructor leaves the app key null, so callers set it before calling makeDigest, which
 * reads it.
 */
package jp.welnovio.ebp.appsdk.request;

import java.util.ArrayList;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPAttribute;

public class DeviceAttributeRequest extends BaseRequest {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3031007381267537484L;

	/** デバイスID */
	private String deviceId;

	/** 登録属性リスト **/
	private List<EBPAttribute> Attributes;
	/** デバイストークン */
	private String deviceToken;

	/** デバイス名称 */
	private String deviceName;

	/** Osタイプ */
	private Integer platform;

	/** Os version */
	private String sys_ver;

	/** 端末モデル名 */
	private String sys_model;

	/** 端末ロケール */
	private String locale;

	/**
	 * Sets only the ID, token, name and attribute list. Platform, sys_ver, sys_model and locale
	 * stay null until their setters are called.
	 */
	public DeviceAttributeRequest(String deviceId, String deviceToken,
			String deviceName, List<EBPAttribute> attributes) {
		this.deviceId = deviceId;
		this.Attributes = attributes;
		this.deviceToken = deviceToken;
		this.deviceName = deviceName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public List<EBPAttribute> getAttributes() {
		// A list that was never set, or was set to null, is replaced by a new empty list that is
		// kept, so the next call returns that same list.
		if (Attributes == null) {
			Attributes = new ArrayList<EBPAttribute>();
		}
		return Attributes;
	}

	public void setAttributes(List<EBPAttribute> attributes) {
		Attributes = attributes;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * OSタイプを取得する。
	 * 
	 * @return Osタイプ
	 */
	public Integer getPlatform() {
		// Returns null unless setPlatform was called, because the constructor does not set this
		// field.
		return platform;
	}

	/**
	 * OSタイプを設定する。
	 * 
	 * @param platform
	 *            Osタイプ
	 */
	public void setPlatform(Integer platform) {
		this.platform = platform;
	}

	/**
	 * Os versionを取得する。
	 * 
	 * @return Os version
	 */
	public String getSys_ver() {
		return sys_ver;
	}

	/**
	 * Os versionを設定する。
	 * 
	 * @param sys_ver
	 *            Os version
	 */
	public void setSys_ver(String sys_ver) {
		this.sys_ver = sys_ver;
	}

	/**
	 * 端末モデル名
	 * 
	 * @return sys_model
	 */
	public String getSys_model() {
		return sys_model;
	}

	/**
	 * 端末モデル名
	 * 
	 * @param sys_model
	 */
	public void setSys_model(String sys_model) {
		this.sys_model = sys_model;
	}

	/**
	 * 端末ロケールを取得する
	 * 
	 * @return 端末ロケール.
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * 端末ロケールを設定する
	 * 
	 * @param locale
	 *            端末ロケール.
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}
}
