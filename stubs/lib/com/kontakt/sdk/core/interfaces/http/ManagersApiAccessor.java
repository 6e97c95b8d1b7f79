// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.http.ManagersApiAccessor), written from its callers.
package com.kontakt.sdk.core.interfaces.http;

import com.kontakt.sdk.core.http.ETag;
import com.kontakt.sdk.core.http.HttpResult;

import java.util.Set;
import java.util.UUID;

public interface ManagersApiAccessor<M> {
    HttpResult<M> createManager(M manager);

    HttpResult<Set<M>> getManagers();

    HttpResult<Set<M>> getManagers(ETag eTag);

    HttpResult<Set<M>> getSubordinatesForManager(UUID managerId);

    int updateManager(M manager);

    int assignManagersToSupervisor(UUID supervisorId, Set<UUID> managerIds);

    int deleteManager(UUID managerId);
}
