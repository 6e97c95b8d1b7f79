/*
 * Describes a monitored region by proximity UUID, major and minor, with an optional identifier
 * label that takes no part in equality or hashing. The hash is computed once in the constructor
 * from the three key values and cached. Parcelling rebuilds a region through the same constructor,
 * so an unparcelled copy gets the same hash and equals the original.
 */
package com.kontakt.sdk.android.device;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.android.manager.BeaconManager;
import com.kontakt.sdk.core.util.HashBuilder;

import java.util.UUID;

/**
 * Class describing monitored Region.
 *
 */
public class Region implements Parcelable {

    /**
     * Fixed region on the default proximity UUID, with major and minor both 0 and the label
     * "Everywhere".
     */
    public static final Region EVERYWHERE =
            new Region(BeaconManager.DEFAULT_KONTAKT_BEACON_PROXIMITY_UUID, 0, 0, "Everywhere");

    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    /**
     * Cached at construction from the final UUID, major and minor, so it never changes for an
     * instance.
     */
    private final int hashCode;
    private final String identifier;

    public Region(final UUID proximityUUID, final int major, final int minor, final String identifier) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.identifier = identifier;
        this.hashCode = HashBuilder.create()
                .append(proximityUUID)
                .append(major)
                .append(minor)
                .build();
    }

    public Region(final UUID proximityUUID, final int major, final int minor) {
        // Leaves the identifier null; equality and hashing are unaffected.
        this(proximityUUID, major, minor, null);
    }


    /**
     * {@inheritDoc}
     */
    public boolean equals(Object other) {
        // Compares UUID, major and minor only, e.g. (uuid, 1, 2, "A") equals (uuid, 1, 2, "B").
        return this == other || (other != null && other instanceof Region &&
                (((Region) other).proximityUUID.equals(this.proximityUUID) &&
                        ((Region) other).major == this.major &&
                        ((Region) other).minor == this.minor));
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        return hashCode;
    }


    @Override
    public String toString() {
        return "Proximity UUID: " + this.proximityUUID.toString() + " Major: " + major + " Minor: " + minor;
    }

    /**
     * @return Proximity UUID raw value
     */
    public UUID getProximity() {
        return proximityUUID;
    }

    /**
     * @return Major raw value
     */
    public int getMajor() {
        return major;
    }

    /**
     * @return Minor raw value
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @return identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle(getClass().getClassLoader());
        data.putSerializable("proximity", this.proximityUUID);
        data.putInt("major", this.major);
        data.putInt("minor", this.minor);
        // These keys must match those read back in CREATOR.
        data.putString("identifier", this.identifier);
        dest.writeBundle(data);
    }

    public final static Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {

        @Override
        public Region createFromParcel(Parcel source) {
            Bundle data = source.readBundle(getClass().getClassLoader());
            // Goes through the public constructor, so the hash is recomputed from the restored
            // values rather than parcelled.
            return new Region((UUID) data.getSerializable("proximity"),
                    data.getInt("major"), data.getInt("minor"),
                    data.getString("identifier"));
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }

    };

}
