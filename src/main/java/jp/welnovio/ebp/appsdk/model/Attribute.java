package jp.welnovio.ebp.appsdk.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 属性model
 *
 */
public class Attribute {
	
    private Integer attrId;
    private List<Integer> answerId;
	
    /**
     * 属性IDの取得
     * @return 属性ID
     */
    public Integer getAttrId() {
        return attrId;
    }
    
    /**
     * 属性IDの設定
     * @param attrId 属性ID
     */
    public void setAttrId(Integer attrId) {
        this.attrId = attrId;
    }
    
    /**
     * 回答IDの取得
     * @return 回答IDのリスト。未設定の場合は空のリストを生成して返す。
     */
    public List<Integer> getAnswerId() {
        // Creates and keeps a list on first access, so callers can add answer IDs straight into
        // it.
        if(answerId == null){
            answerId = new ArrayList<Integer>();
        }
        return answerId;
    }
    
    /**
     * 回答IDの設定
     * @param answerId 回答IDを設定。
     */
    public void setAnswerId(List<Integer> answerId) {
        this.answerId = answerId;
    }
    
    @Override
    public String toString(){
        String str = "attrId:" + this.attrId;
        // Goes through getAnswerId, so an answer list that was never set prints as none.
        for(Iterator<Integer> ite=getAnswerId().iterator(); ite.hasNext();){
        	Integer ansId = ite.next();
        	str += " answerId:" + ansId;
        }
        return str;
    }
}
