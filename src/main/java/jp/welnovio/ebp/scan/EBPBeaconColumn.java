/*
 * Plain data holder for one reported beacon, filled field by field by the scanner; fields left
 * unset keep their starting values, which are -1 for most numbers and empty strings for text.
 */
package jp.welnovio.ebp.scan;

public class EBPBeaconColumn {

	public enum ProximityType {
		Immediate, Near, Far, Unknown
	}

	public int _id = -1;

	public String uuid = "";
	public String major = "";
	public String minor = "";
	public int power = 0;

	public String macaddress = "";
	public String localName = "";
	public String moduleId = "";
	public String firmwareVersion = "";

	public int batteryLevel = -1;
	public double rssi = -1;
	public double accuracy = -1;
	public ProximityType proximity = ProximityType.Unknown;


	/**
	 * Converts proximity to a number: Immediate is 1, Near is 2, Far is 3, and Unknown is 0.
	 */
	public int getIntProximity() {
		return (proximity == ProximityType.Immediate) ? 1 :
				(proximity == ProximityType.Near) ? 2 :
						(proximity == ProximityType.Far) ? 3 : 0;
	}

}
