package jp.welnovio.ebp.appsdk.request;

import java.io.Serializable;

import jp.welnovio.ebp.appsdk.util.Utility;

/**
 * BaseRequest
 * 
 */
public class BaseRequest implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -59471266493125170L;

	/** 基点時刻 + 有効期間 */
	private Integer t;

	/** 検証値 */
	private String digest;

	/** アプリキー */
	private String appKey;

	/**
	 * コンストラクタ
	 */
	public BaseRequest() {
	}

	/**
	 * コンストラクタ
	 *
	 */
	public BaseRequest(String aAppKey) {
		// Only the app key is set here; t and digest stay null until makeDigest is called.
		appKey = aAppKey;
	}

	/**
	 * @return the appKey
	 */
	public String getAppKey() {
		return appKey;
	}

	/**
	 * @return the t
	 */
	public Integer getT() {
		return t;
	}

	/**
	 * @return the digest
	 */
	public String getDigest() {
		return digest;
	}

	/**
	 * @param appKey
	 *            the appKey to set
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * @param t
	 *            the t to set
	 */
	public void setT(Integer t) {
		this.t = t;
	}

	/**
	 * @param digest
	 *            the digest to set
	 */
	public void setDigest(String digest) {
		this.digest = digest;
	}

	/**
	 * アプリキーと指定値から t と検証値を算出して設定する。
	 *
	 * @param skey
	 */
	public void makeDigest(String skey) {

		// makeDigest must run before getResult, because the digest is read back from the static
		// Utility after t is computed, so the two calls must stay in this order.
		setT(Utility.makeDigest(appKey, skey));
		setDigest(Utility.getResult());
	}
}
