/*
 * Jackson binding target for a user's subscription record: an active flag, a details string and an
 * end date held as a long. Missing keys leave false, null and 0.
 */
package com.app.flopyup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** subscriptions/<uid>. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionResponse {

    @JsonProperty("isActive")
    private boolean isActive;
    @JsonProperty("subscription_details")
    private String subscription_details;
    /**
     * Read as a long; a missing key leaves 0.
     */
    @JsonProperty("subscription_end_date")
    private long subscription_end_date;

    public boolean getIsActive() {
        return isActive;
    }

    public String getSubscription_details() {
        return subscription_details;
    }

    public long getSubscription_end_date() {
        return subscription_end_date;
    }
}
