/*
 * Holds the navigation nodes returned by the server along with the result code and message from
 * BaseResponse. getNodes replaces a null list with a new empty list and keeps it.
 */
package jp.welnovio.ebp.appsdk.response;

import java.util.ArrayList;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPNode;

/**
 * ナビゲーション　ノード　Response
 * 
 *
 */
public class NavigationNodeResponse extends BaseResponse {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1981212375127747280L;

	/**
	 * Nodes
	 */
	private List<EBPNode> nodes;

	/**
	 * @return the Nodes
	 */
	public List<EBPNode> getNodes() {
		if (nodes == null) {
			nodes = new ArrayList<EBPNode>();
		}
		return nodes;
	}

	/**
	 * @param nodes
	 *            the Nodes to set
	 */
	public void setNodes(List<EBPNode> nodes) {
		this.nodes = nodes;
	}

	@Override
	public String toString() {
		// The prefix comes from Object.toString, because BaseResponse does not override it, so it
		// shows the class name and hash code.
		String result = super.toString();
		result += " nodes:[";
		for (EBPNode node : nodes) {
			result += node + " ";
		}
		result += "]";
		return result;
	}
}
