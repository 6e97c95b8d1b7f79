// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.model.Manager), written from its callers.
package com.kontakt.sdk.android.model;

import com.kontakt.sdk.core.interfaces.model.IManager.Role;
import com.kontakt.sdk.core.util.JsonUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manager {
    private final UUID id;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final Role role;

    private Manager(UUID id, String firstName, String lastName, String email, Role role) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.role = role;
    }

    public static Manager from(JSONObject json) {
        String role = JsonUtils.getString(json, "role");
        return new Manager(JsonUtils.getUUID(json, "id"), JsonUtils.getString(json, "firstName"),
                JsonUtils.getString(json, "lastName"), JsonUtils.getString(json, "email"),
                role == null ? null : Role.valueOf(role));
    }

    /** The array's objects; other elements are skipped. */
    public static Set<Manager> from(JSONArray array) {
        Set<Manager> managers = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) managers.add(from(json));
        }
        return managers;
    }

    public UUID getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public Role getRole() {
        return role;
    }
}
