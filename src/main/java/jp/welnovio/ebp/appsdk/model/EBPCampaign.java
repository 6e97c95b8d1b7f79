/*
 * A serializable holder for a campaign's id, name, and start and end times, with a toString for
 * logging.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;
import java.util.Date;

/**
 * EBPCampaign
 *
 */
public class EBPCampaign implements Serializable {
	private static final long serialVersionUID = -8907186339906318643L;

	private Integer campaignId;
	private String campaignName;
	/**
	 * The setters store the Date objects they are given and the getters return those same objects,
	 * so changing a returned Date changes the campaign. Nothing here checks that start comes
	 * before end.
	 */
	private Date campaignStartAt;
	private Date campaignEndAt;

	public Integer getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Integer campaignId) {
		this.campaignId = campaignId;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public Date getCampaignStartAt() {
		return campaignStartAt;
	}

	public void setCampaignStartAt(Date campaignStartAt) {
		this.campaignStartAt = campaignStartAt;
	}

	public Date getCampaignEndAt() {
		return campaignEndAt;
	}

	public void setCampaignEndAt(Date campaignEndAt) {
		this.campaignEndAt = campaignEndAt;
	}

	@Override
	public String toString() {
		// The dates print through Date.toString, in the device's default time zone.
		return "campaignId:" + campaignId + " campaignName:" + campaignName + " campaignStartAt:" + campaignStartAt + " campaignEndAt:" + campaignEndAt;
	}
}
