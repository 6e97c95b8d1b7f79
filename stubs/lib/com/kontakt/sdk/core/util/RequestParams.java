// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.util.RequestParams), written from its callers.
package com.kontakt.sdk.core.util;

import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public final class RequestParams {
    private RequestParams() {
    }

    public static Header header(String name, String value) {
        return new BasicHeader(name, value);
    }

    public static NameValuePair param(String name, String value) {
        return new BasicNameValuePair(name, value);
    }

    /** One parameter of the same name for each value (its text form). */
    public static NameValuePair[] params(String name, Collection<?> values) {
        NameValuePair[] pairs = new NameValuePair[values.size()];
        int i = 0;
        for (Object value : values) {
            pairs[i++] = param(name, String.valueOf(value));
        }
        return pairs;
    }

    public static NameValuePair[] toArray(NameValuePair... pairs) {
        return pairs;
    }

    public static NameValuePair[] asArray(NameValuePair... pairs) {
        return pairs;
    }
}
