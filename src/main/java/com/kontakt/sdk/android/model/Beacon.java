/*
 * Holds an immutable beacon that is only made through its Builder, either from a JSON object by
 * from or from a Parcel by CREATOR. writeToParcel puts the scalar fields and two presence flags
 * into one Bundle. It then appends the venue and the count-prefixed content and browser action
 * lists only when flagged, and CREATOR must read them back in that same order. Equality and the
 * hash, computed once in the constructor, depend only on proximity UUID, major, minor and unique
 * id. Two beacons with the same identifiers but different names, venues or actions are therefore
 * equal.
 */
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.util.HashBuilder;
import com.kontakt.sdk.core.util.JsonUtils;
import com.kontakt.sdk.core.interfaces.model.IBeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacon device domain model which can be stored to database and parcelled between components.
 */
public class Beacon extends AbstractModel implements IBeacon<ContentAction, BrowserAction, Venue> {
    /**
     * Reads in the order writeToParcel wrote: the Bundle first, then the venue if flagged, then a
     * count and that many content actions, then a count and that many browser actions. Reading out
     * of that order would misalign every later value in the Parcel.
     */
    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override public Beacon createFromParcel(final Parcel parcel) {
            final Builder builder = new Builder();
            // getClass() here is the anonymous creator class; its class loader is given to the
            // Bundle so the UUIDs stored as Serializable can be read back.
            final Bundle bundle = parcel.readBundle(getClass().getClassLoader());

            // When the flag is false no venue data follows, and the builder's venue stays null.
            if (bundle.getBoolean("parcelable_has_venue")) {
                builder.setVenue(Venue.CREATOR.createFromParcel(parcel));
            }
            if (bundle.getBoolean("parcelable_has_actions")) {
                for (int i = 0, count = parcel.readInt(); i < count; i++) {
                    builder.addContentAction(ContentAction.CREATOR.createFromParcel(parcel));
                }
                for (int i = 0, count = parcel.readInt(); i < count; i++) {
                    builder.addBrowserAction(BrowserAction.CREATOR.createFromParcel(parcel));
                }
            }

            // UUIDs were stored as Serializable and are cast back; databaseId comes from the
            // Bundle, so a parcelled beacon keeps its value rather than the Builder's -1 default.
            return builder.setId((UUID) bundle.getSerializable("id"))
                    .setProximityUUID((UUID) bundle.getSerializable("proximity"))
                    .setMajor(bundle.getInt("major"))
                    .setMinor(bundle.getInt("minor"))
                    .setTxPower(bundle.getInt("txPower"))
                    .setName(bundle.getString("name"))
                    .setAlias(bundle.getString("alias"))
                    .setInterval(bundle.getInt("interval"))
                    .setUniqueId(bundle.getString("uniqueId"))
                    .setActionsCount(bundle.getInt("actions_count"))
                    .setManagerId((UUID) bundle.getSerializable("managerId"))
                    .setDatabaseId(bundle.getInt("databaseId"))
                    .setPublic(bundle.getBoolean("is_public"))
                    .build();
        }

