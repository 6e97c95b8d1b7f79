/*
 * Looks up a beacon by proximity UUID, major and minor, and fetches an action by id, mapping the
 * JSON replies to Beacon, ContentAction or BrowserAction. Both reads follow the same path: build
 * with createRequest, execute on the shared httpClient against host, and map the body through
 * transformJSON with SC_OK expected. The overloads without an ETag delegate with a null ETag, and
 * IOException is wrapped in ApiRequestException.
 */
package com.kontakt.sdk.android.http;

import com.kontakt.sdk.android.model.Beacon;
import com.kontakt.sdk.android.model.BrowserAction;
import com.kontakt.sdk.android.model.ContentAction;
import com.kontakt.sdk.android.model.Venue;
import com.kontakt.sdk.core.exception.ApiRequestException;
import com.kontakt.sdk.core.util.JsonUtils;
import com.kontakt.sdk.core.util.Preconditions;
import com.kontakt.sdk.core.util.RequestParams;
import com.kontakt.sdk.core.http.ETag;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.Function;
import com.kontakt.sdk.core.interfaces.http.PublicApiAccessor;
import com.kontakt.sdk.core.interfaces.model.IAction;
import com.kontakt.sdk.core.interfaces.model.IAction.ActionType;

import java.io.IOException;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import static com.kontakt.sdk.core.interfaces.model.IAction.ActionType.CONTENT;

final class PublicApiAccessorImpl
    extends AbstractApiAccessor
    implements PublicApiAccessor<Venue, Beacon, IAction<Beacon>>
{
    /**
     * Passes all settings up unchanged, so requests are configured in the base class.
     */
    protected PublicApiAccessorImpl(HttpClient httpClient, String apiKey, String apiUrl,
        int apiVersion)
    {
        super(httpClient, apiKey, apiUrl, apiVersion);
    }

    @Override
    public HttpResult<Beacon> getBeacon(UUID proximity, int major, int minor)
    {
        // Delegates with a null ETag, so no cache validator is sent.
        return getBeacon(proximity, major, minor, null);
    }

    @Override
    @SneakyThrows
    public HttpResult<Beacon> getBeacon(UUID proximity, int major, int minor, ETag eTag)
    {
        // The beacon is found by query parameters, not by path. Major and minor are sent as
        // decimal strings, for example major 1 and minor 42 become "1" and "42".
        final HttpRequest httpRequest = createRequest("GET", "/beacon", eTag,
            RequestParams.param("proximity", proximity.toString()),
            RequestParams.param("major", String.valueOf(major)),
            RequestParams.param("minor", String.valueOf(minor)));
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            return transformJSON(httpResponse, HttpStatus.SC_OK,
                new Function<JSONObject, Beacon>() {
                    @Override
                    public Beacon apply(JSONObject json) {
                        return Beacon.from(json, true);
                    }
                }
            );
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    public HttpResult<IAction<Beacon>> getAction(UUID actionId)
    {
        return getAction(actionId, null);
    }

    @Override
    @SneakyThrows
    public HttpResult<IAction<Beacon>> getAction(UUID actionId, ETag eTag)
    {
        // The action id is put into the path, so a null id throws NullPointerException before any
        // request is sent.
        final HttpRequest httpRequest = createRequest("GET",
            String.format("/action/%s", actionId.toString()), eTag);
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            return transformJSON(httpResponse, HttpStatus.SC_OK,
                new Function<JSONObject, IAction<Beacon>>() {
                    @Override
                    public IAction<Beacon> apply(JSONObject json) throws JSONException {
                        // The action type is read through JsonUtils and checked for emptiness
                        // before valueOf, so an empty value fails the check instead of reaching
                        // valueOf.
                        final String actionType = JsonUtils.getString(json, "actionType");
                        Preconditions.checkArgument(!actionType.isEmpty(), "Action Type is empty");
                        // A non-empty name that matches no ActionType constant makes valueOf throw
                        // IllegalArgumentException.
                        final ActionType type = ActionType.valueOf(actionType);
                        // CONTENT builds a ContentAction, and every other type builds a
                        // BrowserAction.
                        return type == CONTENT ? ContentAction.from(json, true, null) :
                            BrowserAction.from(json, true);
                    }
                }
            );
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }
}
