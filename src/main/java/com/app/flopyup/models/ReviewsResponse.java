/*
 * Jackson binding target for one review, plus getColor, which derives a display colour from the
 * verdict string.
 */
package com.app.flopyup.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** reviews/<content key>/<push id>. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReviewsResponse {

    @JsonProperty("flopYup")
    private String flopYup;
    @JsonProperty("reviewer_name")
    private String reviewerName;
    @JsonProperty("reviewer_image")
    private String reviewerImage;
    @JsonProperty("review_comment")
    private String reviewComment;

    public String getFlopYup() {
        return flopYup;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public String getReviewerImage() {
        return reviewerImage;
    }

    public String getReviewComment() {
        return reviewComment;
    }

    /** The verdict's colour: Yup as R.color.green_light, Flop as R.color.red. */
    @JsonIgnore
    public String getColor() {
        // The comparison ignores case, and because the constant is the receiver, a null flopYup
        // gives the second colour instead of throwing; any other value, such as "maybe", also
        // gives the second colour.
        return "Yup".equalsIgnoreCase(flopYup) ? "#4CAF50" : "#F44336";
    }
}
