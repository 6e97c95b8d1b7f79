/*
 * Serializable holder for one action log entry: a kind ID, a key, a list of string values and a
 * timestamp kept as text. Setters store what they are given without copying, so the values list is
 * the same object the caller passed in.
 */
package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;
import java.util.List;

/**
 * EBPActionLog
 *
 */
public class EBPActionLog implements Serializable, IModel{

	/**
	 * Fixed serialization ID, so stored entries stay readable while the fields keep their shape.
	 */
	private static final long serialVersionUID = -1084469028357235089L;
	
    private Integer kind;
    private String key;
    private List<String> values;
    /**
     * The timestamp is plain text; no format is checked here.
     */
    private String timestamp;
	
	/**
     * ログ種別IDを取得します。
     * 
     * @return
     */
    public Integer getKind() {
        return kind;
    }
    
    /**
     * ログキーを取得します。
     * 
     * @return
     */
    public String getKey() {
        return key;
    }
    
    /**
     * ログ値リストを取得します
     * 
     * @return
     */
    public List<String> getValues() {
        // Returns the stored list itself, which is null when never set.
        return values;
    }
    
    /**
     * タイムスタンプを取得します。
     * 
     * @return
     */
    public String getTimestamp() {
        return timestamp;
    }
    
    /**
     * ログ種別IDを設定します。
     * 
     * @param kind
     */
    public void setKind(Integer kind) {
        this.kind = kind;
    }
    
    /**
     * ログキーを設定します。
     * 
     * @param key
     */
    public void setKey(String key) {
        this.key = key;
    }
    
    /**
     * ログ値リストを設定します。
     * 
     * @param values
     */
    public void setValues(List<String> values) {
        this.values = values;
    }
    
    /**
     * タイムスタンプを設定します。
     * 
     * @param timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * ダイジェスト用データの取得(未実装)
     */
    @Override
    public String makeStringForDigest() {
    	return null;
    }
}
