/*
 * Jackson binding target for one content item. Each field takes the snake_case key named in its
 * JsonProperty, and any other key is ignored. Keys missing from the data leave the defaults: null
 * for the strings, 0 for the counts and false for the flags.
 */
package com.app.flopyup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An item: content/<key>. Its reviewers are read apart, as ReviewersResponse. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentResponse {

    @JsonProperty("item_name")
    private String itemName;
    @JsonProperty("item_category")
    private String itemCategory;
    @JsonProperty("item_image_url")
    private String itemImageUrl;
    @JsonProperty("item_blurb")
    private String itemBlurb;
    @JsonProperty("item_attribute")
    private String itemAttribute;
    /**
     * A primitive int, so an absent count reads as 0 rather than null.
     */
    @JsonProperty("flop_count")
    private int flopCount;
    @JsonProperty("yup_count")
    private int yupCount;
    /**
     * A primitive boolean, so an absent key reads as false.
     */
    @JsonProperty("has_reviews")
    private boolean hasReviews;
    @JsonProperty("is_claimed")
    private boolean isClaimed;

    public String getItemName() {
        return itemName;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public String getItemImageUrl() {
        return itemImageUrl;
    }

    public String getItemBlurb() {
        return itemBlurb;
    }

    public String getItemAttribute() {
        return itemAttribute;
    }

    public int getFlopCount() {
        return flopCount;
    }

    public int getYupCount() {
        return yupCount;
    }

    public boolean getHasReviews() {
        return hasReviews;
    }

    public boolean getIsClaimed() {
        return isClaimed;
    }
}
