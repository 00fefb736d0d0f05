package com.zensalin.callrecorder.network.model;

import android.os.Build;

import com.zensalin.callrecorder.CallRecorderApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A device model with the recording setup it uses, as it is reported to the server; from the
 * server, the setups that devices of the model reported.
 */
public class ClientInfo {
    public String brand;
    public String model;
    public int sdk;
    public RecorderConfig config;
    public ArrayList<RecorderConfig> configs = new ArrayList<>();

    /**
     * This device and its current setup.
     */
    public static ClientInfo collect() {
        ClientInfo info = new ClientInfo();
        info.brand = Build.BRAND;
        info.model = Build.MODEL;
        info.sdk = Build.VERSION.SDK_INT;
        info.config = RecorderConfig.current(CallRecorderApp.getAppContext());
        return info;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject().put("brand", brand).put("model", model).put("sdk", sdk);
        if (config != null) {
            json.put("config", config.toJson());
        }
        return json.toString();
    }

    public static ClientInfo fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        ClientInfo info = new ClientInfo();
        info.brand = json.optString("brand");
        info.model = json.optString("model");
        info.sdk = json.optInt("sdk");
        if (json.has("config")) {
            info.config = RecorderConfig.fromJson(json.getJSONObject("config"));
        }
        JSONArray configs = json.optJSONArray("configs");
        for (int i = 0; configs != null && i < configs.length(); i++) {
            info.configs.add(RecorderConfig.fromJson(configs.getJSONObject(i)));
        }
        return info;
    }

    @Override
    public String toString() {
        return brand + " " + model + " " + configs;
    }
}
