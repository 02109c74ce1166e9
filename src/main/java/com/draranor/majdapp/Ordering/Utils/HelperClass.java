/*
 * getDeviceIP sends an empty JSON object by POST to the v2 endpoint with opname=getdeviceip and
 * the headers taken from Config. It reports the server's "Value" through VolleyCallBack: onSuccess
 * when "Response" equals "Done" ignoring case, and onError otherwise. getSha256Hash stands on its
 * own and turns text into a hex digest.
 */
package com.draranor.majdapp.Ordering.Utils;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.draranor.majdapp.Ordering.VolleyCallBack;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.app.AppController;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Ordering helpers that need no screen: the device's address as the server sees it, and the
 * SHA-256 hex digest used for the payment gateway signatures.
 */
public class HelperClass {

    public static void getDeviceIP(VolleyCallBack callBack) {
        String url = Config.getURLV2POST(AppController.getInstance()) + "opname=getdeviceip";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, new JSONObject(),
                response -> {
                    try {
                        // A reply without "Response" or "Value" throws JSONException, which the
                        // catch below turns into onError.
                        if (response.getString("Response").equalsIgnoreCase("Done")) {
                            callBack.onSuccess(response.getString("Value"));
                        } else {
                            callBack.onError(response.getString("Value"));
                        }
                    } catch (Exception e) {
                        // getMessage may be null, so the callback can receive null.
                        callBack.onError(e.getMessage());
                    }
                }, volleyError -> callBack.onError(volleyError.toString())) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                // Content-Type is also set here, matching getBodyContentType.
                headers.put("mms_secretkey", Config.secretKey);
                headers.put("mms_merchant", Config.merchantKey);
                headers.put("Content-Type", "application/json");
                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

        };
        // The retry count is zero, so a single failed attempt goes straight to the error listener
        // and onError.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));

        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes of text, or null when the digest is not available.
     */
    public static String getSha256Hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lower-case hex digits, so the result is 64 characters
                // long. For example, byte -1 formats as "ff" because Formatter treats it as
                // unsigned.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A null text also ends here, since getBytes throws NullPointerException, and the
            // method returns null.
            Log.e("getSha256Hash", e.toString());
            return null;
        }
    }
}
