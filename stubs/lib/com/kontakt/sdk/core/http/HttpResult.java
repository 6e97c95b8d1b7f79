// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.http.HttpResult), written from its callers.
package com.kontakt.sdk.core.http;

/** Status code, ETag and (for the expected status) the converted body of one API call. */
public final class HttpResult<T> {
    private final int statusCode;
    private final ETag eTag;
    private final T value;

    private HttpResult(Builder<T> builder) {
        this.statusCode = builder.statusCode;
        this.eTag = builder.eTag;
        this.value = builder.value;
    }

    public static final class Builder<T> {
        private int statusCode;
        private ETag eTag;
        private T value;

        public Builder<T> setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder<T> setETag(String eTag) {
            this.eTag = new ETag(eTag);
            return this;
        }

        public Builder<T> setValue(T value) {
            this.value = value;
            return this;
        }

        public HttpResult<T> build() {
            return new HttpResult<>(this);
        }
    }
}
