/*
 * Implements the action endpoints: creating content or browser actions, fetching one by UUID with
 * optional ETag revalidation, replacing an action's file, deleting an action and downloading its
 * content. Each method builds a request with the inherited createRequest and sends it to the
 * shared host. It then either decodes the reply through transformJSON or transformByteArray, or
 * returns the bare status code via httpStatusCode. Both create calls share
 * createActionCreationData, which sends either a base64 file or a URL depending on the action's
 * runtime class. I/O failures are rethrown as ApiRequestException.
 */
package com.kontakt.sdk.android.http;

import com.kontakt.sdk.android.data.Converter;
import com.kontakt.sdk.android.model.Beacon;
import com.kontakt.sdk.android.model.BrowserAction;
import com.kontakt.sdk.android.model.ContentAction;
import com.kontakt.sdk.core.exception.ApiRequestException;
import com.kontakt.sdk.core.util.RequestParams;
import com.kontakt.sdk.core.util.Preconditions;
import com.kontakt.sdk.core.http.ETag;
import com.kontakt.sdk.core.http.FileData;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.Function;
import com.kontakt.sdk.core.interfaces.http.ActionsApiAccessor;
import com.kontakt.sdk.core.interfaces.model.IAction;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.json.JSONException;
import org.json.JSONObject;

final class ActionsApiAccessorImpl extends AbstractApiAccessor implements ActionsApiAccessor<ContentAction, Beacon, BrowserAction> {

    ActionsApiAccessorImpl(HttpClient httpClient, String apiKey, String apiUrl, int version) {
        super(httpClient, apiKey, apiUrl, version);
    }

    @Override
    public HttpResult<ContentAction> createAction(ContentAction action, String uniqueId) {
        // Posts uniqueId, action type, proximity and the base64 file as form fields; only a 201
        // Created reply is decoded into a ContentAction, and other statuses give a result without
        // a value.
        HttpRequest request = createRequest(HttpPost.METHOD_NAME, "/action/create", createActionCreationData(action, uniqueId));
        HttpResponse response;
        try {
            response = httpClient.execute(host, request);

        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
        return transformJSON(response, HttpStatus.SC_CREATED, new Function<JSONObject, ContentAction>() {
            @Override
            public ContentAction apply(JSONObject maybeAction) {
                return ContentAction.from(maybeAction, false);
            }
        });
    }

    @Override
    public HttpResult<BrowserAction> createAction(BrowserAction action, String uniqueId) {
        // Same flow as the content overload, but the form carries the action's url instead of a
        // file.
        HttpRequest request = createRequest(HttpPost.METHOD_NAME, "/action/create", createActionCreationData(action, uniqueId));
        HttpResponse response;
        try {
            response = httpClient.execute(host, request);

        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
        return transformJSON(response, HttpStatus.SC_CREATED, new Function<JSONObject, BrowserAction>() {

            @Override
            public BrowserAction apply(JSONObject maybeAction) {
                return BrowserAction.from(maybeAction, false);
            }
        });
    }

    @Override
    public HttpResult<IAction<Beacon>> getAction(UUID uuid) {
        return getAction(uuid, null);
    }

    @Override
    public HttpResult<IAction<Beacon>> getAction(UUID uuid, ETag eTag) {
        // Passing an ETag adds If-None-Match, so a 304 reply returns a result with that status and
        // no value; getAction(uuid) passes null to leave the header out.
        HttpRequest request = createRequest(HttpGet.METHOD_NAME,
                String.format("/action/%s", uuid.toString()), eTag);
        try {
            HttpResponse response = httpClient.execute(host, request);

            return transformJSON(response, HttpStatus.SC_OK,
                    new Function<JSONObject, IAction<Beacon>>() {
                        @Override
                        public IAction<Beacon> apply(JSONObject data) {
                            try {
                                // actionType picks the model class: "CONTENT" and "BROWSER" are
                                // decoded, and any other value gives a null value in a result that
                                // still has status 200. A missing actionType raises JSONException,
                                // rethrown as IllegalStateException and then wrapped by transform.
                                String type = data.getString("actionType");
                                if ("CONTENT".equals(type)) {
                                    return ContentAction.from(data, false);
                                }

                                if ("BROWSER".equals(type)) {
                                    return BrowserAction.from(data, false);
                                }
                            } catch (JSONException e) {
                                throw new IllegalStateException(e);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            // This catch takes every exception, including the ApiRequestException thrown by
            // transformJSON, which is wrapped once more.
            throw new ApiRequestException(e);
        }
    }

    @Override
    public int updateAction(UUID uuid, File file) {
        // Null or unsupported files fail here before any read or request; for example "clip.mp4"
        // passes and "photo.jpg" fails, because the action list has "jpeg" only.
        Preconditions.checkArgument(isSupportedActionFile(file), "File type is not supported.");

        Set<NameValuePair> params = new HashSet<>();
        try {
            params.add(RequestParams.param("actionId", uuid.toString()));
            // The whole file is read into a byte array and base64-encoded into a single form
            // field, so it is held in memory at once.
            params.add(RequestParams.param("file", encodeToBase64(Converter.convert(file))));

            // The parameters sit in a HashSet, so the order of the form fields is not fixed.
            HttpRequest request = createRequest(HttpPost.METHOD_NAME, "/action/update", params.toArray(new NameValuePair[params.size()]));
            // forms use urlencoded content.
            request.addHeader(RequestParams.header("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString()));

            HttpResponse response = httpClient.execute(host, request);

            // Only the status code is returned; the response body is discarded unread.
            return httpStatusCode(response);

        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    public int deleteAction(UUID uuid) {
        // Deletion is a POST carrying the actionId form field rather than an HTTP DELETE, and the
        // caller interprets the returned status.
        HttpRequest request = createRequest(HttpPost.METHOD_NAME, "/action/delete", RequestParams.toArray(RequestParams.param("actionId", uuid.toString())));

        try {
            HttpResponse response = httpClient.execute(host, request);
            return httpStatusCode(response);

        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    public HttpResult<FileData> getActionContent(UUID uuid) {
        // Downloads the raw body bytes; only a 200 reply becomes FileData, and any other status
        // gives a result without a value.
        HttpRequest request = createRequest(HttpGet.METHOD_NAME, String.format("/action/%s/content", uuid.toString()));

        try {
            HttpResponse response = httpClient.execute(host, request);

            return transformByteArray(response, HttpStatus.SC_OK, new Function<byte[], FileData>() {

                @Override
                public FileData apply(byte[] data) {
                    return FileData.fromBytes(data);
                }
            });
        } catch (Exception e) {
            throw new ApiRequestException(e);
        }
    }

    /**
     * Any action that is not a ContentAction is cast to BrowserAction. A content action must carry
     * file data, whose bytes are sent base64-encoded.
     */
    private NameValuePair[] createActionCreationData(IAction<Beacon> action, String uniqueId) {
        Set<NameValuePair> params = new HashSet<>();
        params.add(RequestParams.param("uniqueId", uniqueId));
        params.add(RequestParams.param("actionType", action.getType().name()));
        params.add(RequestParams.param("proximity", action.getProximity().name()));
        if (action instanceof ContentAction) {
            ContentAction contentAction = (ContentAction) action;
            params.add(RequestParams.param("file", encodeToBase64(contentAction.getFileData().getBytes())));
        } else {
            BrowserAction browserAction = (BrowserAction) action;
            params.add(RequestParams.param("url", browserAction.getUrl()));
        }
        return params.toArray(new NameValuePair[params.size()]);
    }
}
