/*
 * Talks to the manager routes of the REST API: creating, listing, updating, assigning and deleting
 * manager accounts. Requests are built with the inherited createRequest, run on the shared
 * httpClient against host, and mapped to Manager objects or reduced to a status code.
 * createManager, getManagers and updateManager wrap any Exception in ApiRequestException. The
 * other methods wrap only IOException. updateManager sends only the fields that pass its checks,
 * so a partially filled Manager updates just those fields.
 */
package com.kontakt.sdk.android.http;

import com.kontakt.sdk.android.data.Converter;
import com.kontakt.sdk.android.model.Manager;
import com.kontakt.sdk.core.exception.ApiRequestException;
import com.kontakt.sdk.core.util.Preconditions;
import com.kontakt.sdk.core.util.RequestParams;
import com.kontakt.sdk.core.http.ETag;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.Function;
import com.kontakt.sdk.core.interfaces.ThrowableFunction;
import com.kontakt.sdk.core.interfaces.http.ManagersApiAccessor;
import com.kontakt.sdk.core.interfaces.model.IManager.Role;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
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

import static com.kontakt.sdk.core.interfaces.model.IManager.Role.SUPERUSER;

final class ManagersApiAccessorImpl
    extends AbstractApiAccessor
    implements ManagersApiAccessor<Manager>
{
    /**
     * Passes all settings up unchanged, so requests are configured in the base class.
     */
    protected ManagersApiAccessorImpl(HttpClient httpClient, String apiKey, String apiUrl,
        int apiVersion)
    {
        super(httpClient, apiKey, apiUrl, apiVersion);
    }

    @Override
    @SneakyThrows
    public HttpResult<Manager> createManager(Manager manager)
    {
        // All four fields are sent as given, and a null role throws NullPointerException while the
        // parameters are built, before the request exists.
        final HttpRequest httpRequest = createRequest("POST", "/manager/create",
            RequestParams.param("firstName", manager.getFirstName()),
            RequestParams.param("lastName", manager.getLastName()),
            RequestParams.param("email", manager.getEmail()),
            RequestParams.param("role", manager.getRole().name()));
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            // Creation expects SC_CREATED, not SC_OK, and the returned JSON is mapped back into a
            // Manager.
            return transformJSON(httpResponse, HttpStatus.SC_CREATED,
                new Function<JSONObject, Manager>() {
                    @Override
                    public Manager apply(JSONObject json) {
                        return Manager.from(json);
                    }
                }
            );
        } catch (Exception e) {
            // The broad catch also wraps failures thrown inside transformJSON or Manager.from, not
            // just network errors.
            throw new ApiRequestException(e);
        }
    }

    @Override
    public HttpResult<Set<Manager>> getManagers()
    {
        // Delegates with a null ETag, so no cache validator is sent.
        return getManagers(null);
    }

    @Override
    @SneakyThrows
    public HttpResult<Set<Manager>> getManagers(ETag eTag)
    {
        final HttpRequest httpRequest = createRequest("GET", "/manager", eTag);
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            return transform(httpResponse, HttpStatus.SC_OK,
                new ThrowableFunction<HttpEntity, JSONArray, Exception>() {
                    @Override
                    public JSONArray apply(HttpEntity input) throws Exception {
                        return new JSONArray(EntityUtils.toString(input));
                    }
                },
                new Function<JSONArray, Set<Manager>>() {
                    @Override
                    public Set<Manager> apply(JSONArray input) {
                        final Set<Manager> managers = new HashSet<>();
                        for (int i = 0, s = input.length(); i < s; i++) {
                            try {
                                // Array elements that are not JSON objects, or that Manager.from
                                // rejects with JSONException, are skipped.
                                managers.add(Manager.from(input.getJSONObject(i)));
                            } catch (JSONException ignored) {}
                        }
                        // Callers get a read-only view, and trying to add to it throws
                        // UnsupportedOperationException.
                        return Collections.unmodifiableSet(managers);
                    }
                }
            );
        } catch (Exception e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    @SneakyThrows
    public HttpResult<Set<Manager>> getSubordinatesForManager(UUID managerId)
    {
        String route = String.format("/manager/%s/subordinate", managerId.toString());
        final HttpRequest httpRequest = createRequest("GET", route);
        try {
            final HttpResponse httpResponse = httpClient.execute(host, httpRequest);
            return transform(httpResponse, HttpStatus.SC_OK,
                new ThrowableFunction<HttpEntity, JSONArray, Exception>() {
                    @Override
                    public JSONArray apply(HttpEntity input) throws Exception {
                        return new JSONArray(EntityUtils.toString(input));
                    }
                },
                new Function<JSONArray, Set<Manager>>() {
                    @Override
                    public Set<Manager> apply(JSONArray input) {
                        // The whole array is handed to Manager.from in one call, unlike
                        // getManagers, which maps each element on its own.
                        return Manager.from(input);
                    }
                }
            );
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    @SneakyThrows
    public int updateManager(Manager manager)
    {
        // A LinkedHashSet keeps insertion order, so managerId is always the first parameter,
        // followed by whichever optional fields pass.
        final Set<NameValuePair> pairs = new LinkedHashSet<>();
        pairs.add(RequestParams.param("managerId", manager.getId().toString()));
        try {
            final String firstName = manager.getFirstName();
            // A null or empty first name makes the check throw, and the catch below swallows it,
            // so the field is left out of the update instead of failing the call.
            Preconditions.checkNotNullOrEmpty(firstName, "Manager's first name will not be updated");
            pairs.add(RequestParams.param("firstName", firstName));
        } catch (Exception ignored) {}
        try {
            final String lastName = manager.getLastName();
            // Example: a manager with an empty last name sends managerId, firstName, email and
            // role, with no lastName pair.
            Preconditions.checkNotNullOrEmpty(lastName, "Manager's last name will not be updated");
            pairs.add(RequestParams.param("lastName", lastName));
        } catch (Exception ignored) {}
        try {
            final String email = manager.getEmail();
            Preconditions.checkNotNullOrEmpty(email, "Manager's last name will not be updated");
            pairs.add(RequestParams.param("email", email));
        } catch (Exception ignored) {}
        try {
            final Role role = manager.getRole();
            // The role is sent only when it is non-null and not SUPERUSER, so this call can never
            // set a manager's role to SUPERUSER.
            Preconditions.checkArgument(role != null && role != SUPERUSER,
                "Manager's role will not be updated");
            pairs.add(RequestParams.param("role", role.name()));
        } catch (Exception ignored) {}
        final HttpRequest httpRequest = createRequest("POST", "/manager/update",
            pairs.toArray(new NameValuePair[pairs.size()]));
        try {
            // Only the status code comes back, and any execution failure becomes
            // ApiRequestException.
            return httpStatusCode(httpClient.execute(host, httpRequest));
        } catch (Exception e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    @SneakyThrows
    public int assignManagersToSupervisor(UUID supervisorId, Set<UUID> managerIds)
    {
        // The supervisorId pair goes first, followed by the pairs RequestParams.params builds from
        // managerIds under the managerId name.
        final HttpRequest httpRequest = createRequest("POST", "/manager/assign",
            Converter.concatenate(
                RequestParams.asArray(RequestParams.param("supervisorId", supervisorId.toString())),
                RequestParams.params("managerId", managerIds)));
        try {
            return httpStatusCode(httpClient.execute(host, httpRequest));
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }

    @Override
    @SneakyThrows
    public int deleteManager(UUID managerId)
    {
        final HttpRequest httpRequest = createRequest("POST", "/manager/delete",
            RequestParams.asArray(RequestParams.param("managerId", managerId.toString())));
        try {
            // Success or failure of the deletion is left to the caller to read from the returned
            // status code.
            return httpStatusCode(httpClient.execute(host, httpRequest));
        } catch (IOException e) {
            throw new ApiRequestException(e);
        }
    }
}
