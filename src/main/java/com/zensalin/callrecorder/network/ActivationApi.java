package com.zensalin.callrecorder.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.network.model.License;
import com.zensalin.callrecorder.utils.LicenseHelper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the licence server. Its address is the "activation_server_url" setting, by default
 * R.string.activation_server_url.
 */
public class ActivationApi {

    static String getServerUrl() {
        Context context = CallRecorderApp.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("activation_server_url", context.getString(R.string.activation_server_url));
    }

    /**
     * Activates a product key for this device. A refusal throws an IOException whose message is
     * the server's error JSON.
     */
    public static License activate(String packageName, String productKey, String deviceId, String deviceName)
            throws Exception {
        JSONObject request = new JSONObject().put("packageName", packageName).put("productKey", productKey)
                .put("deviceId", deviceId).put("deviceName", deviceName);
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + "activate").openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes("UTF-8"));
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : LicenseHelper.readStream(in);
        if (code >= 400) {
            throw new IOException(body);
        }
        return License.fromJson(body);
    }
}
