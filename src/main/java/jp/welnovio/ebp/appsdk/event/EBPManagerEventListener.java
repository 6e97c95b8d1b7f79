/*
 * Callback interface whose result method receives an EBPManagerEvent.
 */
package jp.welnovio.ebp.appsdk.event;

import java.util.EventListener;

/**
 * EBPManagerEventListener
 * 
 */
public interface EBPManagerEventListener extends EventListener{
    public abstract void result(EBPManagerEvent event);
}
