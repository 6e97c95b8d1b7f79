/*
 * Serializable pairing of a route number with one EBPNode; toString prints both, the node through
 * its own toString or as "null".
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;

/**
 * EBPRoute
 * 
 */
public class EBPRoute implements Serializable{
	
	private static final long serialVersionUID = -1090484381569178094L;
	
	private Integer routeNo;
	private EBPNode node;
	
	public Integer getRouteNo() {
		return routeNo;
	}

	public void setRouteNo(Integer routeNo) {
		this.routeNo = routeNo;
	}

	public EBPNode getNode() {
		return node;
	}

	public void setNode(EBPNode node) {
		this.node = node;
	}
	
    @Override
    public String toString(){
        return "routeNo:"+this.routeNo+" node:"+this.node;
    }
}
