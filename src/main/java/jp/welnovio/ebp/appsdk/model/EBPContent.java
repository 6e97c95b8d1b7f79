/*
 * Serializable model of one content item: ID, name, description, body text, two URLs, start and
 * end dates and a type code. EBPScannerManager puts a list of these under "EBPContent" in its
 * SCAN_RESULT map. Getters and setters pass values through without checks, and toString joins all
 * fields into one line.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;
import java.util.Date;

/**
 * EBPContent
 * 
 */
public class EBPContent implements Serializable{

	/**
	 * Fixed serialization ID, so stored items stay readable while the fields keep their shape.
	 */
	private static final long serialVersionUID = 6936838163824091417L;

    private Integer contentId;
    private String contentName;
    private String contentDescription;
    private String contentContent;
    private String contentURL1;
    private String contentURL2;
    /**
     * Dates are stored by reference; a caller that changes a passed Date afterwards changes this
     * item's date as well.
     */
    private Date contentStartAt;
    private Date contentEndAt;
    /**
     * Type code as an Integer, null when not set; no meaning is given to its values here.
     */
    private Integer contentType;

	/**
	 * コンテンツIDの取得
	 * @return
	 */
    public Integer getContentId() {
		return contentId;
	}
	
    /**
     * コンテンツIDの設定
     * @param contentId コンテンツID
     */
	public void setContentId(Integer contentId) {
		this.contentId = contentId;
	}

	/**
	 * コンテンツ名の取得
	 * @return
	 */
	public String getContentName() {
		return contentName;
	}

	/**
	 * コンテンツ名の設定
	 * @param contentName コンテンツ名
	 */
	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	/**
	 * コンテンツ説明の取得
	 * @return
	 */
	public String getContentDescription() {
		return contentDescription;
	}

	/**
	 * コンテンツ説明の設定
	 * @param contentDescription コンテンツ説明
	 */
	public void setContentDescription(String contentDescription) {
		this.contentDescription = contentDescription;
	}

	/**
	 * コンテンツ本文の取得
	 * @return
	 */
	public String getContentContent() {
		return contentContent;
	}

	/**
	 * コンテンツ本文の設定
	 * @param contentContent コンテンツ本文
	 */
	public void setContentContent(String contentContent) {
		this.contentContent = contentContent;
	}

	/**
	 * コンテンツURL1の取得
	 * @return
	 */
	public String getContentURL1() {
		return contentURL1;
	}

	/**
	 * コンテンツURL1の設定
	 * @param contentURL1 コンテンツURL1
	 */
	public void setContentURL1(String contentURL1) {
		this.contentURL1 = contentURL1;
	}

	/**
	 * コンテンツURL2の取得
	 * @return
	 */
	public String getContentURL2() {
		return contentURL2;
	}

	/**
	 * コンテンツURL2の設定
	 * @param contentURL2 コンテンツURL2
	 */
	public void setContentURL2(String contentURL2) {
		this.contentURL2 = contentURL2;
	}

	/**
	 * コンテンツ開始日の取得
	 * @return
	 */
	public Date getContentStartAt() {
		return contentStartAt;
	}

	/**
	 * コンテンツ開始日の設定
	 * @param contentStartAt コンテンツ開始日
	 */
	public void setContentStartAt(Date contentStartAt) {
		this.contentStartAt = contentStartAt;
	}

	/**
	 * コンテンツ終了日の取得
	 * @return
	 */
	public Date getContentEndAt() {
		return contentEndAt;
	}

	/**
	 * コンテンツ終了日の設定
	 * @param contentEndAt コンテンツ終了日
	 */
	public void setContentEndAt(Date contentEndAt) {
		this.contentEndAt = contentEndAt;
	}

	/**
	 * コンテンツタイプの取得
	 * @return
	 */
	public Integer getContentType() {
		return contentType;
	}

	/**
	 * コンテンツタイプの設定
	 * @param contentType コンテンツタイプ
	 */
	public void setContentType(Integer contentType) {
		this.contentType = contentType;
	}
	
    @Override
    public String toString(){
        // Unset fields print as "null" and dates print through Date.toString; the start date
        // follows its label "contentStartAt" directly, e.g. "contentId:3 contentName:null ..." up
        // to "contentType:1".
        return "contentId:"+this.contentId+" contentName:"+this.contentName+" "
                           + "contentDescription:"+this.contentDescription+" "
                           + "contentContent:"+this.contentContent+" "
                           + "contentURL1:"+this.contentURL1+" "
                           + "contentURL2:"+this.contentURL2+" "
                           + "contentStartAt"+this.contentStartAt+" "
                           + "contentEndAt:"+this.contentEndAt+" "
                           + "contentType:"+this.contentType;
    }
}
