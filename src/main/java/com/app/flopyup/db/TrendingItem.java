/*
 * Plain holder for one cached trending row. TrendingItemDao fills it when reading and takes it for
 * inserts. A null id means the row is not stored yet: on insert the database assigns one, and the
 * DAO writes it back through setId.
 */
package com.app.flopyup.db;

/** Entity mapped to table "TRENDING_ITEM". */
public class TrendingItem {

    /**
     * Boxed, so that null can mean the row has no id yet.
     */
    private Long id;
    private String item_name;
    private String item_category;
    private String item_image_url;
    private String item_key;

    public TrendingItem() {
    }

    /**
     * The argument order follows the column order, which is how readEntity passes the values.
     */
    public TrendingItem(Long id, String item_name, String item_category, String item_image_url, String item_key) {
        this.id = id;
        this.item_name = item_name;
        this.item_category = item_category;
        this.item_image_url = item_image_url;
        this.item_key = item_key;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public String getItem_category() {
        return item_category;
    }

    public void setItem_category(String item_category) {
        this.item_category = item_category;
    }

    public String getItem_image_url() {
        return item_image_url;
    }

    public void setItem_image_url(String item_image_url) {
        this.item_image_url = item_image_url;
    }

    public String getItem_key() {
        return item_key;
    }

    public void setItem_key(String item_key) {
        this.item_key = item_key;
    }
}
