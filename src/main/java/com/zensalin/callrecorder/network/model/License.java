package com.zensalin.callrecorder.network.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product-key licence as the activation server returns it.
 */
public class License {
    private String productKey;
    private String deviceId;
    private int isActivated;

    /**
     * Null for null or text that is not a licence.
     */
    public static License fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            License license = new License();
            license.productKey = object.getString("productKey");
            license.deviceId = object.getString("deviceId");
            license.isActivated = object.getInt("isActivated");
            return license;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getIsActivated() {
        return isActivated;
    }

    /**
     * The licence as JSON, the form fromJson reads.
     */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("productKey", productKey).put("deviceId", deviceId)
                    .put("isActivated", isActivated).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
