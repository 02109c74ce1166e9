// Stand-in for com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager (PayFort FORT SDK,
// not served here): an opaque handle passed to FortSdk.registerCallback.
package com.payfort.fort.android.sdk.base.callbacks;

public interface FortCallBackManager {

    class Factory {
        public static FortCallBackManager create() {
            return new FortCallBackManager() {
            };
        }
    }
}
