// Stand-in for com.payfort.sdk.android.dependancies.models.FortRequest (PayFort FORT SDK, not served
// here): the purchase request handed to FortSdk.registerCallback.
package com.payfort.sdk.android.dependancies.models;

import java.util.Map;

public class FortRequest {

    private Map<String, Object> requestMap;

    public Map<String, Object> getRequestMap() {
        return requestMap;
    }

    public void setRequestMap(Map<String, Object> requestMap) {
        this.requestMap = requestMap;
    }

    public void setShowResponsePage(boolean showResponsePage) {
    }
}
