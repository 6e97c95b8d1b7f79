/*
 * Contract for models that supply concatenated field text for digesting.
 */
package jp.welnovio.ebp.appsdk.model;

public interface IModel {
	
    /**
     * ダイジェストを生成するためのフィールド群を連結した文字列の取得
     * @return ダイジェストを生成するためのフィールド群を連結した文字列
     */
    public String makeStringForDigest();

}
