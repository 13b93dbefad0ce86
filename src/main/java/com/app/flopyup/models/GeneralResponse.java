/*
 * Jackson binding target for one child of a list node such as trending; TrendingFragment copies it
 * field by field into a TrendingItem. Unknown keys are ignored, and missing ones stay null.
 */
package com.app.flopyup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A search entry: search/<id>. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralResponse {

    @JsonProperty("item_name")
    private String itemName;
    @JsonProperty("item_category")
    private String itemCategory;
    @JsonProperty("item_image_url")
    private String itemImageUrl;
    /**
     * The value that ends up in TrendingItem's item_key column.
     */
    @JsonProperty("item_key")
    private String itemKey;

    public String getItemName() {
        return itemName;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public String getItemImageUrl() {
        return itemImageUrl;
    }

    public String getItemKey() {
        return itemKey;
    }
}
