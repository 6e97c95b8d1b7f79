/*
 * Maps the app's two languages to string codes; fromCode looks a code up in a map built once at
 * class load and returns null for any unknown code.
 */
package jp.co.belbetra.lpaca.codes;

import java.util.HashMap;
import java.util.Map;

public enum Language {
    JA("0")
    , EN("1")
    ;

    final String code;

    static final Map<String, Language> lookup = new HashMap<String,Language>();
    static {
        for(Language e : values()){
            lookup.put(e.code, e);
        }
    }

    private Language(String code){
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static Language fromCode(String code){
        return lookup.get(code);
    }
}
