/*
 * Wraps the public beacon, venue, action and proximity routes of a REST API, and turns each JSON
 * reply into model objects or a bare HTTP status code. Every method builds a request through the
 * inherited createRequest, runs it on the shared httpClient against host, and then does one of two
 * things. Reads pass the response, the expected status and a mapping function to transform or
 * transformJSON. Writes return httpStatusCode of the raw response. Each overload without an ETag
 * delegates with a null ETag. IOException is wrapped in ApiRequestException, and @SneakyThrows
 * lets other checked exceptions leave undeclared.
 */
package com.kontakt.sdk.android.http;

import com.kontakt.sdk.android.model.PublicBeacon;
import com.kontakt.sdk.android.model.PublicBrowserAction;
import com.kontakt.sdk.android.model.PublicContentAction;
import com.kontakt.sdk.android.model.PublicVenue;
import com.kontakt.sdk.core.exception.ApiRequestException;
import com.kontakt.sdk.core.util.RequestParams;
import com.kontakt.sdk.core.http.ETag;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.Function;
import com.kontakt.sdk.core.interfaces.ThrowableFunction;
import com.kontakt.sdk.core.interfaces.http.ManagerPublicApiAccessor;
import com.kontakt.sdk.core.interfaces.model.IAction;
import com.kontakt.sdk.core.interfaces.model.IAction.ActionType;
import com.kontakt.sdk.core.interfaces.model.IPublicProperty.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.kontakt.sdk.core.interfaces.model.IAction.ActionType.CONTENT;

/**
 * Holds no state of its own and uses only the client, host and helpers it inherits from
 * AbstractApiAccessor.
 */
