/*
 * Order states keyed by code string; fromCode turns any unrecognised code into BLANK, the same
 * constant the empty string maps to, so it never returns null.
 */
package jp.co.belbetra.lpaca.codes;

import java.util.HashMap;
import java.util.Map;

public enum OrderStatus {
    RESERVE("reserve")
    , LAY_AWAY("layaway")
    , BACK_ORDER("backorder")
    , BLANK("")
    ;

    final String code;

    static final Map<String, OrderStatus> lookup = new HashMap<String, OrderStatus>();

    static {
        for (OrderStatus orderStatus : values()) {
            lookup.put(orderStatus.code, orderStatus);
        }
    }

    private OrderStatus(String code) {
        this.code = code;
    }

    public static OrderStatus fromCode(String code) {
        return lookup.containsKey(code) ? lookup.get(code) : OrderStatus.BLANK;
    }
}
