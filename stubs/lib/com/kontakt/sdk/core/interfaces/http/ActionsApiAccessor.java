// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.http.ActionsApiAccessor), written from its callers.
package com.kontakt.sdk.core.interfaces.http;

import com.kontakt.sdk.core.http.ETag;
import com.kontakt.sdk.core.http.FileData;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.model.IAction;

import java.io.File;
import java.util.UUID;

/** C: content action, B: beacon, R: browser action. */
public interface ActionsApiAccessor<C extends IAction<B>, B, R> {
    HttpResult<C> createAction(C action, String uniqueId);

    HttpResult<R> createAction(R action, String uniqueId);

    HttpResult<IAction<B>> getAction(UUID uuid);

    HttpResult<IAction<B>> getAction(UUID uuid, ETag eTag);

    int updateAction(UUID uuid, File file);

    int deleteAction(UUID uuid);

    HttpResult<FileData> getActionContent(UUID uuid);
}
