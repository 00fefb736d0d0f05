/*
 * Activates a license and moves remotely published text into shared preferences and back out.
 * activateProductKey runs an AsyncTask that shows a progress dialog, calls the activation API off
 * the UI thread, caches a successful license, and then shows a toast or restarts the app.
 * fetchPrefixFileName and fetchRefundedOrders download text through downloadText and store it
 * under "rateAppPref". getPrefixFileNames and getRefundedOrders later parse that stored text, so
 * they return data only after a fetch has succeeded.
 */
package com.zensalin.callrecorder.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.billing.ProductConfig;
import com.zensalin.callrecorder.network.ActivationApi;
import com.zensalin.callrecorder.network.model.ApiError;
import com.zensalin.callrecorder.network.model.License;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseHelper {

    /**
     * 运行在 UI 线程
     */
    public static void activateProductKey(final Context context, final String productKey) {
        // The task runs on the thread pool executor, so it does not wait behind other AsyncTasks
        // on the default serial executor.
        new AsyncTask<Void, Void, License>() {

            // These fields are written during the background step and read in onPostExecute, which
            // AsyncTask runs only after doInBackground returns.
            private ApiError apiError;
            private ProgressDialog progressDialog;
            private String errorMessage;
            private boolean isSaveOK = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // If showing the dialog throws, the failure is logged and activation continues
                // with progressDialog left null, which onPostExecute checks before dismissing.
                try {
                    progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name),
                            context.getString(R.string.activating));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected License doInBackground(Void... voids) {
                String deviceId = DeviceUtils.getDeviceId(context);
                // The device name joins brand, model and OS release with single spaces.
                String deviceName = android.os.Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
                try {
                    // The key is upper-cased before it is sent, so a key typed in lower case
                    // activates the same way.
                    final License license = ActivationApi.activate(context.getPackageName(), productKey.toUpperCase(), deviceId, deviceName);
                    // Only a license with a positive activation flag is saved. A license returned
                    // with a flag of 0 leaves isSaveOK false, so onPostExecute reports a saving
                    // error for it.
                    if (license != null && license.getIsActivated() > 0) {
                        String responseData = license.toString();
                        // 存储到缓存中
                        isSaveOK = LicenseUtils.saveKey(context, responseData);
                    }
                    return license;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception message may carry a JSON error body. When ApiError parses it,
                    // onPostExecute can map its msgCode to a message; otherwise the raw text is
                    // shown.
                    errorMessage = e.getMessage();
                    if (e.getMessage() != null) {
                        ApiError error = new ApiError();
                        if (error.parseJson(e.getMessage())) {
                            apiError = error;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(License license) {
                super.onPostExecute(license);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String msg = null;
                // Known server codes take priority over the license outcome. A used key and an
                // unknown key get localized strings, while an empty device id shows the server's
                // own message.
                if (apiError != null && apiError.getMsgCode() != null &&
                        "product_key_activated".equals(apiError.getMsgCode())) {
                    msg = context.getString(R.string.used_key);
                } else if (apiError != null && apiError.getMsgCode() != null &&
                        "product_key_not_found".equals(apiError.getMsgCode())) {
                    msg = context.getString(R.string.invalid_key);
                } else if (apiError != null && apiError.getMsgCode() != null &&
                        "device_id_empty".equals(apiError.getMsgCode())) {
                    msg = apiError.getMessage();
                } else {
                    // Success needs both a license and a completed save. In that case the app
                    // restarts and the final toast below is skipped.
                    if (license != null && !isSaveOK) {
                        msg = context.getString(R.string.error_saving);
                    } else if (license != null && isSaveOK) {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.activate_successfully), Toast.LENGTH_LONG).show();
                        // Restart app
                        DeviceUtils.restartApp(context);
                        return;
                    } else {
                        // With no license and no recognized error code, the raw exception text is
                        // shown as it is.
                        msg = errorMessage;
                    }
                }
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 是否可以联网
     */
    @SuppressLint("MissingPermission")
    public static boolean isNetworkAvailable(final Context context) {
        // The device counts as online only when an active network exists and reports itself both
        // available and connected. No active network gives false.
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    /**
     * 将 Url 转为正确的 Url
     */
    @SuppressLint("NewApi")
    public static String toAsciiUrl(String url) {
        try {
            URL tempUrl = new URL(url);
            URI uri = new URI(tempUrl.getProtocol(), tempUrl.getUserInfo(), tempUrl.getHost(), tempUrl.getPort(),
                    tempUrl.getPath(), tempUrl.getQuery(), tempUrl.getRef());
            url = uri.toASCIIString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 获取存储在缓存中的录音, 开头的字符名称
     */
    public static String[] getPrefixFileNames() {
        SharedPreferences sharedPreferences = CallRecorderApp.getInstance().getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
        String prefixRecordedFileName = sharedPreferences.getString("prefixRecordedFileName", null);
        // Splits the comma-separated value stored by fetchPrefixFileName, e.g. "a,b" gives ["a",
        // "b"]. A missing or empty value gives null, not an empty array.
        if (prefixRecordedFileName != null && prefixRecordedFileName.length() > 0) {
            String[] arr = prefixRecordedFileName.split(",");
            return arr;
        } else {
            return null;
        }
    }

    /**
     * 获取已退款的程序订单信息
     */
    public static List<ProductConfig> getRefundedOrders() {
        try {
            SharedPreferences sharedPreferences = CallRecorderApp.getInstance().getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
            String refundedOrderIds = sharedPreferences.getString("refundedOrderIds", null);
            // Expects a JSON array of objects with an orderId field. Every id is added to the skus
            // of one ProductConfig carrying this app's package name, e.g.
            // [{"orderId":"X"},{"orderId":"Y"}] adds X and then Y to that single entry.
            if (refundedOrderIds != null && refundedOrderIds.length() > 0) {
                JSONArray jsonArray = new JSONArray(refundedOrderIds);
                int len = jsonArray.length();
                List<ProductConfig> productConfigArrayList = new ArrayList<>();
                ProductConfig productConfig = new ProductConfig();
                productConfig.packageName = CallRecorderApp.getInstance().getPackageName();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String orderId = jsonObject.getString("orderId");
                    productConfig.skus.add(orderId);
                }
                productConfigArrayList.add(productConfig);
                return productConfigArrayList;
            } else {
                return new ArrayList<>();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static String downloadText(String httpUrl) throws IOException {
        URL url = new URL(httpUrl);
        final URLConnection conn = url.openConnection();
        // Connecting and reading each time out after 20 seconds, which raises an IOException to
        // the caller.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.connect();
        InputStream input = conn.getInputStream();
        final int length = 1024 * 2;
        byte[] bs = new byte[length];
        int size = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads in 2 KB chunks until the end of the stream and decodes the whole body as UTF-8 at
        // once, so multi-byte characters split across chunks stay intact.
        while ((size = input.read(bs)) != -1) {
            baos.write(bs, 0, size);
        }
        baos.flush();
        input.close();
        baos.close();
        String result = baos.toString("utf-8");
        return result;
    }

    public static String readStream(InputStream is) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(is), 1024 * 2);
        String line = null;
        // readLine strips line terminators, so lines are joined with no separator: "a\nb" becomes
        // "ab".
        while ((line = in.readLine()) != null) {
            builder.append(line);
        }
        is.close();

        return builder.toString();
    }

    /**
     * 从发布的 Url 中读取开头的字符名称
     */
    public static String fetchPrefixFileName() throws IOException {
        SharedPreferences sharedPreferences = CallRecorderApp.getInstance().getSharedPreferences("rateAppPref",
                Context.MODE_PRIVATE);
        String result = downloadText("https://files.example/callrecorder/prefix-file-name.txt");
        // An empty download leaves the previously stored names in place instead of clearing them.
        if (result != null && result.length() > 0) {
            sharedPreferences.edit().putString("prefixRecordedFileName", result).apply();
        }
        return result;
    }

    /**
     * 从 Url 中读取已退款的程序订单信息
     */
    public static String fetchRefundedOrders() throws IOException {
        SharedPreferences sharedPreferences = CallRecorderApp.getInstance().getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
        String orderIds = downloadText("https://files.example/callrecorder/refunded-orders.json");
        // As with the prefix names, only a non-empty body replaces the stored JSON. Network errors
        // propagate to the caller as IOException.
        if (orderIds != null && orderIds.length() > 0) {
            sharedPreferences.edit().putString("refundedOrderIds", orderIds).apply();
        }
        return orderIds;
    }

}
