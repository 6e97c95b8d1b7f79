package jp.welnovio.ebp.appsdk.response;

import jp.welnovio.ebp.appsdk.model.EBPPushArea;

/**
 * 
 * データ取得PushAreaInfo Response
 * 
 */
public class PushAreaInfoResponse extends BaseResponse {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6044912119839208558L;
	/** 拠点領域 */
	private EBPPushArea area;

	/**
	 * @return the area
	 */
	public EBPPushArea getArea() {
		// Null is returned when the response carried no area.
		return area;
	}

	/**
	 * @param area
	 *            the area to set
	 */
	public void setArea(EBPPushArea area) {
		this.area = area;
	}

	@Override
	public String toString() {
		// The super part is Object.toString, because BaseResponse does not override it.
		String result = super.toString();
		// A null area is printed as "[null]".
		result += " area:[" + area + "]";
		return result;
	}
}
