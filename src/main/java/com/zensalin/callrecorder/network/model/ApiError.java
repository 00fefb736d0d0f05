package com.zensalin.callrecorder.network.model;

import org.json.JSONObject;

/**
 * An error the activation server reports: a message code and a message.
 */
public class ApiError {
    private String msgCode;
    private String message;

    /**
     * Reads {"msgCode": ..., "message": ...}; false when the text is not such an error.
     */
    public boolean parseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (!object.has("msgCode")) {
                return false;
            }
            msgCode = object.getString("msgCode");
            message = object.optString("message", null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getMsgCode() {
        return msgCode;
    }

    public String getMessage() {
        return message;
    }
}
