/*
 * Carries a device ID and a list of action log entries as a request, on top of the app key, t and
 * digest fields inherited from BaseRequest. The constructor leaves the app key null, so it is set
 * before makeDigest reads it.
 */
package jp.welnovio.ebp.appsdk.request;

import java.util.ArrayList;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPActionLog;

/**
 * ActionLog Request
 *
 */
public class ActionLogRequest extends BaseRequest {
	private static final long serialVersionUID = -5610171252575825097L;
	private String deviceId;
	private List<EBPActionLog> actions;

	public ActionLogRequest(String deviceId, List<EBPActionLog> actions) {
		this.deviceId = deviceId;
		this.actions = actions;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public List<EBPActionLog> getActions() {
		// A null list, whether never set or set to null, is replaced by a new empty list that is
		// stored, so later calls return the same instance and additions to it are kept.
		if (actions == null) {
			actions = new ArrayList<EBPActionLog>();
		}

		return actions;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setActions(List<EBPActionLog> actions) {
		this.actions = actions;
	}
}
