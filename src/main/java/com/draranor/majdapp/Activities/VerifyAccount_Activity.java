/*
 * Confirms a mobile number with the code the user types. onCreate reads tmobilenumber from
 * prefs_235 and shows it. onClick builds the verifymobile GET URL from that number and the trimmed
 * code, disables the form and calls AttemptVerify, which queues the request. On success
 * MobileVerified and MobileNumber are copied from the returned profile and committed, loggedIn is
 * set in default preferences and the task is replaced by the home screen. Any other reply shows
 * the server's Value text.
 */
package com.draranor.majdapp.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.ConnectionDetector;
import com.draranor.majdapp.app.AppController;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import org.json.JSONObject;

/**
 * Checks the code the server issued for the mobile number SignUp/SignIn left in prefs_235
 * "tmobilenumber". On success: stores "mobilenumber", sets loggedIn and opens the home screen.
 */
public class VerifyAccount_Activity extends Activity implements View.OnClickListener {
    /**
     * Assigned by onClick just before AttemptVerify reads it; null until the first valid click.
     */
    String url = null;
    EditText code;
    TextView mobileTV;
    Button verify;
    ConnectionDetector cd;
    RelativeLayout progressLayout;
    SharedPreferences sp;
    SharedPreferences dp;
    SharedPreferences.Editor edit;
    DilatingDotsProgressBar mDilatingDotsProgressBar;
    /**
     * Read once in onCreate and used both for display and as the mobnum parameter.
     */
    String mobilenumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_account_layout);
        dp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mobileTV = (TextView) findViewById(R.id.verifyMobileTV);
        code = (EditText) findViewById(R.id.input_code);
        verify = (Button) findViewById(R.id.verify);
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);

        sp = getApplicationContext().getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        edit = sp.edit();
        // Defaults to an empty string when nothing was stored, so the screen shows an empty number
        // and sends an empty mobnum.
        mobilenumber = sp.getString("tmobilenumber", "");

        setTitle(getString(R.string.auth_verify_title));
        // The number is inserted into a format string resource.
        mobileTV.setText(getString(R.string.auth_verify_sent_to, mobilenumber));

        verify.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        code.setError(null);

        if (v.getId() == R.id.verify) {
            // The code is trimmed, so input of only spaces shakes the field; the same trimmed text
            // goes into the URL.
            if (code.getText().toString().trim().length() == 0) {
                Animation shake = AnimationUtils.loadAnimation(VerifyAccount_Activity.this, R.anim.shake);
                code.startAnimation(shake);
            } else {
                // Both values are Uri-encoded, so characters such as '&' or '+' stay inside their
                // parameters.
                url = Config.getURL(VerifyAccount_Activity.this)
                        + "opname=verifymobile&" + "mobnum=" + Uri.encode(mobilenumber)
                        + "&code=" + Uri.encode(code.getText().toString().trim());

                // Both inputs stay disabled until EnableViews runs in a completion path.
                code.setEnabled(false);
                verify.setEnabled(false);
                AttemptVerify();
            }
        }
    }

    void AttemptVerify() {
        mDilatingDotsProgressBar.show();
        progressLayout.setVisibility(View.VISIBLE);

        cd = new ConnectionDetector(getApplicationContext());

        if (cd.isConnectingToInternet()) {
            StringRequest verifyRequest = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mDilatingDotsProgressBar.hide();
                    progressLayout.setVisibility(View.GONE);
                    // Re-enabled on every reply before parsing, so a rejected code or unreadable
                    // JSON leaves the form usable; on success the screen finishes anyway.
                    EnableViews();
                    try {
                        JSONObject jObj = new JSONObject(response);

                        final String value = jObj.getString("Value");
                        String r = jObj.getString("Response");

                        Log.d("SERVER RESPONSE IS ", r + "");

                        // Only the exact, case-sensitive "Done" counts as success.
                        if (r.equals("Done")) {
                            JSONObject jsonObject = new JSONObject(jObj.getString("Profile"));

                            // Only these two profile fields are copied; the rest of the profile
                            // was stored earlier by the sign-in path.
                            edit.putString("MobileVerified", jsonObject.getString("MobileVerified"));
                            edit.putString("mobilenumber", jsonObject.getString("MobileNumber"));
                            // commit writes synchronously, so the verified number is saved before
                            // the home screen starts.
                            edit.commit();

                            // This is where an unverified sign-in finally gets loggedIn set to
                            // true.
                            dp.edit().putBoolean("loggedIn", true).apply();

                            Intent homeIntent = new Intent(VerifyAccount_Activity.this, BottomNavigationActivity.class);
                            // CLEAR_TASK together with NEW_TASK removes verification and sign-in
                            // from the back stack.
                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(homeIntent);

                            finish();
                        } else {
                            // A wrong code or any other refusal shows the server's Value text; the
                            // form is already re-enabled for another try.
                            AlertDialog.Builder builder = new AlertDialog.Builder(VerifyAccount_Activity.this);
                            builder.setTitle(null);
                            builder.setMessage(value + "");
                            builder.setNeutralButton(getText(R.string.ok), (dialog, id) -> dialog.cancel());
                            builder.show();
                        }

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
                    Toast.makeText(getApplicationContext(), getText(R.string.errorTryAgain), Toast.LENGTH_LONG).show();
                    EnableViews();
                }
            });

            // Zero retries: a failure or timeout is reported once and the request is not sent
            // again.
            verifyRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(verifyRequest);
        } else {
            // Offline: nothing is queued, so the overlay is hidden and the form re-enabled here.
            mDilatingDotsProgressBar.hide();
            progressLayout.setVisibility(View.GONE);
            Toast.makeText(
                    getApplicationContext(),
                    getText(R.string.noInternetConnection),
                    Toast.LENGTH_LONG).show();
            EnableViews();
        }
    }

    private void EnableViews() {
        code.setEnabled(true);
        verify.setEnabled(true);
    }
}
