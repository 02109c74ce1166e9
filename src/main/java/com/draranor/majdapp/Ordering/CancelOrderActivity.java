/*
 * Cancels one order. onCreate reads the order ID and customer from the Intent and wires the
 * confirm button. CancelOrderAPI checks that a reason is chosen, posts the cancel request and
 * handles the reply. A "Done" reply finishes the screen with a result the caller can read; any
 * other reply, or a network error, shows an error dialog and leaves the screen open so the request
 * can be tried again.
 */
package com.draranor.majdapp.Ordering;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.CommonFunctions;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.app.AppController;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Cancels one order: the customer picks a reason (and may add a comment), the server is asked to
 * cancel, and on success the screen finishes with RESULT_OK and updated=true.
 * Extras: "customerInfo" (Gson of OrderObject.CustomerObject) and "orderID".
 */
public class CancelOrderActivity extends AppCompatActivity {

    RadioGroup cancelReasonsRG;
    EditText cancelCommentET;
    Button confirmCancelBtn;
    ProgressDialog pd;
    OrderObject.CustomerObject customer;
    String orderID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_order_layout);
        setTitle(getText(R.string.checkout_cancelOrder));

        cancelReasonsRG = findViewById(R.id.cancelReasonsRG);
        cancelCommentET = findViewById(R.id.cancelCommentET);
        confirmCancelBtn = findViewById(R.id.confirmCancelBtn);
        pd = new ProgressDialog(this);

        orderID = getIntent().getStringExtra("orderID");
        // Gson returns null when the extra is missing, so an empty customer is created instead.
        // Its null fields are then left out of the request, because JSONObject.put drops a key
        // whose value is null.
        customer = new Gson().fromJson(getIntent().getStringExtra("customerInfo"), OrderObject.CustomerObject.class);
        if (customer == null) {
            customer = new OrderObject.CustomerObject();
        }

        confirmCancelBtn.setOnClickListener(v -> CancelOrderAPI());
    }

    private void CancelOrderAPI() {
        // RadioGroup returns -1 when no button is checked; the group then shakes, a hint is shown
        // and nothing is sent.
        int checked = cancelReasonsRG.getCheckedRadioButtonId();
        if (checked == -1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            cancelReasonsRG.startAnimation(shake);
            Toast.makeText(this, getText(R.string.checkout_chooseCancelReason), Toast.LENGTH_SHORT).show();
            return;
        }
        // The reason sent is the label of the checked button, exactly as shown on screen.
        String reason = ((RadioButton) findViewById(checked)).getText().toString();
        String comment = cancelCommentET.getText().toString().trim();

        pd.setMessage(getText(R.string.processingLabel));
        // The user cannot dismiss the dialog, so it blocks the screen until a reply or an error
        // arrives.
        pd.setCancelable(false);
        pd.show();

        String url = Config.getURLV2POST(this) + "opname=cancelorder";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("orderID", orderID);
            jsonObject.put("customerMobile", customer.customerMobile);
            jsonObject.put("customerID", customer.customerID);
            jsonObject.put("reason", reason);
            // An empty comment is sent as "-".
            jsonObject.put("comment", comment.length() > 0 ? comment : "-");
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject,
                response -> {
                    pd.dismiss();
                    try {
                        // Success is a "Response" of "Done" in any letter case; "Value" holds the
                        // message shown in both cases.
                        if (response.getString("Response").equalsIgnoreCase("Done")) {
                            Toast.makeText(this, response.getString("Value"), Toast.LENGTH_SHORT).show();
                            // The "updated"=true extra lets the starting screen tell that the
                            // order changed.
                            setResult(RESULT_OK, new Intent().putExtra("updated", true));
                            finish();
                        } else {
                            CommonFunctions.ShowDialog(this, getText(R.string.error).toString(), response.getString("Value"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, volleyError -> {
            // Network and server errors show a fixed failure text, not any message from the
            // server.
            Log.e("cancelorder", volleyError.toString());
            pd.dismiss();
            CommonFunctions.ShowDialog(this, getText(R.string.error).toString(), getText(R.string.checkout_cancelFailed).toString());
        }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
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
        // Zero retries, so Volley does not post a cancel a second time after it reaches the
        // server.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));

        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }
}
