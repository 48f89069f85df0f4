package com.dalvidor.worldwarfare.channels;

/**
 * One product of a query result. Gson sends the fields to Unity under these names.
 */
public class StoreItemInfo {
    /**
     * There are no getters because Gson serializes fields, so renaming a field changes the JSON
     * key Unity reads.
     */
    private String id;
    private String localCurrencyCode;
    private String localPrice;

    public void setId(String id) {
        this.id = id;
    }

    public void setLocalCurrencyCode(String localCurrencyCode) {
        this.localCurrencyCode = localCurrencyCode;
    }

    public void setLocalPrice(String localPrice) {
        this.localPrice = localPrice;
    }
}
