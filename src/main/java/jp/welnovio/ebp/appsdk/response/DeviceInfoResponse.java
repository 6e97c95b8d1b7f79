package jp.welnovio.ebp.appsdk.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPAttribute;

/**
 * データ取得DeviceInfo Response
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceInfoResponse extends BaseResponse {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 915478052974529183L;

	/** デバイスID */
	private String deviceId;

	/** 属性リスト */
	private List<EBPAttribute> attributes;

	/** デバイストークン */
	private String deviceToken;
	
	/** UUID */
	@JsonProperty("UUID")
	private String UUID;
	
	/**
	 * @return the deviceName
	 */
	public String getDeviceName() {
		// @JsonIgnoreProperties(ignoreUnknown=true) on the class lets deserialization skip
		// response keys that have no matching property.
		return deviceName;
	}


	/** デバイス名称 */
	private String deviceName;

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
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
	 * @return the deviceToken
	 */
	public String getDeviceToken() {
		// Null is returned when the response carried no device token.
		return deviceToken;
	}


	/**
	 * @param deviceToken
	 *            the deviceToken to set
	 */
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	/**
	 * UUIDを取得する。
	 * 
	 * @return UUID
	 */

	public String getUUID() {
		// The field and its JSON key are both "UUID" because of @JsonProperty on the field.
		return UUID;
	}

	/**
	 * UUIDを設定する。
	 * 
	 * @param UUID
	 *            UUID
	 */
	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	/**
	 * @param deviceName
	 *            the deviceName to set
	 */
	public void setDeviceName(String deviceName) {
		// Null is stored as given; no check is made on the name.
		this.deviceName = deviceName;
	}

	/**
	 * @return the attributes
	 */
	public List<EBPAttribute> getAttributes() {
		// Null is returned when the list was never set; there is no empty-list default here.
		return attributes;
	}

	/**
	 * @param attributes
	 *            the attributes to set
	 */
	public void setAttributes(List<EBPAttribute> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		// The UUID and the result fields are not added beyond what Object.toString from the super
		// call gives.
		String result = super.toString();
		result += " deviceId:" + deviceId;
		result += " deviceToken:" + deviceToken;
		result += " deviceName:" + deviceName;
		result += " Attributes:[";
		// Attributes that were never set print as an empty list.
		if (attributes != null) {
			for (EBPAttribute attr : attributes) {
				result += attr + " ";
			}
		}
		result += "]";
		return result;
	}
}
