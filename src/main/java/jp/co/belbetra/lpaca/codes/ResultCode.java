/*
 * Result codes held as strings and resolved through fromCode, which returns null for any code it
 * does not know.
 */
package jp.co.belbetra.lpaca.codes;

import java.util.HashMap;
import java.util.Map;

public enum ResultCode {
    SUCCESS("E00000")
    ,NOT_REGISTERED("E01000")
    ,INVALID_PARAMETER("E01001")
    ,NOT_REGISTERED_SESSION_ID("E01002")
    ,NOT_REGISTERED_CONTRACT("E01002")
    ,NOT_SELECTED("E02000")
    ,EXCEPT_NEW_USER("E03000")
    ,NOT_CAMPAIGN_TRRGET("E03001")
    ,NOT_REGISTERED_CAS("E03002")
    ,MAINTENANCE("E99998")
    ,OTHER_ERROR("E99999")
    ;

    final String code;

    static final Map<String, ResultCode> lookup = new HashMap<String,ResultCode>();
    static {
        for(ResultCode e : values()){
            // Two constants share the same code string, so the later put wins: fromCode of that
            // string returns NOT_REGISTERED_CONTRACT, never NOT_REGISTERED_SESSION_ID.
            lookup.put(e.code, e);
        }
    }

    private ResultCode(String code){
        this.code = code;
    }

    public static ResultCode fromCode(String code){
        return lookup.get(code);
    }

    public String getCode() {
        return code;
    }
}
