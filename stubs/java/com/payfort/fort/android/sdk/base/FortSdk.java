// Stand-in for com.payfort.fort.android.sdk.base.FortSdk (PayFort FORT SDK, not served here), a billing
// service: registerCallback takes no payment and answers "declined" through onFailure (posted on the
// main looper), with the request fields plus status, response_code and response_message.
// testOnlyAnswerPaid is for tests alone: nothing in the app sets it.
package com.payfort.fort.android.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;
import com.payfort.sdk.android.dependancies.base.FortInterfaces;
import com.payfort.sdk.android.dependancies.models.FortRequest;

import java.util.HashMap;
import java.util.Map;

public class FortSdk {

    /** Tests only: when true the next purchases answer paid (onSuccess). Default: declined. */
    public static volatile boolean testOnlyAnswerPaid = false;

    private static final FortSdk INSTANCE = new FortSdk();

    public static FortSdk getInstance() {
        return INSTANCE;
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public void registerCallback(Activity activity, FortRequest fortRequest, String environment, int requestCode,
                                 FortCallBackManager callbackManager, FortInterfaces.OnTnxProcessed callback) {
        Map<String, Object> request = fortRequest.getRequestMap() != null ? fortRequest.getRequestMap() : new HashMap<>();
        Map<String, Object> response = new HashMap<>(request);
        response.remove("sdk_token");
        boolean paid = testOnlyAnswerPaid;
        if (paid) {
            response.put("status", "14");
            response.put("response_code", "14000");
            response.put("response_message", "Success");
            response.put("fort_id", String.valueOf(System.currentTimeMillis()));
        } else {
            response.put("status", "13");
            response.put("response_code", "13000");
            response.put("response_message", "Transaction declined");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                callback.onSuccess(request, response);
            } else {
                callback.onFailure(request, response);
            }
        });
    }
}
