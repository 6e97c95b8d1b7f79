/*
 * One beacon_action_table row with public fields; status defaults to ACTION_STATUS_NONE (0),
 * ACTION_STATUS_NOTIFIED is 1, and _id starts at -1.
 */
package jp.welnovio.ebp.db;

public class TEbpBeaconAction {

	// アクションステータス
	public static final int ACTION_STATUS_NONE = 0;
	public static final int ACTION_STATUS_NOTIFIED = 1;

	public int _id = -1;
	public int beaconId = -1;
	public int status = ACTION_STATUS_NONE;
	public String used = "";
	public String created = "";
	public String updated = "";

}
