/*
 * Checked exception of the SDK; EBPDeviceManager.getInstance throws it when loading its properties
 * file or decrypting the key fails.
 */
package jp.welnovio.ebp.appsdk;

/**
 * SDK標準例外
 */
public class EBPException extends Exception {
    
    public EBPException() {
    }

    public EBPException(String message) {
        super(message);
    }

    public EBPException(String message, Throwable cause) {
        super(message, cause);
    }

    public EBPException(Throwable cause) {
        super(cause);
    }
}
