/*
 * Holds a purchasable product as a product id and a type string, with key constants for reading
 * product data. The type is expected to be one of the single issue or subscription values, though
 * the setters accept any string.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

public class Product implements Serializable {

    public static final String PRODUCTS = "products";
    public static final String PRODUCT = "product";
    public static final String PRODUCT_ID = "product_id";
    public static final String TYPE = "type";

    /**
     * Values that the type field may hold.
     */
    public static final String SINGLEISSUE = "singleissue";
    public static final String SUBSCRIPTION = "subscription";

    private String mProductId;
    private String mType;

    public Product(String productId, String type) {
        mProductId = productId;
        mType = type;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

}
