package jp.welnovio.ebp.appsdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * EBPAttribute
 *
 */
public class EBPAttribute implements Serializable {

	/**
	 * Serialized form; changing the fields without updating this ID breaks reading earlier stored
	 * data.
	 */
	private static final long serialVersionUID = -1142664759439234923L;

	private Integer attrId;
    private List<Integer> answerId;
	
    /**
     * 属性IDの取得
     * @return 属性
     */
    public Integer getAttrId() {
        return attrId;
    }
    /**
     * 属性IDの設定
     * @param attrId 属性
     */
    public void setAttrId(Integer attrId) {
        this.attrId = attrId;
    }
    /**
     * 回答IDの取得
     * @return 回答
     */
    public List<Integer> getAnswerId() {
        // Creates and keeps a list on first access, so the getter never returns null.
        if(answerId == null){
            answerId = new ArrayList<Integer>();
        }
        return answerId;
    }
    /**
     * 回答IDの設定
     * @param answerId 回答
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
