/*
 * Adds four Play purchase fields to the common return code and message, each filled by its own
 * setter; any field left unset stays null.
 */
package com.dalvidor.worldwarfare.channels.google;

import com.dalvidor.worldwarfare.channels.CommonResult;

/**
 * Purchase result sent to Unity, with the Google Play purchase data the game server checks.
 */
public class GooglePlayPurchaseResult extends CommonResult {
    private String productId;
    /**
     * Play's Base64 signature over originalJson, the pair that IabHelper's RSA check also
     * verifies.
     */
    private String signature;
    private String originalJson;
    private String orderId;

    public GooglePlayPurchaseResult(int retCode,String message){
        super(retCode,message);
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
