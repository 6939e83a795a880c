/*
 * Holds a store product as shown to the user: title, description, a price already formatted as
 * text, product id and an item type, with a toJSON export for passing it on.
 */
package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuItem {
    /**
     * Values for itemType; the no-argument constructor leaves itemType at 0, which equals
     * TYPE_INAPP.
     */
    public static final int TYPE_INAPP = 0;
    public static final int TYPE_SUBSCRIPTION = 1;
    public static final int TYPE_UNKNOWN = -1;
    private String title;
    private String description;
    private String formatPrice;
    private String productId;
    private int itemType;

    public SkuItem() {
    }

    /**
     * Stores the values as given; itemType is not checked against the TYPE_ constants, so any int
     * is kept.
     */
    public SkuItem(String title, String description, String formatPrice, String productId, int itemType) {
        this.title = title;
        this.description = description;
        this.formatPrice = formatPrice;
        this.productId = productId;
        this.itemType = itemType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFormatPrice() {
        return formatPrice;
    }

    public void setFormatPrice(String formatPrice) {
        this.formatPrice = formatPrice;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * Builds a JSONObject with snake_case keys; null strings are omitted, while item_type is
     * always written. A JSONException from put is printed and whatever was added so far is
     * returned.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            if (title != null) {
                result.put("title", title);
            }

            if (description != null) {
                result.put("description", description);
            }

            if (formatPrice != null) {
                result.put("format_price", formatPrice);
            }

            if (productId != null) {
                result.put("product_id", productId);
            }

            result.put("item_type", itemType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
