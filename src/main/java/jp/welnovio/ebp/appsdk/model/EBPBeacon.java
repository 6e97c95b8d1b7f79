package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;

/**
 * EBPBeacon
 *
 */
public class EBPBeacon implements Serializable {
	/** serialVersionUID */
	private static final long serialVersionUID = 6781655625263817909L;

	/** BeaconID */
	private Integer beaconId;
	/** BeaconName */
	private String beaconName;
	/** UUID */
	private String uuid;
	/** Major */
	private String major;
	/** Minor */
	private String minor;
	/** 信号強度 */
	private Integer proximity;
	/** Action */
	private Integer actions;
	/** Beacon位置種別 */
	private Integer placeType;
	/** 施設ID */
	private Integer facilityId;
	/** ローカル名 */
	private String localName;
	/** モジュールID */
	private String moduleId;

	/**
	 * BeaconIdを取得する。
	 * 
	 * @return BeaconId
	 */
	public Integer getBeaconId() {
		// Every field is a boxed type or String, so any getter returns null for a value never set.
		return beaconId;
	}

	/**
	 * BeaconNameを取得する。
	 * 
	 * @return BeaconName
	 */
	public String getBeaconName() {
		return beaconName;
	}

	/**
	 * UUIDを取得する。
	 * 
	 * @return uuid
	 */
	public String getUuid() {
		// Null is returned when the response carried no UUID.
		return uuid;
	}

	/**
	 * majorを取得する。
	 * 
	 * @return major
	 */
	public String getMajor() {
		// Major is kept as a String, not a number.
		return major;
	}

	/**
	 * minorを取得する。
	 * 
	 * @return minor
	 */
	public String getMinor() {
		// Minor is kept as a String, not a number.
		return minor;

	}

	/**
	 * 信号強度を取得する
	 * 
	 * @return 信号強度.
	 */
	public Integer getProximity() {
		// The field is an Integer; null is returned when the response carried no value.
		return proximity;
	}

	/**
	 * Actionsを取得する。
	 * 
	 * @return Actions
	 */
	public Integer getActions() {
		// The field holds a single Integer despite its plural name.
		return actions;

	}

	/**
	 * Beacon位置種別を取得する
	 * 
	 * @return Beacon位置種別
	 */
	public Integer getPlaceType() {
		// Null is returned when the response carried no location type.
		return placeType;
	}

	/**
	 * @param aBeaconId
	 *            the beaconId to set
	 */
	public void setBeaconId(Integer aBeaconId) {
		// Null is stored as given; no check is made on the ID.
		beaconId = aBeaconId;
	}

	/**
	 * @param aBeaconName
	 *            the beaconName to set
	 */
	public void setBeaconName(String aBeaconName) {
		// Setters store values as given, null included, with no checks.
		beaconName = aBeaconName;
	}

	/**
	 * uuidを設定する。
	 * 
	 * @param aUuid
	 *            uuid
	 */
	public void setUuid(String aUuid) {
		uuid = aUuid;
	}

	/**
	 * majorを設定する。
	 * 
	 * @param aMajor
	 *            the major to set
	 */
	public void setMajor(String aMajor) {
		// Major and minor are stored as text, so numeric comparisons need parsing first; "01" and
		// "1" differ as strings.
		major = aMajor;
	}

	/**
	 * minorを設定する。
	 * 
	 * @param aMinor
	 *            the minor to set
	 */
	public void setMinor(String aMinor) {
		minor = aMinor;
	}

	/**
	 * 信号強度を設定する。
	 * 
	 * @param aProximity
	 *            信号強度
	 */
	public void setProximity(Integer aProximity) {
		proximity = aProximity;
	}

	/**
	 * Actionsを設定する。
	 * 
	 * @param aActions
	 *            Actions
	 */
	public void setActions(Integer aActions) {
		actions = aActions;
	}

	/**
	 * Beacon位置種別を設定する。
	 * 
	 * @param placeType
	 *            Beacon位置種別
	 */
	public void setPlaceType(Integer placeType) {
		this.placeType = placeType;
	}

	/**
	 * facilityId, localName and moduleId follow the same plain get and set with no checks.
	 */
	public Integer getFacilityId() {
		return facilityId;
	}

	public void setFacilityId(Integer facilityId) {
		this.facilityId = facilityId;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	@Override
	public String toString() {
		// This lists all eleven fields in declaration order; unset ones print as "null".
		return "beaconId:" + beaconId + " beaconName:" + beaconName + " uuid:" + uuid + " major:" + major
				+ " minor:" + minor + " proximity:" + proximity + " actions:" + actions + " placeType:" + placeType
				+ " facilityId:" + facilityId + " localName:" + localName + " moduleId:" + moduleId;
	}
}
