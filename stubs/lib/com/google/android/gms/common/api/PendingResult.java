// Stand-in for Google Play services' PendingResult (play-services-base): the stand-in's calls finish at once, so the result is there.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Runs before this returns; Play services posts it to the main thread.
        callback.onResult(result);
    }
}
