/*
 * Recommendation kinds keyed by code string; fromCode returns OTHER for unknown codes, and the
 * empty string also maps to OTHER, so the result is never null.
 */
package jp.co.belbetra.lpaca.codes;

import java.util.HashMap;
import java.util.Map;

public enum RecommendType {
    STORE_IN("storein")
    , RECOMMEND("recommend")
    , SPECIAL("special")
    , AUDITION("audition")
    , OTHER("")
    ;

    private final String code;

    static final Map<String, RecommendType> lookup = new HashMap<String,RecommendType>();
    static {
        for(RecommendType e : values()){
            lookup.put(e.code, e);
        }
    }

    private RecommendType(String code){
        this.code = code;
    }

    public static RecommendType fromCode(String code){
        return lookup.containsKey(code) ? lookup.get(code) : RecommendType.OTHER;
    }
}
