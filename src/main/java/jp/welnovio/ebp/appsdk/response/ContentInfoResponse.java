package jp.welnovio.ebp.appsdk.response;

import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPContent;

/**
 * 
 * データ取得Content Response
 * 
 *
 */
public class ContentInfoResponse extends BaseResponse {
	/** serialVersionUID */
	private static final long serialVersionUID = -4481480223929077943L;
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
		this.contents = contents;
	}

	@Override
	public String toString() {
		// The super part is Object.toString, because BaseResponse does not override it.
		String result = super.toString();
		result += " contents:[";
		// Contents that were never set print as an empty list.
		if (contents != null) {
			for (EBPContent content : contents) {
				result += content + " ";
			}
		}
		result += "]";
		return result;
	}
}
