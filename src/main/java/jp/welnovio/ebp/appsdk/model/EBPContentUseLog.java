package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;

/**
 * コンテンツ利用実績モデル
 *
 */
public class EBPContentUseLog implements Serializable{
	
	/**
	 * Serialized form; changing the fields without updating this ID breaks reading earlier stored
	 * data.
	 */
	private static final long serialVersionUID = 8656726315933151221L;

	private Integer contentId;
	
	private Integer beaconId;
	
	/**
	 * Latitude and longitude are strings, so no range or number check is made here.
	 */
	private String lat;
	
	private String lng;
	
	/**
	 * コンテンツ連携日時
	 */
	private String  useTimestamp;
	
	/**
	 * コンテンツ取得日時
	 */
	private String getTimestamp;
	
	/**
	 * コンテンツIDを取得
	 * @return
	 */
	public Integer getContentId() {
		return contentId;
	}
	
	/**
	 * コンテンツIDを設定
	 * @param contentId コンテンツID
	 */
	public void setContentId(Integer contentId) {
		this.contentId = contentId;
	}

	/**
	 * BeaconIDを取得
	 * @return
	 */
	public Integer getBeaconId() {
		return beaconId;
	}
	
	/**
	 * BeaconIDを設定 
	 * @param beaconId BeaconID
	 */
	public void setBeaconId(Integer beaconId) {
		this.beaconId = beaconId;
	}
	
	/**
	 * 緯度を取得
	 * @return
	 */
	public String getLat() {
		return lat;
	}

	/**
	 * 緯度を設定
	 * @param lat 緯度
	 */
	public void setLat(String lat) {
		this.lat = lat;
	}
	
	/**
	 * 経度を取得
	 * @return
	 */
	public String getLng() {
		return lng;
	}

	/**
	 * 経度を設定
	 * @param lng 経度
	 */
	public void setLng(String lng) {
		this.lng = lng;
	}

	/**
	 * コンテンツ連携日時を取得
	 * @return
	 */
	public String getUseTimestamp() {
		return useTimestamp;
	}

	/**
	 * コンテンツ連携日時を設定
	 * @param useTimestamp コンテンツ連携日時
	 */
	public void setUseTimestamp(String useTimestamp) {
		this.useTimestamp = useTimestamp;
	}

	/**
	 * コンテンツ取得日時を取得
	 * @return
	 */
	public String getGetTimestamp() {
		return getTimestamp;
	}

	/**
	 * コンテンツ取得日時を設定
	 * @param getTimestamp コンテンツ取得日時
	 */
	public void setGetTimestamp(String getTimestamp) {
		this.getTimestamp = getTimestamp;
	}
	
    /**
     * Fields print as "null" when they are unset.
     */
    @Override
    public String toString() {
        return "contentId:"+this.contentId+" beaconId:"+this.beaconId+" lat:"+this.lat+" lng:"+this.lng+" "
                           + "useTimestamp:"+this.useTimestamp+" getTimestamp:"+this.getTimestamp;
    }
}
