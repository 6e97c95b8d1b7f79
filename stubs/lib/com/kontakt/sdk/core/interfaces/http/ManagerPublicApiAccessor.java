// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.http.ManagerPublicApiAccessor), written from its callers.
package com.kontakt.sdk.core.interfaces.http;

import com.kontakt.sdk.core.http.ETag;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.model.IAction;
import com.kontakt.sdk.core.interfaces.model.IPublicProperty.Status;

import java.util.Set;
import java.util.UUID;

/** B: public beacon, V: public venue. */
public interface ManagerPublicApiAccessor<B, V> {
    HttpResult<B> getPublicBeacon(UUID beaconId);

    HttpResult<Set<V>> getPublicVenues();

    HttpResult<Set<V>> getPublicVenues(ETag eTag);

    HttpResult<V> getPublicVenue(UUID venueId);

    HttpResult<V> getPublicVenue(UUID venueId, ETag eTag);

    HttpResult<IAction<B>> getPublicAction(UUID actionId);

    HttpResult<IAction<B>> getPublicAction(UUID actionId, ETag eTag);

    HttpResult<Set<UUID>> getProximities();

    HttpResult<Set<UUID>> getProximities(ETag eTag);

    HttpResult<Set<V>> getPublicVenuesWithStatus(Status status);

    HttpResult<Set<V>> getPublicVenuesWithStatus(Status status, ETag eTag);

    int updatePublicVenueStatus(UUID venueId, Status status, String reason);

    int sendVenueToVerification(UUID venueId);

    int deletePublicVenue(UUID publicVenueId);
}