final class ManagerPublicApiAccessorImpl
    extends AbstractApiAccessor
    implements ManagerPublicApiAccessor<PublicBeacon, PublicVenue>
{
    /**
     * Passes all settings up unchanged, so requests are configured in the base class.
     */
    ManagerPublicApiAccessorImpl(HttpClient httpClient, String apiKey, String apiUrl,
        int apiVersion)
    {
        super(httpClient, apiKey, apiUrl, apiVersion);
    }

    @Override
    @SneakyThrows
    public HttpResult<PublicBeacon> getPublicBeacon(UUID beaconId)
    {
        // A null beaconId throws NullPointerException here, before any request is built or sent.
        String route = String.format("/public/beacon/%s", beaconId.toString());
        // Unlike the other reads here, this request carries no ETag, since the method has no ETag
        // overload.
        final HttpRequest httpRequest = createRequest("GET", route);
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            // SC_OK is the status this read expects, and the mapper turns the JSON object into a
            // PublicBeacon.
            return transformJSON(httpResponse, HttpStatus.SC_OK,
                new Function<JSONObject, PublicBeacon>() {
                    @Override
                    public PublicBeacon apply(JSONObject json) throws JSONException {
                        return PublicBeacon.from(json);
                    }
                }
            );
        } catch (IOException e) {
            // Network failures surface as the SDK's ApiRequestException instead of a raw
            // IOException.
            throw new ApiRequestException(e);
        }
    }

    @Override
    public HttpResult<Set<PublicVenue>> getPublicVenues()
    {
        // A null ETag asks for the venues without any cache validator.
        return getPublicVenues(null);
    }

    @Override
    @SneakyThrows
    public HttpResult<Set<PublicVenue>> getPublicVenues(ETag eTag)
    {
        // Venues are listed from the same route that getPublicVenuesWithStatus filters with a
        // status parameter.
        final HttpRequest httpRequest = createRequest("GET", "/public/venue", eTag);
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            return transform(httpResponse, HttpStatus.SC_OK,
                new ThrowableFunction<HttpEntity, JSONArray, Exception>() {
                    @Override
                    public JSONArray apply(HttpEntity input) throws Exception {
                        // The whole entity body is read as one string and parsed as a JSON array,
                        // so a body that is not an array fails at this step.
                        return new JSONArray(EntityUtils.toString(input));
                    }
                },
                new Function<JSONArray, Set<PublicVenue>>() {
                    @Override
                    public Set<PublicVenue> apply(JSONArray input) {
                        final Set<PublicVenue> venues = new HashSet<>();
                        // The length is read once into s before the loop starts.
                        for (int i = 0, s = input.length(); i < s; i++) {
                            try {
                                // An element that is not an object, or that PublicVenue.from
                                // rejects with JSONException, is skipped and the rest are still
                                // mapped. Venues that are equal under the HashSet collapse into
                                // one entry.
                                venues.add(PublicVenue.from(input.getJSONObject(i)));
                            } catch (JSONException ignored) {}
                        }
                        // The set is mutable and may be smaller than the array, for example three
                        // elements with one malformed entry give two venues.
                        return venues;
                    }
                }
            );
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    public HttpResult<PublicVenue> getPublicVenue(UUID venueId)
    {
        // Delegates with a null ETag, so no cache validator is sent.
        return getPublicVenue(venueId, null);
    }

    @Override
    @SneakyThrows
    public HttpResult<PublicVenue> getPublicVenue(UUID venueId, ETag eTag)
    {
        // The venue id goes into the path, and a null id throws NullPointerException before the
        // request exists.
        String route = String.format("/public/venue/%s", venueId.toString());
        final HttpRequest httpRequest = createRequest("GET", route, eTag);
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            return transformJSON(httpResponse, HttpStatus.SC_OK,
                new Function<JSONObject, PublicVenue>() {
                    @Override
                    public PublicVenue apply(JSONObject json) throws JSONException {
                        // Only the JSONException declared by PublicVenue.from can escape this
                        // mapper.
                        return PublicVenue.from(json);
                    }
                }
            );
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    public HttpResult<IAction<PublicBeacon>> getPublicAction(UUID actionId)
    {
        // Delegates with a null ETag, so no cache validator is sent.
        return getPublicAction(actionId, null);
    }

    @Override
    @SneakyThrows
    public HttpResult<IAction<PublicBeacon>> getPublicAction(UUID actionId, ETag eTag)
    {
        String route = String.format("/public/action/%s", actionId.toString());
        // The published=true query parameter goes with every call, so this route is always asked
        // for the published form of the action.
        final HttpRequest httpRequest = createRequest("GET", route, eTag,
            RequestParams.param("published", String.valueOf(true)));
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            return transformJSON(httpResponse, HttpStatus.SC_OK,
                new Function<JSONObject, IAction<PublicBeacon>>() {
                    @Override
                    public IAction<PublicBeacon> apply(JSONObject json) {
                        try {
                            // The actionType field must be present and must match an ActionType
                            // constant name exactly. An unknown name makes valueOf throw
                            // IllegalArgumentException.
                            final ActionType actionType =
                                ActionType.valueOf(json.getString("actionType"));
                            // CONTENT yields a PublicContentAction, and every other type falls
                            // through to PublicBrowserAction.
                            return actionType == CONTENT ? PublicContentAction.from(json) :
                                PublicBrowserAction.from(json);
                        } catch (JSONException e) {
                            // Function.apply here declares no checked exception, so a missing
                            // actionType or other JSON error is rethrown as IllegalStateException.
                            throw new IllegalStateException(e);
                        }
                    }
                }
            );
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    public HttpResult<Set<UUID>> getProximities()
    {
        // Delegates with a null ETag, so no cache validator is sent.
        return getProximities(null);
    }

    @Override
    @SneakyThrows
    public HttpResult<Set<UUID>> getProximities(ETag eTag)
    {
        // This route has no /public prefix, unlike the other reads in this class.
        final HttpRequest httpRequest = createRequest("GET", "/proximities", eTag);
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            return transform(httpResponse, HttpStatus.SC_OK,
                new ThrowableFunction<HttpEntity, JSONArray, Exception>() {
                    @Override
                    public JSONArray apply(HttpEntity input) throws Exception {
                        return new JSONArray(EntityUtils.toString(input));
                    }
                },
                new Function<JSONArray, Set<UUID>>() {
                    @Override
                    public Set<UUID> apply(JSONArray input) {
                        final Set<UUID> proximities = new HashSet<>();
                        for (int i = 0, s = input.length(); i < s; i++) {
                            try {
                                // Each entry must be a string in UUID form. Non-string entries are
                                // skipped, but a malformed string makes UUID.fromString throw
                                // IllegalArgumentException, which this catch does not handle.
                                proximities.add(UUID.fromString(input.getString(i)));
                            } catch (JSONException ignored) {}
                        }
                        // Duplicate proximity strings collapse into one UUID in the set.
                        return proximities;
                    }
                }
            );
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    public HttpResult<Set<PublicVenue>> getPublicVenuesWithStatus(Status status)
    {
        // Delegates with a null ETag, so no cache validator is sent.
        return getPublicVenuesWithStatus(status, null);
    }

    @Override
    @SneakyThrows
    public HttpResult<Set<PublicVenue>> getPublicVenuesWithStatus(Status status, ETag eTag)
    {
        final HttpRequest httpRequest = createRequest("GET", "/public/venue", eTag,
            RequestParams.param("status", status.name()));
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            return transform(httpResponse, HttpStatus.SC_OK,
                new ThrowableFunction<HttpEntity, JSONArray, Exception>() {
                    @Override
                    public JSONArray apply(HttpEntity input) throws Exception {
                        return new JSONArray(EntityUtils.toString(input));
                    }
                },
                new Function<JSONArray, Set<PublicVenue>>() {
                    @Override
                    public Set<PublicVenue> apply(JSONArray input) {
                        // Same tolerant mapping as the unfiltered list: elements that fail to
                        // parse are dropped rather than failing the whole result.
                        final Set<PublicVenue> venues = new HashSet<>();
                        for (int i = 0, s = input.length(); i < s; i++) {
                            try {
                                venues.add(PublicVenue.from(input.getJSONObject(i)));
                            } catch (JSONException ignored) {}
                        }
                        return venues;
                    }
                }
            );
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    @SneakyThrows
    public int updatePublicVenueStatus(UUID venueId, Status status, String reason)
    {
        // The pairs are collected in a list because the message pair is optional.
        final List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(RequestParams.param("publicVenueId", venueId.toString()));
        pairs.add(RequestParams.param("status", status.name()));
        // The message is sent only when reason is non-null and non-empty, so null and "" both omit
        // it.
        if (reason != null && !reason.isEmpty()) {
            pairs.add(RequestParams.param("message", reason));
        }
        // The list is copied into an array sized to match, to fit createRequest's varargs form.
        final HttpRequest httpRequest = createRequest("POST", "/public/venue/update",
            pairs.toArray(new NameValuePair[pairs.size()]));
        try {
            // No body is read, and the caller gets the response status code to judge success.
            return httpStatusCode(httpClient.execute(host, httpRequest));
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    @SneakyThrows
    public int sendVenueToVerification(UUID venueId)
    {
        // The venue id is sent as a request parameter, not in the path, and this route has no
        // /public prefix.
        final HttpRequest httpRequest = createRequest("POST", "/venue/verify",
            RequestParams.param("venueId", venueId.toString()));
        try {
            return httpStatusCode(httpClient.execute(host, httpRequest));
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    @SneakyThrows
    public int deletePublicVenue(UUID publicVenueId)
    {
        // Deletion is done with POST on a dedicated route, not with an HTTP DELETE.
        final HttpRequest httpRequest = createRequest("POST", "/public/venue/delete",
            RequestParams.param("publicVenueId", publicVenueId.toString()));
        try {
            return httpStatusCode(httpClient.execute(host, httpRequest));
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }
}
