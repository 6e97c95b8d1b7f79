// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.util.HttpEntities), written from its callers.
package com.kontakt.sdk.core.util;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public final class HttpEntities {
    private HttpEntities() {
    }

    /** Reads the rest of the entity's content so its connection can be reused. */
    public static void consume(HttpEntity entity) {
        EntityUtils.consumeQuietly(entity);
    }
}
