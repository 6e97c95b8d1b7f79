package jp.welnovio.ebp.appsdk.response;

import jp.welnovio.ebp.appsdk.model.EBPNode;

/**
 * データ取得BeaconNode Response
 * 
 *
 */
public class BeaconNodeResponse extends BaseResponse {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 4785341839007067699L;

	/** Node */
	private EBPNode node;

	/**
	 * @return the node
	 */
	public EBPNode getNode() {
		return node;
	}

	/**
	 * @param node
	 *            the node to set
	 */
	public void setNode(EBPNode node) {
		this.node = node;
	}

	@Override
	public String toString() {
		// The super part is Object.toString, because BaseResponse does not override it.
		String result = super.toString();
		// A null node is printed as "null"; EBPNode.toString supplies the rest of the text.
		result += " node:" + node;

		return result;
	}
}