        @Override public Beacon[] newArray(final int size) {
            return new Beacon[size];
        }
    };

    /** Beacon cloud id. */
    private final UUID id;
    /** Beacon alias. */
    private final String alias;
    /** Beacon advertising interval. */
    private final int interval;
    /** Beacon unique id. */
    private final String uniqueId;
    /** Venue to which beacon belongs. */
    private final Venue venue;
    /** Beacon proximityUUID. */
    private final UUID proximityUUID;
    /** Beacon major value. */
    private final int major;
    /** Beacon minor value. */
    private final int minor;
    /** Beacon TX power value. */
    private final int txPower;
    /** Number of all of beacon actions. */
    private final int actionsCount;
    /** Beacon name. */
    private final String name;
    /** Beacon manager cloud id. */
    private final UUID managerId;
    /** True if beacon is public. */
    private final boolean isPublic;

    /** List of content actions. */
    private final List<ContentAction> contentActions;
    /** List of browser actions. */
    private final List<BrowserAction> browserActions;

    /**
     * Cached because every field is final, so the value cannot change after construction.
     */
    private final int hashCode;

    private Beacon(final Builder builder) {
        super(builder.databaseId);
        this.id = builder.id;
        this.alias = builder.alias;
        this.interval = builder.interval;
        this.uniqueId = builder.uniqueId;
        this.venue = builder.venue;
        this.proximityUUID = builder.proximityUUID;
        this.major = builder.major;
        this.minor = builder.minor;
        this.txPower = builder.txPower;
        this.actionsCount = builder.actionsCount;
        this.name = builder.name;
        this.managerId = builder.managerId;
        this.isPublic = builder.isPublic;

        // Read-only views of the builder's lists rather than copies, so callers cannot add or
        // remove actions through the getters.
        this.contentActions = Collections.unmodifiableList(builder.contentActions);
        this.browserActions = Collections.unmodifiableList(builder.browserActions);

        // Covers the fields that equals compares.
        this.hashCode = HashBuilder.create()
                .append(proximityUUID)
                .append(major)
                .append(minor)
                .append(uniqueId)
                .toHashCode();
    }

    public UUID getId() {
        return id;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public UUID getManagerId() {
        return managerId;
    }

    public String getAlias() {
        return alias;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getName() {
        return name;
    }

    public int getInterval() {
        return interval;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public Venue getVenue() {
        return venue;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public int getActionsCount() {
        return actionsCount;
    }

    public List<ContentAction> getContentActions() {
        return contentActions;
    }

    public List<BrowserAction> getBrowserActions() {
        return browserActions;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (o == null || !(o instanceof Beacon)) return false;

        final Beacon that = (Beacon) o;

        return that.proximityUUID.equals(proximityUUID) &&
                that.major == major &&
                that.minor == minor &&
                that.uniqueId.equals(uniqueId);
    }

    @Override public int hashCode() {
        return hashCode;
    }

    /**
     * Builds a beacon from JSON and passes isPublic to every nested action and venue. Missing
     * action arrays count as empty. If actions_count is absent it falls back to the array lengths,
     * so 3 content and 2 browser entries give 5, even when fewer parse or duplicates collapse in
     * the sets.
     */
    public static Beacon from(final JSONObject json, final boolean isPublic) {
        // A HashSet drops an action equal to one already parsed, and its iteration order, not the
        // JSON order, decides the order of the beacon's list.
        final Set<ContentAction> contentActions = new HashSet<ContentAction>();
        int contentCount;
        try {
            final JSONArray actions = JsonUtils.hasValue(json, "contentActions")
                    ? json.getJSONArray("contentActions")
                    : new JSONArray();
            contentCount = actions.length();
            // Actions parsed before a malformed one are kept, while contentCount still holds the
            // full array length.
            try {
                for (int i = 0; i < contentCount; i++) {
                    contentActions.add(ContentAction.from(actions.getJSONObject(i), isPublic));
                }
            } catch (final JSONException ignored) {
                // Parsing stops at the first malformed action
            }
        } catch (final JSONException ignored) {
            // Reached when the value is present but getJSONArray fails; the count is assigned here
            // too because the assignment above may not have run.
            contentCount = 0;
        }

        final Set<BrowserAction> browserActions = new HashSet<BrowserAction>();
        int browserCount;
        try {
            final JSONArray actions = JsonUtils.hasValue(json, "browserActions")
                    ? json.getJSONArray("browserActions")
                    : new JSONArray();
            browserCount = actions.length();
            try {
                for (int i = 0; i < browserCount; i++) {
                    browserActions.add(BrowserAction.from(actions.getJSONObject(i), isPublic));
                }
            } catch (final JSONException ignored) {
                // Parsing stops at the first malformed action
            }
        } catch (final JSONException ignored) {
            // Same fallback as for content actions: a browserActions value that cannot be read as
            // an array counts as 0.
            browserCount = 0;
        }

        try {
            // The third arguments are the fallbacks passed to JsonUtils: 0 for major, minor and
            // interval, -1 for txPower, and an empty string for uniqueId. databaseId is never set
            // here, so it stays at the Builder's -1.
            return new Builder()
                    .setId(JsonUtils.getUUID(json, "id"))
                    .setProximityUUID(JsonUtils.getUUID(json, "proximity"))
                    .setMajor(JsonUtils.getInt(json, "major", 0))
                    .setMinor(JsonUtils.getInt(json, "minor", 0))
                    .setTxPower(JsonUtils.getInt(json, "txPower", -1))
                    .setName(JsonUtils.getString(json, "name"))
                    .setAlias(JsonUtils.getString(json, "alias"))
                    .setInterval(JsonUtils.getInt(json, "interval", 0))
                    .setUniqueId(JsonUtils.getString(json, "uniqueId", ""))
                    .setActionsCount(JsonUtils.getInt(json, "actions_count", contentCount + browserCount))
                    .setManagerId(JsonUtils.getUUID(json, "managerId"))
                    .setVenue(JsonUtils.hasValue(json, "venue")
                            ? Venue.from(json.getJSONObject("venue"), isPublic) : null)
                    .setPublic(isPublic)
                    .addBrowserActions(browserActions)
                    .addContentActions(contentActions)
                    .build();
        } catch (final JSONException e) {
            // A JSONException while building, such as from reading the venue object, is rethrown
            // unchecked so from declares none.
            throw new IllegalStateException(e);
        }
    }

    /**
     * flags is compared exactly: 1 leaves out the venue and 4 leaves out both action lists, while
     * any other value, such as 0 or 5, writes both. Nested objects are always written with 2.
     */
    @Override public void writeToParcel(final Parcel parcel, final int flags) {
        final Bundle bundle = new Bundle(getClass().getClassLoader());
        bundle.putSerializable("id", id);
        bundle.putString("alias", alias);
        bundle.putInt("interval", interval);
        bundle.putString("uniqueId", uniqueId);
        bundle.putSerializable("proximity", proximityUUID);
        bundle.putInt("major", major);
        bundle.putInt("minor", minor);
        bundle.putInt("txPower", txPower);
        bundle.putString("name", name);
        bundle.putInt("actions_count", actionsCount);
        bundle.putSerializable("managerId", managerId);
        // databaseId is the inherited field and is written so the copy keeps it.
        bundle.putInt("databaseId", databaseId);
        bundle.putBoolean("is_public", isPublic);
        // The venue is written only if present and not excluded; the flag tells CREATOR whether
        // venue data follows.
        final boolean hasVenue = flags != 1 && venue != null;
        bundle.putBoolean("parcelable_has_venue", hasVenue);
        final boolean hasActions = flags != 4;
        bundle.putBoolean("parcelable_has_actions", hasActions);

        // The Bundle must come before the venue and actions, since CREATOR reads it first to learn
        // which of them follow.
        parcel.writeBundle(bundle);

        if (hasVenue) {
            venue.writeToParcel(parcel, 2);
        }
        if (hasActions) {
            // Each list is prefixed with its size, which CREATOR uses as its loop count.
            parcel.writeInt(contentActions.size());
            for (ContentAction contentAction : contentActions) {
                contentAction.writeToParcel(parcel, 2);
            }
            parcel.writeInt(browserActions.size());
            for (BrowserAction browserAction : browserActions) {
                browserAction.writeToParcel(parcel, 2);
            }
        }
    }

    /**
     * Mutable, chainable collector of beacon fields; build() hands it to the private constructor,
     * which copies the scalars and wraps the two lists. No field is validated, so whatever was
     * set, including nulls, reaches equals and hashCode.
     */
    @SuppressWarnings("unused")
    public static class Builder {
        /**
         * Stays -1 unless setDatabaseId is called; from never calls it.
         */
        private int databaseId = -1;
        private UUID id;
        private UUID proximityUUID;
        private boolean isPublic;
        private int major;
        private int minor;
        private int txPower;
        private String name;
        private String alias;
        private int interval;
        private String uniqueId;
        private int actionsCount;

        /**
         * Start empty so a built beacon never holds null lists; the add methods append, so actions
         * accumulate across calls and duplicates in a list are kept.
         */
        private List<ContentAction> contentActions = new ArrayList<ContentAction>();
        private List<BrowserAction> browserActions = new ArrayList<BrowserAction>();

        private UUID managerId;
        private Venue venue;

        public Beacon build() {
            return new Beacon(this);
        }

        public Builder setDatabaseId(final int databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        public Builder setId(final UUID id) {
            this.id = id;
            return this;
        }

        public Builder setProximityUUID(final UUID proximityUUID) {
            this.proximityUUID = proximityUUID;
            return this;
        }

        public Builder setPublic(final boolean aPublic) {
            isPublic = aPublic;
            return this;
        }

        public Builder setMajor(final int major) {
            this.major = major;
            return this;
        }

        public Builder setMinor(final int minor) {
            this.minor = minor;
            return this;
        }

        public Builder setTxPower(final int txPower) {
            this.txPower = txPower;
            return this;
        }

        public Builder setName(final String name) {
            this.name = name;
            return this;
        }

        public Builder setAlias(final String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setInterval(final int interval) {
            this.interval = interval;
            return this;
        }

        public Builder setUniqueId(final String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setActionsCount(final int actionsCount) {
            this.actionsCount = actionsCount;
            return this;
        }

        public Builder addContentActions(final Collection<ContentAction> contentActions) {
            this.contentActions.addAll(contentActions);
            return this;
        }

        public Builder addContentAction(final ContentAction contentAction) {
            this.contentActions.add(contentAction);
            return this;
        }

        public Builder addBrowserActions(final Collection<BrowserAction> browserActions) {
            this.browserActions.addAll(browserActions);
            return this;
        }

        public Builder addBrowserAction(final BrowserAction browserAction) {
            this.browserActions.add(browserAction);
            return this;
        }

        public Builder setManagerId(final UUID managerId) {
            this.managerId = managerId;
            return this;
        }

        public Builder setVenue(final Venue venue) {
            this.venue = venue;
            return this;
        }
    }
}
