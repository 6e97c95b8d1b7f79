/*
 * Builds authenticated HTTPS requests to one API host, sends them on a shared HttpClient and turns
 * responses into HttpResult values for subclasses. The constructor fixes the Api-Key header and
 * the versioned Accept header, and createRequest adds both to every request; createURI and execute
 * target the same host. Responses pass through transform, which records the status code and ETag,
 * decodes the body only when the status matches the one the caller expected, and consumes the
 * entity in every case. httpStatusCode serves calls whose body is not needed.
 */
package com.kontakt.sdk.android.http;

import android.net.http.AndroidHttpClient;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.kontakt.sdk.core.exception.ApiRequestException;
import com.kontakt.sdk.core.util.HttpEntities;
import com.kontakt.sdk.core.util.RequestParams;
import com.kontakt.sdk.core.util.Preconditions;
import com.kontakt.sdk.core.http.ETag;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.Function;
import com.kontakt.sdk.core.interfaces.ThrowableFunction;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

abstract class AbstractApiAccessor implements Closeable {

  private static final String HEADER_ETAG = "ETag";
  private static final String HEADER_IF_NONE_MATCH = "If-None-Match";

  /**
   * Extensions are matched exactly against these sets, so venue images accept "jpg" while action
   * files accept "jpeg" but not "jpg".
   */
  private static final Set<String> ALLOWED_VENUE_FILE_EXTENSIONS = new HashSet<>();
  private static final Set<String> ALLOWED_ACTION_FILE_EXTENSIONS = new HashSet<>();

  static {
    ALLOWED_VENUE_FILE_EXTENSIONS.addAll(Arrays.asList("png", "gif", "jpg"));
    ALLOWED_ACTION_FILE_EXTENSIONS.addAll(Arrays.asList("txt", "png", "jpeg", "gif", "mp4", "mp3", "mpeg", "ogg", "webm"));
  }

  /**
   * Reads the whole entity as a string and parses it as one JSON object; a body that is not a JSON
   * object throws, and transform wraps that failure.
   */
  private static final ThrowableFunction<HttpEntity, JSONObject, Exception> JSON_EXTRACTOR = new ThrowableFunction<HttpEntity, JSONObject, Exception>() {
    @Override
    public JSONObject apply(HttpEntity entity) throws Exception {
      return new JSONObject(EntityUtils.toString(entity));
    }
  };

  private static final ThrowableFunction<HttpEntity, byte[], Exception> BYTE_ARRAY_EXTRACTOR = new ThrowableFunction<HttpEntity, byte[], Exception>() {
    @Override
    public byte[] apply(HttpEntity entity) throws Exception {
      return EntityUtils.toByteArray(entity);
    }
  };

  /**
   * Not final because close() clears it; every request method in the subclasses reads it directly.
   */
  protected HttpClient httpClient;

  protected final Header apiKeyHeader;
  protected final String apiKey;

  protected final Header acceptHeader;
  protected final String apiUrl;

  protected final HttpHost host;

  protected AbstractApiAccessor(HttpClient httpClient, String apiKey, String apiUrl, int apiVersion) {
    this.httpClient = httpClient;

    this.apiKey = apiKey;
    this.apiUrl = apiUrl;
    // apiUrl is used as a bare host name, and port -1 means the scheme's default port, so
    // createURI builds https URIs with apiUrl as host and the given path.
    this.host = new HttpHost(apiUrl, -1, "https");

    apiKeyHeader = RequestParams.header("Api-Key", apiKey);
    acceptHeader = RequestParams.header("Accept", String.format("application/vnd.com.kontakt+json; version=%d", apiVersion));
  }

  /**
   * The client passed to the constructor must be an AndroidHttpClient for this cast to succeed;
   * after close the field is null, so this accessor cannot send further requests.
   */
  @Override
  public void close() {
    ((AndroidHttpClient) httpClient).close();
    httpClient = null;
  }

  HttpRequest createRequest(String method, String path, NameValuePair... params) {
    return createRequest(method, path, null, params);
  }

