package jp.welnovio.ebp.appsdk.response;

import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPQuestion;

/**
 * データ取得DeviceQuestionAttribute Response
 * 
 *
 */
public class DeviceQuestionAttributeResponse extends BaseResponse {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 5140170538683380450L;

	/** Questionsリスト */
	private List<EBPQuestion> questions;

	/**
	 * @return the questions
	 */
	public List<EBPQuestion> getQuestions() {
		// Null is returned when the list was never set; there is no empty-list default here.
		return questions;
	}

	/**
	 * @param questions
	 *            the questions to set
	 */
	public void setQuestions(List<EBPQuestion> questions) {
		this.questions = questions;
	}

	@Override
	public String toString() {
		// The super part is Object.toString, because BaseResponse does not override it.
		String result = super.toString();
		result += " questions:[";
		// Questions that were never set print as an empty list.
		if (questions != null) {
			for (EBPQuestion question : questions) {
				result += question + " ";
			}
		}
		result += "]";
		return result;
	}
}
