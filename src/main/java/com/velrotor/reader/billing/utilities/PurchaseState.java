package com.velrotor.reader.billing.utilities;

/**
 * The state of a Google Play purchase, by the index the store reports.
 */
public enum PurchaseState {
    /**
     * The declaration order is the index valueOf(int) maps: 0, 1, 2. Reordering the constants
     * changes parsed states.
     */
    PURCHASED("purchased"),
    CANCELED("canceled"),
    REFUNDED("refunded");

    private final String mName;

    PurchaseState(String name) {
        mName = name;
    }

    /** Throws for an index the store does not define. */
    public static PurchaseState valueOf(int index) {
        return values()[index];
    }

    public String getName() {
        return mName;
    }
}
