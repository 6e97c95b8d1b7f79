/*
 * Holds the goal nodes returned for a navigation goal request, together with the inherited result
 * code and message. getGoals replaces a null list with a stored empty list.
 */
package jp.welnovio.ebp.appsdk.response;

import java.util.ArrayList;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPNode;

/**
 * ナビゲーション　ゴール　Response
 * 
 *
 */
public class NavigationGoalResponse extends BaseResponse {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 8972676972518845076L;

	/**
	 * goals
	 */
	private List<EBPNode> goals;

	/**
	 * @return the Goals
	 */
	public List<EBPNode> getGoals() {
		if (goals == null) {
			goals = new ArrayList<EBPNode>();
		}
		return goals;
	}

	/**
	 * @param aGoals
	 *            the Goals to set
	 */
	public void setGoals(List<EBPNode> aGoals) {
		this.goals = aGoals;
	}

	@Override
	public String toString() {
		// BaseResponse has no toString of its own, so the text starts with Object's class name and
		// hash code.
		String result = super.toString();
		result += " goals:[";
		for (EBPNode node : goals) {
			result += node + " ";
		}
		result += "]";
		return result;
	}
}
