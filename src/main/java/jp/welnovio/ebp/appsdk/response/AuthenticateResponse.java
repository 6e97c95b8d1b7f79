/*
 * Holds the result of authentication as read from a response body. It carries a wait time, a list
 * of method names, three host names, a list of beacon UUIDs and four content URLs, plus the result
 * code and message from BaseResponse. The Jackson JsonProperty annotations on the UUIDs field,
 * getter and setter bind it to the JSON key "UUIDs", which Jackson's default naming would not
 * derive from the getUUIDs accessor. getUUIDs and getMethods return an empty list in place of
 * null, so callers can iterate them without checking.
 */
package jp.welnovio.ebp.appsdk.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 認証Response
 *
 */
public class AuthenticateResponse extends BaseResponse {

    /** SerialVersionUID */
    private static final long serialVersionUID = 8171280182285660876L;
    /** 待機時間 */
    private Integer waitTime;
    /** メソッド */
    private List<String> methods;
    /** BMS HostName */
    private String bmsHostName;
    /** CMS HostName */
    private String cmsHostName;
    /** CRM HostName */
    private String crmHostName;
    /** BeaconのUUID */
    @JsonProperty("UUIDs")
    private List<String> UUIDs;

    /** 画像コンテンツ利用URL */
    private String contentImageURL;
    /** テキストコンテンツ利用URL */
    private String contentTextURL;
    /** サウンドコンテンツ利用URL */
    private String contentSoundURL;
    /** マップコンテンツ利用URL */
    private String contentMapURL;

    /**
     * BeaconのUUIDリストを取得する。
     *
     * @return BeaconのUUIDリスト
     */
    @JsonProperty("UUIDs")
    public List<String> getUUIDs() {
        // The field is null when the key was absent or null in the body. The empty list made here
        // is stored, so later calls and additions share it.
        if (UUIDs == null) {
            UUIDs = new ArrayList<String>();
        }
        return UUIDs;
    }

    /**
     * 待機時間を取得する。
     *
     * @return 待機時間
     */
    public Integer getWaitTime() {
        // Returns null when the response carried no wait time, because the field is a boxed
        // Integer with no default.
        return waitTime;
    }

    /**
     * メソッドを取得する
     *
     * @return メソッド
     */
    public List<String> getMethods() {
        // Works the same way as getUUIDs: a missing or null methods list becomes a stored empty
        // list.
        if (methods == null) {
            methods = new ArrayList<String>();
        }
        return methods;
    }

    /**
     * This getter and the other two host-name getters return null when the value was omitted,
     * since no default is filled in.
     */
    public String getBmsHostName() {
        return bmsHostName;
    }

    public String getCmsHostName() {
        return cmsHostName;
    }

    public String getCrmHostName() {
        return crmHostName;
    }

    /**
     * @param UUIDs the UUIDs to set
     */
    @JsonProperty("UUIDs")
    public void setUUIDs(List<String> UUIDs) {
        // Stores the list as given, including null. getUUIDs turns a null back into an empty list
        // on the next read.
        this.UUIDs = UUIDs;
    }

    /**
     * 待機時間を設定する。
     *
     * @param aWaitTime 待機時間
     */
    public void setWaitTime(Integer aWaitTime) {
        waitTime = aWaitTime;
    }

    /**
     * メソッドを設定する。
     *
     * @param aMethods メソッド
     */
    public void setMethods(List<String> aMethods) {
        methods = aMethods;
    }

    public void setBmsHostName(String bmsHostName) {
        this.bmsHostName = bmsHostName;
    }

    public void setCmsHostName(String cmsHostName) {
        this.cmsHostName = cmsHostName;
    }

    public void setCrmHostName(String crmHostName) {
        this.crmHostName = crmHostName;
    }

    /**
     * 画像コンテンツ利用URLを取得する。
     *
     * @return 画像コンテンツURL
     */
    public String getContentImageURL() {
        return contentImageURL;
    }

    /**
     * 画像コンテンツ利用URLを設定する。
     *
     * @param contentImageURL 画像コンテンツURL
     */
    public void setContentImageURL(String contentImageURL) {
        this.contentImageURL = contentImageURL;
    }

    /**
     * テキストコンテンツ利用URLを取得する。
     *
     * @return テキストコンテンツURL
     */
    public String getContentTextURL() {
        return contentTextURL;
    }

    /**
     * テキストコンテンツ利用URLを設定する。
     *
     * @param contentTextURL テキストコンテンツURL
     */
    public void setContentTextURL(String contentTextURL) {
        this.contentTextURL = contentTextURL;
    }

    /**
     * サウンドコンテンツ利用URLを取得する。
     *
     * @return サウンドコンテンツURL
     */
    public String getContentSoundURL() {
        return contentSoundURL;
    }

    /**
     * サウンドコンテンツ利用URLを設定する。
     *
     * @param contentSoundURL サウンドコンテンツURL
     */
    public void setContentSoundURL(String contentSoundURL) {
        this.contentSoundURL = contentSoundURL;
    }

    /**
     * マップコンテンツ利用URLを取得する。
     *
     * @return マップコンテンツURL
     */
    public String getContentMapURL() {
        return contentMapURL;
    }

    /**
     * マップコンテンツ利用URLを設定する。
     *
     * @param contentMapURL マップコンテンツURL
     */
    public void setContentMapURL(String contentMapURL) {
        this.contentMapURL = contentMapURL;
    }
}
