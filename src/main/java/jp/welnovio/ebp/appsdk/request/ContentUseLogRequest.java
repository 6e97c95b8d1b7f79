/*
 * A request carrying a device id and a list of EBPContentUseLog entries on top of BaseRequest.
 */
package jp.welnovio.ebp.appsdk.request;

import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPContentUseLog;

/**
 * ContentUseLog Request
 *
 */
public class ContentUseLogRequest extends BaseRequest {

	private static final long serialVersionUID = -3613184595133544086L;

	private String deviceId;
	/**
	 * The list is stored by reference, so changes the caller makes to it later show up in the
	 * request.
	 */
	private List<EBPContentUseLog> contents;

	public ContentUseLogRequest(String deviceId, List<EBPContentUseLog> contents) {
		super();
		this.deviceId = deviceId;
		this.contents = contents;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public List<EBPContentUseLog> getContents() {
		return contents;
	}

	public void setContents(List<EBPContentUseLog> contents) {
		this.contents = contents;
	}
}
