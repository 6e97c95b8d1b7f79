// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.http.PublicApiAccessor), written from its callers.
package com.kontakt.sdk.core.interfaces.http;

import com.kontakt.sdk.core.http.ETag;
import com.kontakt.sdk.core.http.HttpResult;

import java.util.UUID;

/** V: venue, B: beacon, A: action. */
public interface PublicApiAccessor<V, B, A> {
    HttpResult<B> getBeacon(UUID proximity, int major, int minor);

    HttpResult<B> getBeacon(UUID proximity, int major, int minor, ETag eTag);

    HttpResult<A> getAction(UUID actionId);

    HttpResult<A> getAction(UUID actionId, ETag eTag);
}
