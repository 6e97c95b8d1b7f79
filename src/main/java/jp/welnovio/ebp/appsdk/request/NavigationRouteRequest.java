/*
 * A request for a route between two node ids, carried on top of BaseRequest.
 */
package jp.welnovio.ebp.appsdk.request;

/**
 * ナビゲーション　経路　Request
 *
 */
public class NavigationRouteRequest extends BaseRequest {

	private static final long serialVersionUID = 3767143898820952462L;

	private Integer startNodeId;
	private Integer endNodeId;

	/**
	 * The arguments come start first, then end; both are nullable Integers and are stored
	 * unchecked.
	 */
	public NavigationRouteRequest(Integer startNodeId, Integer endNodeId) {
		super();
		this.startNodeId = startNodeId;
		this.endNodeId = endNodeId;
	}

	public Integer getStartNodeId() {
		return startNodeId;
	}

	public void setStartNodeId(Integer startNodeId) {
		this.startNodeId = startNodeId;
	}

	public Integer getEndNodeId() {
		return endNodeId;
	}

	public void setEndNodeId(Integer endNodeId) {
		this.endNodeId = endNodeId;
	}
}
