/*
 * Describes one purchase request: order, price and exchange rate, item details, server, and
 * whether the item can be bought again. Instances come only from Builder, from fromJSON, or from
 * copyToBuilder, which yields a new Builder for making an edited copy. toJSON and fromJSON share
 * the same snake_case keys, so a request keeps its values through a JSON round trip, except
 * servername and serverId, which neither method reads or writes.
 */
package com.galnotra.sdk.uni.inde.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRequest implements Serializable {
    private String orderId;
    private int price;
    /**
     * For example, a price of 6 with a rate of 10.0 gives 60 units of game currency.
     */
    private double exchangeRate;  // 收费金额乘以此兑换率等于游戏货币数量
    private String unit;  // 商品币种
    private String itemId;  // 商品 ID
    private long itemIdSerial; // 商品序列号
    private String itemName;  // 商品名称
    private String itemDesc;  // 商品描述
    private String coinIconPath;  // 游戏币图标在本地磁盘的路径
    private String extension;   // 额外信息
    private String servername; // 服务器名称
    private String serverId; // 服务器ID
    private String internalItemId; // 商品唯一ID
    /**
     * Starts as true, and fromJSON keeps that value when the is_consumable key is absent.
     */
    private boolean isConsumable = true;  // 商品是否为消耗型， 默认是消耗型（可以无数次购买）

    /**
     * Private so instances are created through Builder, whose setters write these fields directly
     * as a nested class.
     */
    private PayRequest() {

    }

    public String getOrderId() {
        return orderId;
    }

    public int getPrice() {
        return price;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public String getUnit() {
        return unit;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getCoinIconPath() {
        return coinIconPath;
    }

    public String getExtension() {
        return extension;
    }

    public long getItemIdSerial() {
        return itemIdSerial;
    }

    public String getInternalItemId() {
        return internalItemId;
    }

    public String getServername() {
        return servername;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isConsumable() {
        return isConsumable;
    }

    /**
     * Copies every field, server fields included, into a fresh Builder backed by a new PayRequest,
     * so edits to the returned builder leave this request unchanged.
     */
    public Builder copyToBuilder() {
        Builder builder = new Builder();
        builder.setOrderId(orderId);
        builder.setPrice(price);
        builder.setExchangeRate(exchangeRate);
        builder.setUnit(unit);
        builder.setItemId(itemId);
        builder.setItemIdSerial(itemIdSerial);
        builder.setItemName(itemName);
        builder.setItemDesc(itemDesc);
        builder.setCoinIconPath(coinIconPath);
        builder.setExtension(extension);
        builder.setInternalItemId(internalItemId);
        builder.setServerName(servername);
        builder.setServerId(serverId);
        builder.setConsumable(isConsumable);

        return builder;
    }

    /**
     * Null strings are left out rather than written as JSON null, while price, exchange_rate,
     * item_id_serial and is_consumable are always written, zero and false included.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            if (orderId != null) {
                result.put("order_id", orderId);
            }

            result.put("price", price);
            result.put("exchange_rate", exchangeRate);

            if (unit != null) {
                result.put("unit", unit);
            }

            if (itemId != null) {
                result.put("item_id", itemId);
            }

            result.put("item_id_serial", itemIdSerial);

            if (itemName != null) {
                result.put("item_name", itemName);
            }

            if (itemDesc != null) {
                result.put("item_desc", itemDesc);
            }

            if (coinIconPath != null) {
                result.put("coin_icon_path", coinIconPath);
            }

            if (extension != null) {
                result.put("extension", extension);
            }
            if(internalItemId != null){
                result.put("internal_item_id", internalItemId);
            }

            result.put("is_consumable", isConsumable);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null for a null object. Each field is set only when its key is present, so missing
     * keys leave the defaults: null strings, 0 for price and serial, 0.0 for the rate and true for
     * is_consumable. The opt accessors fall back to a default instead of throwing when a value has
     * the wrong type.
     */
    public static PayRequest fromJSON(JSONObject object) {
        if (object == null) {
            return null;
        }

        Builder builder = new Builder();

        if (object.has("order_id")) {
            builder.setOrderId(object.optString("order_id"));
        }

        if (object.has("price")) {
            builder.setPrice(object.optInt("price"));
        }

        if (object.has("exchange_rate")) {
            builder.setExchangeRate(object.optDouble("exchange_rate"));
        }

        if (object.has("unit")) {
            builder.setUnit(object.optString("unit"));
        }

        if (object.has("item_id")) {
            builder.setItemId(object.optString("item_id"));
        }

        if (object.has("item_id_serial")) {
            builder.setItemIdSerial(object.optLong("item_id_serial"));
        }

        if (object.has("item_name")) {
            builder.setItemName(object.optString("item_name"));
        }

        if (object.has("item_desc")) {
            builder.setItemDesc(object.optString("item_desc"));
        }

        if (object.has("coin_icon_path")) {
            builder.setCoinIconPath(object.optString("coin_icon_path"));
        }

        if (object.has("extension")) {
            builder.setExtension(object.optString("extension"));
        }

        if (object.has("internal_item_id")) {
            builder.setInternalItemId(object.optString("internal_item_id"));
        }

        if (object.has("is_consumable")) {
            builder.setConsumable(object.optBoolean("is_consumable"));
        }

        return builder.build();
    }

    /**
     * Parses the text and delegates to the JSONObject overload; text that does not parse prints a
     * stack trace and yields null.
     */
    public static PayRequest fromJSON(String jsonStr) {
        try {
            return fromJSON(new JSONObject(jsonStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final class Builder {
        /**
         * The instance under construction; each setter writes one of its private fields and
         * returns this for chaining.
         */
        private PayRequest paySpec;

        public Builder() {
            paySpec = new PayRequest();
        }

        public Builder setOrderId(String orderId) {
            paySpec.orderId = orderId;
            return this;
        }

        public Builder setPrice(int price) {
            paySpec.price = price;
            return this;
        }

        public Builder setExchangeRate(double exchangeRate) {
            paySpec.exchangeRate = exchangeRate;
            return this;
        }

        public Builder setUnit(String unit) {
            paySpec.unit = unit;
            return this;
        }

        public Builder setItemId(String itemId) {
            paySpec.itemId = itemId;
            return this;
        }

        public Builder setItemIdSerial(long itemIdSerial) {
            paySpec.itemIdSerial = itemIdSerial;
            return this;
        }

        public Builder setItemName(String itemName) {
            paySpec.itemName = itemName;
            return this;
        }

        public Builder setItemDesc(String itemDesc) {
            paySpec.itemDesc = itemDesc;
            return this;
        }

        public Builder setCoinIconPath(String coinIconPath) {
            paySpec.coinIconPath = coinIconPath;
            return this;
        }

        public Builder setExtension(String extension) {
            paySpec.extension = extension;
            return this;
        }

        public Builder setInternalItemId(String itemId) {
            paySpec.internalItemId = itemId;
            return this;
        }

        public Builder setServerName(String serverName) {
            paySpec.servername = serverName;
            return this;
        }

        public Builder setServerId(String serverId) {
            paySpec.serverId = serverId;
            return this;
        }

        public Builder setConsumable(boolean isConsumable) {
            paySpec.isConsumable = isConsumable;
            return this;
        }

        /**
         * Hands out the same instance the setters write to, not a copy, so further setter calls on
         * this builder alter the returned request.
         */
        public PayRequest build() {
            return paySpec;
        }
    }
}
