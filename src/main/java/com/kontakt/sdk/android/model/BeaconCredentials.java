/*
 * Holds a beacon's unique id, password and master password as an immutable value built through
 * Builder and passed between components in a Parcel. writeToParcel stores all fields plus the
 * database id in one Bundle, and CREATOR reads them back by the same keys. Equality compares the
 * three strings, allowing nulls. The hash is computed once in the constructor from the same three,
 * so equal credentials always hash alike.
 */
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.kontakt.sdk.core.util.HashBuilder;

/**
 * Credentials of a {@link Beacon}.
 */
public class BeaconCredentials extends AbstractModel {
    /**
     * Keys must match those in writeToParcel; a missing key reads back as null for the strings and
     * 0 for the database id.
     */
    public static final Parcelable.Creator<BeaconCredentials> CREATOR =
            new Parcelable.Creator<BeaconCredentials>() {
        @Override public BeaconCredentials createFromParcel(final Parcel parcel) {
            final Bundle bundle = parcel.readBundle(getClass().getClassLoader());
            return new Builder()
                    .setDatabaseId(bundle.getInt("databaseId"))
                    .setBeaconUniqueId(bundle.getString("uniqueId"))
                    .setPassword(bundle.getString("password"))
                    .setMasterPassword(bundle.getString("masterPassword"))
                    .build();
        }

        @Override public BeaconCredentials[] newArray(final int size) {
            return new BeaconCredentials[size];
        }
    };

    /** Beacon unique id. */
    private final String beaconUniqueId;
    /** Beacon password. */
    private final String password;
    /** Beacon master password. */
    private final String masterPassword;

    /**
     * Cached since the three fields it covers are final.
     */
    private final int hashCode;

    private BeaconCredentials(final Builder builder) {
        super(builder.databaseId);
        this.beaconUniqueId = builder.beaconUniqueId;
        this.password = builder.password;
        this.masterPassword = builder.masterPassword;

        this.hashCode = HashBuilder.create()
                .append(beaconUniqueId)
                .append(password)
                .append(masterPassword)
                .toHashCode();
    }

    public String getBeaconUniqueId() {
        return beaconUniqueId;
    }

    public String getPassword() {
        return password;
    }

    public String getMasterPassword() {
        return masterPassword;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // The unique id is compared as well, as hashCode covers it, so credentials of two beacons
        // differ whatever their passwords.
        if (o == null || !(o instanceof BeaconCredentials)) return false;

        final BeaconCredentials that = (BeaconCredentials) o;

        // Any of the three may be null; two nulls are equal.
        return TextUtils.equals(this.beaconUniqueId, that.beaconUniqueId) &&
                TextUtils.equals(this.password, that.password) &&
                TextUtils.equals(this.masterPassword, that.masterPassword);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    /**
     * flags is ignored; everything goes into a single Bundle, so the read side needs only
     * readBundle.
     */
    @Override public void writeToParcel(final Parcel dest, final int flags) {
        final Bundle bundle = new Bundle(getClass().getClassLoader());
        bundle.putString("uniqueId", beaconUniqueId);
        bundle.putString("password", password);
        bundle.putString("masterPassword", masterPassword);
        bundle.putInt("databaseId", databaseId);
        dest.writeBundle(bundle);
    }

    @SuppressWarnings("unused")
    public static class Builder {
        /**
         * Defaults to 0 when unset, unlike Beacon's Builder, which starts at -1.
         */
        private int databaseId;
        private String beaconUniqueId;
        private String password;
        private String masterPassword;

        public Builder setBeaconUniqueId(final String beaconUniqueId) {
            this.beaconUniqueId = beaconUniqueId;
            return this;
        }

        public Builder setPassword(final String password) {
            this.password = password;
            return this;
        }

        public Builder setMasterPassword(final String masterPassword) {
            this.masterPassword = masterPassword;
            return this;
        }

        public Builder setDatabaseId(final int databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        /**
         * No field is checked, so any of the three strings may be null in the result.
         */
        public BeaconCredentials build() {
            return new BeaconCredentials(this);
        }
    }
}
