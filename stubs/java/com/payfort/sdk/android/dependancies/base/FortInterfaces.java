// Stand-in for com.payfort.sdk.android.dependancies.base.FortInterfaces (PayFort FORT SDK, not served
// here): the transaction callback FortSdk.registerCallback answers through.
package com.payfort.sdk.android.dependancies.base;

import java.util.Map;

public interface FortInterfaces {

    interface OnTnxProcessed {
        void onCancel(Map<String, Object> requestParamsMap, Map<String, Object> responseMap);

        void onSuccess(Map<String, Object> requestParamsMap, Map<String, Object> responseMap);

        void onFailure(Map<String, Object> requestParamsMap, Map<String, Object> responseMap);
    }
}
