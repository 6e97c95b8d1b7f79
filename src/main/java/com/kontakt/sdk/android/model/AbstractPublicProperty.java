/*
 * Immutable base for public property models: it passes the database id to AbstractModel and keeps
 * the id, source id and status exactly as given, with no null checks, leaving the rest of
 * IPublicProperty to subclasses.
 */
package com.kontakt.sdk.android.model;

import com.kontakt.sdk.core.interfaces.model.IPublicProperty;

import java.util.UUID;

abstract class AbstractPublicProperty extends AbstractModel implements IPublicProperty {

    protected final UUID id;
    protected final UUID sourceId;
    protected final Status status;

    protected AbstractPublicProperty(
            int databaseId,
            UUID id,
            UUID sourceId,
            Status status) {
        super(databaseId);
        this.id = id;
        this.sourceId = sourceId;
        this.status = status;
    }

    public UUID getId() {
        return id;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public Status getStatus() {
        return status;
    }
}
