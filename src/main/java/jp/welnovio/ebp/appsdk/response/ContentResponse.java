package jp.welnovio.ebp.appsdk.response;

import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPContent;

/**
 * ContentResponse
 *
 */
public class ContentResponse extends BaseResponse {
	/** serialVersionUID */
	private static final long serialVersionUID = -1154013592551678943L;
	/** コンテンツリスト */
	private List<EBPContent> contents;

	/**
	 * @return the contents
	 */
	public List<EBPContent> getContents() {
		// Null is returned when the list was never set; there is no empty-list default here.
		return contents;
	}

	/**
	 * @param contents
	 *            the contents to set
	 */
	public void setContents(List<EBPContent> contents) {
		// The list is stored as given, so later changes to the caller's list show here.
		this.contents = contents;
	}

}
