/*
 * Jackson binding target for a stored user, with the same four fields as UserItem. Its keys match
 * the field names exactly rather than using snake_case, and unknown keys are ignored.
 */
package com.app.flopyup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** users/<uid>, as LoginFragment writes it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserResponse {

    /**
     * Boxed Long, so a missing id stays null.
     */
    @JsonProperty("id")
    private Long id;
    @JsonProperty("displayName")
    private String displayName;
    @JsonProperty("email")
    private String email;
    @JsonProperty("profileImageURL")
    private String profileImageURL;

    public Long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }
}
