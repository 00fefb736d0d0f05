package com.zensalin.callrecorder.network;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.network.model.ClientInfo;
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
     * The recording setups that devices of this model reported.
     */
    public static ClientInfo getClientInfo() throws Exception {
        ClientInfo device = ClientInfo.collect();
        return ClientInfo.fromJson(request("GET", "clientinfo?brand=" + Uri.encode(device.brand)
                + "&model=" + Uri.encode(device.model), null));
    }

    /**
     * Reports this device's setup; the server answers with what it stored.
     */
    public static ClientInfo postClientInfo(ClientInfo info) throws Exception {
        return ClientInfo.fromJson(request("POST", "clientinfo", info.toJson()));
    }

    /**
     * Activates a product key for this device. A refusal throws an IOException whose message is
     * the server's error JSON.
     */
    public static License activate(String packageName, String productKey, String deviceId, String deviceName)
            throws Exception {
        JSONObject request = new JSONObject().put("packageName", packageName).put("productKey", productKey)
                .put("deviceId", deviceId).put("deviceName", deviceName);
        return License.fromJson(request("POST", "activate", request.toString()));
    }

    /**
     * A refused request throws an IOException whose message is the server's answer.
     */
    private static String request(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : LicenseHelper.readStream(in);
        if (code >= 400) {
            throw new IOException(body);
        }
        return body;
    }
}
