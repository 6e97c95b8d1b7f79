/*
 * Serializable result of regionOut: the UUID and device ID of the last findBeacon match, plus
 * latitude, longitude and accuracy as text, which stay null when no fix was obtained.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;

public class EBPRegionOut implements Serializable{
	
	private static final long serialVersionUID = -8405572375936236815L;
	
	private String UUID;
	private String lat;
	private String lng;
	/**
	 * Accuracy of the fix in metres as text, e.g. "20.0".
	 */
	private String errInfo;
	private String deviceId;

	public String getUUID() {
		return UUID;
	}
	
	public void setUUID(String uUID) {
		UUID = uUID;
	}
	
	public String getLat() {
		return lat;
	}
	
	public void setLat(String lat) {
		this.lat = lat;
	}
	
	public String getLng() {
		return lng;
	}
	
	public void setLng(String lng) {
		this.lng = lng;
	}
	
	public String getErrInfo() {
		return errInfo;
	}
	
	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
    
}
