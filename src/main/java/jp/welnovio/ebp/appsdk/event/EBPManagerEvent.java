/*
 * Carries a request's result or error object with its source and an EBPManagerEventType, which
 * callers check before casting the object. The two-argument constructor leaves the type null.
 */
package jp.welnovio.ebp.appsdk.event;

import java.util.EventObject;

/**
 * EBPManagerEvent
 * 
 */
public class EBPManagerEvent extends EventObject {

    private Object object;
    private EBPManagerEventType type;
    
    /**
     * コンストラクタ
     * 
     * @param source
     * @param object
     */
    public EBPManagerEvent(Object source, Object object) {
        super(source);
        this.object = object;
    }
    
    /**
     * コンストラクタ
     * 
     * @param source
     * @param type
     * @param object
     */
    public EBPManagerEvent(Object source, EBPManagerEventType type, Object object) {
        super(source);
        this.object = object;
        this.type   = type;
    }

    /**
     * Untyped payload; EBPScannerManager, for example, sends a Map for SCAN_RESULT and an
     * EBPRegionOut for REGIONOUT_RESULT.
     */
    public Object getObject() {
        return object;
    }

    public EBPManagerEventType getType() {
        return type;
    }
}
