// Stand-in for com.paytabs.paytabs_sdk.payment.ui.activities.PayTabActivity (PayTabs SDK, not served
// here), a billing service: it takes no payment and finishes at once with RESULT_OK and a declined
// answer (pt_response_code "481", never the paid code "100").
package com.paytabs.paytabs_sdk.payment.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayTabActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent()
                .putExtra("pt_response_code", "481")
                .putExtra("pt_result", "Transaction declined"));
        finish();
    }
}