  /**
   * With an ETag the server may answer 304 Not Modified instead of resending the body, and
   * transform then records that status with no value. RequestBuilder places the parameters: for
   * POST they become a url-encoded form body, for GET they are appended to the query string.
   */
  HttpRequest createRequest(String method, String path, ETag eTag, NameValuePair... params) {
    RequestBuilder builder = RequestBuilder.create(method).addHeader(acceptHeader).addHeader(apiKeyHeader).addParameters(params).setUri(
        createURI(path));

    if (eTag != null) {
      builder.addHeader(RequestParams.header(HEADER_IF_NONE_MATCH, eTag.getValue()));
    }

    return builder.build();
  }

  /**
   * I/O failures surface as the unchecked ApiRequestException, so callers need no checked
   * exception handling.
   */
  HttpResponse execute(HttpRequest request) {
    try {
      return httpClient.execute(host, request);
    } catch (IOException e) {
      throw new ApiRequestException(e);
    }
  }

  protected static <T> HttpResult<T> transformJSON(HttpResponse response, int expectedStatus, Function<JSONObject, T> transformer) {
    return transform(response, expectedStatus, JSON_EXTRACTOR, transformer);
  }

  protected static <T> HttpResult<T> transformByteArray(HttpResponse response, int expectedStatus, Function<byte[], T> transformer) {
    return transform(response, expectedStatus, BYTE_ARRAY_EXTRACTOR, transformer);
  }

  /**
   * Example: with expectedStatus 200 and a 404 reply, the result carries 404 and any ETag but no
   * value, and the extractor never runs. Any exception from extraction or from the transformer is
   * printed and rethrown as ApiRequestException.
   */
  protected static <K, T> HttpResult<T> transform(final HttpResponse response, int expectedStatus, ThrowableFunction<HttpEntity, K, Exception> extractor, Function<K, T> transformer) {
    try {
      HttpResult.Builder transformResult = new HttpResult.Builder<>();

      final int statusCode = response.getStatusLine().getStatusCode();
      transformResult.setStatusCode(statusCode);

      final Header etagHeader = response.getFirstHeader(HEADER_ETAG);

      if (etagHeader != null) {
        transformResult.setETag(etagHeader.getValue());
      }

      if (statusCode == expectedStatus) {
        K result = extractor.apply(response.getEntity());
        transformResult.setValue(transformer.apply(result));
      }

      return transformResult.build();
    } catch (Exception e) {
      e.printStackTrace();
      throw new ApiRequestException(e);

    } finally {
      // Runs on success and on failure alike, so the entity is fully read and the connection goes
      // back to the client.
      HttpEntities.consume(response.getEntity());
    }
  }

  protected URI createURI(String path) {
    try {
      return new URIBuilder().setScheme("https").setHost(host.toHostString()).setPath(path).build();
    } catch (URISyntaxException e) {
      throw new ApiRequestException(e);
    }
  }

  /**
   * Base64.DEFAULT breaks the output into lines, so the encoded text contains newlines that the
   * form encoding escapes.
   */
  protected String encodeToBase64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.DEFAULT);
  }

  /**
   * Null gives false, so a caller checking this with Preconditions.checkArgument rejects a missing
   * file with the same message as a wrong type. Example: a path ending in "map.png" yields "png",
   * which is accepted.
   */
  protected boolean isSupportedVenueImageType(File file) {
    if (file == null) {
      return false;
    }

    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
    return ALLOWED_VENUE_FILE_EXTENSIONS.contains(extension);
  }

  protected boolean isSupportedActionFile(File file) {
    if (file == null) {
      return false;
    }

    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
    return ALLOWED_ACTION_FILE_EXTENSIONS.contains(extension);
  }

  /**
   * Returns only the status code; the body is consumed unread in finally, even if reading the
   * status throws.
   */
  protected static int httpStatusCode(HttpResponse response) {
    Preconditions.checkNotNull(response, "Http Response is null.");

    try {
      return response.getStatusLine().getStatusCode();
    } finally {
      HttpEntities.consume(response.getEntity());
    }
  }
}
