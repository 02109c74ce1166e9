/*
 * Sends an account-recovery request and shows the server's reply. onClick validates the single
 * input and writes the GET URL into the url field, then AttemptSend queues the request with
 * Volley. The Volley listeners run later on the main thread, and each of them hides the progress
 * overlay and re-enables the send button. The url field is the only hand-off between the two
 * methods, so AttemptSend has to run after onClick assigns it.
 */
package com.draranor.majdapp.Activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.ConnectionDetector;
import com.draranor.majdapp.app.AppController;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import org.json.JSONObject;

/**
 * Recover an account: the mobile number or e-mail goes to the server ("forgetpassword"), which answers how
 * the member gets back in; the answer is shown.
 */
public class ForgetPassword_activity extends Activity implements View.OnClickListener {
    /**
     * Assigned by onClick just before AttemptSend reads it; null until the first valid click.
     */
    String url = null;
    EditText mobileEmail;
    Button send;
    ConnectionDetector cd;
    RelativeLayout progressLayout;
    DilatingDotsProgressBar mDilatingDotsProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password_layout);

        mobileEmail = (EditText) findViewById(R.id.input_mobile_email);
        send = (Button) findViewById(R.id.send);
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);

        setTitle(getString(R.string.auth_recover_account));

        send.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clears any error mark left from an earlier attempt before this click is validated.
        mobileEmail.setError(null);

        if (v.getId() == R.id.send) {
            // All spaces are removed first, so input made only of spaces counts as empty and
            // shakes the field instead of sending.
            String text = mobileEmail.getText().toString().replace(" ", "");

            if (text.length() == 0) {
                Animation shake = AnimationUtils.loadAnimation(ForgetPassword_activity.this, R.anim.shake);
                mobileEmail.startAnimation(shake);
            } else {
                url = Config.getURL(ForgetPassword_activity.this)
                        + "opname=forgetpassword&" + (text.contains("@") ? "email=" : "mobnum=") + Uri.encode(text);
                AttemptSend();
            }
        }
    }

    void AttemptSend() {
        // The overlay and the disabled button stop a second request while one is pending; every
        // branch below undoes all three steps.
        mDilatingDotsProgressBar.show();
        progressLayout.setVisibility(View.VISIBLE);
        send.setEnabled(false);

        // A new detector is built on each attempt from the application context.
        cd = new ConnectionDetector(getApplicationContext());

        if (cd.isConnectingToInternet()) {
            StringRequest forgetPasswordRequest = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mDilatingDotsProgressBar.hide();
                    progressLayout.setVisibility(View.GONE);
                    send.setEnabled(true);
                    // Both "Value" and "Response" must be present: a missing key or a body that is
                    // not JSON throws and ends in the error toast.
                    try {
                        JSONObject jObj = new JSONObject(response);

                        // Value is shown whatever Response says, so the server's own text is the
                        // user's message on success and on failure alike.
                        final String value = jObj.getString("Value");
                        String r = jObj.getString("Response");

                        Log.d("SERVER RESPONSE IS ", r + "");

                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPassword_activity.this);
                        builder.setTitle(null);
                        builder.setMessage(value + "");
                        builder.setNeutralButton(getText(R.string.ok), (dialog, id) -> dialog.cancel());
                        builder.show();

                    } catch (Exception e) {
                        // JSON error
                        e.printStackTrace();
                        Toast.makeText(
                                getApplicationContext(),
                                "Error - " + getText(R.string.errorTryAgain),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mDilatingDotsProgressBar.hide();
                    progressLayout.setVisibility(View.GONE);
                    send.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getText(R.string.errorTryAgain), Toast.LENGTH_LONG).show();
                }
            });

            // With zero retries Volley reports a failed or timed-out request once to the error
            // listener and does not send it again.
            forgetPasswordRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(forgetPasswordRequest);
        } else {
            // Offline: nothing is queued, so the overlay and the button are restored here
            // directly.
            mDilatingDotsProgressBar.hide();
            progressLayout.setVisibility(View.GONE);
            send.setEnabled(true);
            Toast.makeText(
                    getApplicationContext(),
                    getText(R.string.noInternetConnection),
                    Toast.LENGTH_LONG).show();
        }
    }
}
