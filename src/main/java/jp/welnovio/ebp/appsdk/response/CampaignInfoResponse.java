package jp.welnovio.ebp.appsdk.response;

import java.util.ArrayList;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPCampaign;

/**
 * データ取得Campaignリスト Response
 * 
 *
 */
public class CampaignInfoResponse extends BaseResponse {

	/** serialVersionUID */
	private static final long serialVersionUID = -3454415797046946797L;

	/** Campaignリスト */
	private List<EBPCampaign> campaigns;

	/**
	 * リストを取得
	 * 
	 * @return Campaignリスト
	 */
	public List<EBPCampaign> getCampaigns() {
		// A null list is replaced with an empty one, so callers can always iterate over the
		// result.
		if (campaigns == null) {
			campaigns = new ArrayList<EBPCampaign>();
		}
		return campaigns;
	}

	/**
	 * リストを設定
	 * 
	 * @param aCampaigns
	 *            Campaignリスト
	 */
	public void setCampaigns(List<EBPCampaign> aCampaigns) {
		// Passing null is allowed; the next getCampaigns call replaces it with an empty list.
		campaigns = aCampaigns;
	}

	@Override
	public String toString() {
		String result = super.toString();
		result += " Campaigns:[";
		// Read through getCampaigns, so a list that was never set, or set to null, prints as empty.
		for (EBPCampaign camp : getCampaigns()) {
			result += camp + " ";
		}
		result += "]";
		return result;
	}
}
