/*
 * One reviewer entry; its public field is bound by name, and other keys are ignored.
 */
package com.app.flopyup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** content/<key>/reviewers/<push id>. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReviewersResponse {

    public String reviewer_user_id;
}
