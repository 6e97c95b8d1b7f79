/*
 * A mutable, serializable record of one beacon sighting: beacon identity and type, signal
 * readings, hardware address, battery, position and timestamp. It only stores what callers set and
 * does no parsing or checking.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;

/**
 * ビーコンログモデル
 *
 */
public class EBPBeaconLog implements Serializable {
	private static final long serialVersionUID = 6733131366023003391L;

	/**
	 * The int fields default to 0, unlike the Integer fields of the other models, so an unset id
	 * cannot be told apart from id 0.
	 */
	private int beaconId;
	private String beaconName;
	private String uuid;
	private String major;
	private String minor;
	private int proximity;
	/**
	 * Accuracy and direction are kept as strings, in whatever format the caller supplies.
	 */
	private String accuracy;
	private String direction;
	private int actions;
	private int placeType;
	private String macAddress;
	/**
	 * Stored as a plain int through getButtery and setButtery, with 0 when never set.
	 */
	private int buttery;
	/**
	 * RSSI, latitude, longitude and timestamp are also plain strings, with no numeric or date
	 * checks.
	 */
	private String rssi;
	private String lat;
	private String lng;
	private String timestamp;

	public int getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(int beaconId) {
		this.beaconId = beaconId;
	}

	public String getBeaconName() {
		return beaconName;
	}

	public void setBeaconName(String beaconName) {
		this.beaconName = beaconName;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getMajor() {
		return major;
	}

	public void setMajor(String major) {
		this.major = major;
	}

	public String getMinor() {
		return minor;
	}

	public void setMinor(String minor) {
		this.minor = minor;
	}

	public int getProximity() {
		return proximity;
	}

	public void setProximity(int proximity) {
		this.proximity = proximity;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public int getActions() {
		return actions;
	}

	public void setActions(int actions) {
		this.actions = actions;
	}

	public int getPlaceType() {
		return placeType;
	}

	public void setPlaceType(int placeType) {
		this.placeType = placeType;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public int getButtery() {
		return buttery;
	}

	public void setButtery(int buttery) {
		this.buttery = buttery;
	}

	public String getRssi() {
		return rssi;
	}

	public void setRssi(String rssi) {
		this.rssi = rssi;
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

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
