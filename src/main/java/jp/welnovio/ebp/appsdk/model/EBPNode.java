/*
 * A serializable navigation node with a name and the ids of its facility, floor and beacon, each a
 * nullable Integer. It links to these by id only and holds no other objects, so callers resolve
 * the ids themselves.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;

/**
 * ナビゲーションノード
 *
 */
public class EBPNode implements Serializable {
	private static final long serialVersionUID = 1876632572181650306L;

	/**
	 * Null until set; toString prints null for any id not filled in.
	 */
	private Integer nodeId;
	private String nodeName;
	private Integer facilityId;
	private Integer floorId;
	private Integer beaconId;

	public Integer getNodeId() {
		return nodeId;
	}

	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public Integer getFacilityId() {
		return facilityId;
	}

	public void setFacilityId(Integer facilityId) {
		this.facilityId = facilityId;
	}

	public Integer getFloorId() {
		return floorId;
	}

	public void setFloorId(Integer floorId) {
		this.floorId = floorId;
	}

	public Integer getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(Integer beaconId) {
		this.beaconId = beaconId;
	}

	@Override
	public String toString() {
		// Prints every field in declaration order, as label:value pairs separated by spaces.
		return "nodeId:" + nodeId + " nodeName:" + nodeName + " facilityId:" + facilityId + " floorId:" + floorId + " beaconId:" + beaconId;
	}
}
