/*
 * A serializable question made of an attribute id and its list of EBPAnswer values.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;
import java.util.List;

/**
 * EBPQuestion
 *
 */
public class EBPQuestion implements Serializable {
	private static final long serialVersionUID = -8302193421795284035L;

	private Integer attrId;
	/**
	 * The list is stored as given and is null until set. It must be a serializable List
	 * implementation for the question to serialize.
	 */
	private List<EBPAnswer> answers;

	public Integer getAttrId() {
		return attrId;
	}

	public void setAttrId(Integer attrId) {
		this.attrId = attrId;
	}

	public List<EBPAnswer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<EBPAnswer> answers) {
		this.answers = answers;
	}

	@Override
	public String toString() {
		// The list's own toString prints each answer through EBPAnswer.toString.
		return "attrId:" + attrId + " answers:" + answers;
	}
}
