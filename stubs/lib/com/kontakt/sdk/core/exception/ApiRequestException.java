// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.exception.ApiRequestException), written from its callers.
package com.kontakt.sdk.core.exception;

public class ApiRequestException extends RuntimeException {
    public ApiRequestException(Throwable cause) {
        super(cause);
    }
}
