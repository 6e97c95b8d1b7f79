// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.interfaces.changelog.Changelog), written from its callers.
package com.kontakt.sdk.core.interfaces.changelog;

import java.util.List;

/** Elements added, changed and removed since a point in time. */
public interface Changelog<T> {
    List<T> getAdded();

    List<T> getChanged();

    List<T> getRemoved();

    long getTimestamp();
}
