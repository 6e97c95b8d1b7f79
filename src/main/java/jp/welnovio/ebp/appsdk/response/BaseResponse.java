package jp.welnovio.ebp.appsdk.response;

import java.io.Serializable;

/**
 * ベースResponse
 *
 */
public class BaseResponse implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1240519274674358559L;

	/** 結果コード */
	private Integer resultCode;

	/** 結果メッセージ */
	private String resultMess;

	/**
	 * 結果コードを取得する。
	 *
	 * @return 結果コード
	 */
	public Integer getResultCode() {
		// Null is returned when the response carried no result code, so callers must check before
		// unboxing or comparing with ==.
		return resultCode;
	}

	/**
	 * 結果メッセージを取得する。
	 *
	 * @return 結果メッセージ
	 */
	public String getResultMess() {
		// Null is returned when the response carried no result message.
		return resultMess;
	}

	/**
	 * 結果コードを設定する。
	 *
	 * @param aResultCode
	 *            結果コード
	 */
	public void setResultCode(Integer aResultCode) {
		// Null is stored as given; no check is made on the code.
		resultCode = aResultCode;
	}

	/**
	 * 結果メッセージを設定する。
	 *
	 * @param aResultMess
	 *            結果メッセージ
	 */
	public void setResultMess(String aResultMess) {
		resultMess = aResultMess;
	}
}
