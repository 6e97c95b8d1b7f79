/*
 * A request carrying one device id on top of BaseRequest; the value is stored without checking.
 */
package jp.welnovio.ebp.appsdk.request;

/**
 * デバイス情報取得 Request
 *
 */
public class DeviceInfoRequest extends BaseRequest {

	private static final long serialVersionUID = -642325891804317895L;

	private String deviceId;

	public DeviceInfoRequest(String deviceId) {
		super();
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
