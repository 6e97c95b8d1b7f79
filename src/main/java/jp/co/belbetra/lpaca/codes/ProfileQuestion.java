/*
 * Numbers the four profile questions; fromCode maps an int back through a map built at class load
 * and returns null for any code outside 2 to 5, such as 0 or 1.
 */
package jp.co.belbetra.lpaca.codes;

import java.util.HashMap;
import java.util.Map;

public enum ProfileQuestion {
    GENDER(2)
    , AGE(3)
    , PLACE(4)
    , GENRE(5)
    ;

    public final int code;

    static final Map<Integer, ProfileQuestion> lookup = new HashMap<Integer, ProfileQuestion>();
    static {
        for (ProfileQuestion e : values()) {
            lookup.put(e.code, e);
        }
    }

    private ProfileQuestion(int code) {
        this.code = code;
    }

    public static ProfileQuestion fromCode(int code) {
        return lookup.containsKey(code) ? lookup.get(code) : null;
    }
}
