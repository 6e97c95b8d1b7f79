/*
 * Holds one beacon's details in public mutable fields; ints start at -1 or 0 and strings at "",
 * and the beacon action helper reads only beaconId.
 */
package jp.welnovio.ebp.db;

public class TEbpBeacon {

	public int _id = -1;

	public int beaconId = -1;
	public String beaconName = "";
	public String uuid = "";
	public String major = "";
	public String minor = "";
	public int proximity = 0;
	public int actions = 0;
	public int placeType = -1;

	public int facilityId = -1;
	public String latitude = "";
	public String longitude = "";

	public String macaddress = "";
	public String localName = "";
	public String moduleId = "";
	public String firmwareVersion = "";

	public int batteryLevel = -1;
	public int rssi = -1;

	public String created = "";
	public String updated = "";

}
