/*
 * A serializable push area: an id and name, its polygon data kept as one string, and the title and
 * body of the message tied to the area. toString prints all of them.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;

/**
 * EBPPushArea
 *
 */
public class EBPPushArea implements Serializable {
	private static final long serialVersionUID = 1739443552384596695L;

	private Integer areaId;
	private String areaName;
	/**
	 * The polygon data stays an unparsed string here, and any parsing is left to the caller.
	 */
	private String polygons;
	private String messageTitle;
	private String messageBody;

	public Integer getAreaId() {
		return areaId;
	}

	public void setAreaId(Integer areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getPolygons() {
		return polygons;
	}

	public void setPolygons(String polygons) {
		this.polygons = polygons;
	}

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	@Override
	public String toString() {
		// The full polygon string and message body are included, so the output can be long.
		return "areaId:" + areaId + " areaName:" + areaName + " polygons:" + polygons + " messageTitle:" + messageTitle + " messageBody:" + messageBody;
	}
}
