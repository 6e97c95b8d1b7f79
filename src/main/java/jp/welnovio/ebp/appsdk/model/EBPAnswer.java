/*
 * A serializable holder for one answer's id and text, kept in EBPQuestion's answer list, with a
 * toString for logging.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;

/**
 * EBPAnswer
 *
 */
public class EBPAnswer implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized answers readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 4590918294016240934L;

	private Integer answerId;
	private String answerBody;

	public Integer getAnswerId() {
		return answerId;
	}

	public void setAnswerId(Integer answerId) {
		this.answerId = answerId;
	}

	public String getAnswerBody() {
		return answerBody;
	}

	public void setAnswerBody(String answerBody) {
		this.answerBody = answerBody;
	}

	@Override
	public String toString() {
		return "answerId:" + answerId + " answerBody:" + answerBody;
	}
}
