/*
 * Signs a member in and saves the returned profile locally. onCreate opens two preference stores
 * and reads the device id when phone-state permission is granted. onClick validates the input,
 * builds the login URL (mobile, device id, push token) into url, disables the form and calls
 * AttemptSignIn; the password is not in the URL but goes in the POST body through getParams. On a
 * "Done" reply the profile is written to prefs_235, the current program id is flagged in both
 * stores and stored notifications are deleted. The flow then forks on MobileVerified between the
 * home screen and the verification screen.
 */
package com.draranor.majdapp.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.SQLDB.DBHelper;
import com.draranor.majdapp.Utils.CommonFunctions;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.ConnectionDetector;
import com.draranor.majdapp.app.AppController;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * Sign in with mobile number and password. On success it stores the profile exactly as SignUp's
 * success path does and opens the home screen (or VerifyAccount_Activity for an unverified mobile).
 */
public class SignIn extends Activity implements View.OnClickListener {
    /**
     * Written by onClick and read by AttemptSignIn; it carries every login parameter except the
     * password.
     */
    String url = null;
    EditText mobile, password;
    Button signin;
    ConnectionDetector cd;
    RelativeLayout progressLayout;
    /**
     * Stays null when the permission is missing or getDeviceId throws; string concatenation then
     * puts the text null into the URL.
     */
    String deviceid;
    /**
     * prefs_235, where the profile is written; VerifyAccount_Activity opens the same file by name
     * to read tmobilenumber.
     */
    SharedPreferences sp;
    /**
     * Default preferences: the source of ProgramID and the store that holds the loggedIn flag.
     */
    SharedPreferences dp;
    /**
     * A single editor reused along the whole success path; its changes stay pending until a commit
     * or apply.
     */
    SharedPreferences.Editor edit;
    DilatingDotsProgressBar mDilatingDotsProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_layout);
        dp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mobile = (EditText) findViewById(R.id.input_mobile);
        password = (EditText) findViewById(R.id.input_password);
        signin = (Button) findViewById(R.id.signin);
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);

        sp = getApplicationContext().getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        edit = sp.edit();

        setTitle(getString(R.string.auth_signin));

        signin.setOnClickListener(this);

        // the device id is read only when SignUp's permission request has already been granted
        if (ContextCompat.checkSelfPermission(SignIn.this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                deviceid = telephonyManager.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        mobile.setError(null);
        password.setError(null);

        if (v.getId() == R.id.signin) {
            // The checks run in order (mobile empty, password empty, mobile format), so only the
            // first failing field is signalled.
            Animation shake = AnimationUtils.loadAnimation(SignIn.this, R.anim.shake);

            if (mobile.getText().toString().length() == 0) {
                mobile.startAnimation(shake);
            } else if (password.getText().toString().length() == 0) {
                password.startAnimation(shake);
            } else if (!(mobile.getText().toString().length() >= 10)
                    || !CommonFunctions.isNumeric(mobile.getText().toString())) {
                // Reached when the number has fewer than 10 characters or isNumeric rejects it;
                // "12345" has 5 characters and fails the length test.
                mobile.setError(getText(R.string.hint_mobile));
            } else {
                // The push registration id stored under my_firebase_id; null when none is stored,
                // which concatenates as the text null.
                String regId = getApplicationContext()
                        .getSharedPreferences("my_firebase_id", Context.MODE_PRIVATE).getString("regId", null);

                // Only the mobile number is Uri-encoded; deviceid and regId are appended as they
                // are.
                url = Config.getURL(SignIn.this)
                        + "opname=login&" + "mobnum=" + Uri.encode(mobile.getText().toString())
                        + "&deviceid=" + deviceid
                        + "&tokenid=" + regId;

                // The form is disabled before the request. Every completion path calls EnableViews
                // except the verified success, which finishes the screen instead.
                DisableViews();
                AttemptSignIn();
            }
        }
    }

    void AttemptSignIn() {
        mDilatingDotsProgressBar.show();
        progressLayout.setVisibility(View.VISIBLE);

        cd = new ConnectionDetector(getApplicationContext());

        if (cd.isConnectingToInternet()) {
            // POST is used so that getParams below can supply the password as a form body, while
            // the other parameters stay in the query string.
            StringRequest signInRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mDilatingDotsProgressBar.hide();
                    progressLayout.setVisibility(View.GONE);
                    try {
                        JSONObject jObj = new JSONObject(response);

                        final String value = jObj.getString("Value");
                        String r = jObj.getString("Response");

                        Log.d("SERVER RESPONSE IS ", r + "");

                        // Only the exact, case-sensitive "Done" counts as success; any other value
                        // shows Value in a dialog.
                        if (r.equals("Done")) {
                            // Profile arrives as a JSON string nested in the reply and is parsed a
                            // second time. Any missing key throws before the commit below.
                            JSONObject jsonObject = new JSONObject(jObj.getString("Profile"));

                            edit.putString("FullName", jsonObject.getString("FullName"));
                            edit.putString("FirstName", jsonObject.getString("FirstName"));
                            edit.putString("LastName", jsonObject.getString("LastName"));
                            // The server's LoyaltyCustomerID is stored under MemberID, and CardNo
                            // is stored under CardNumber further down.
                            edit.putString("MemberID", jsonObject.getString("LoyaltyCustomerID"));
                            edit.putString("Gender", "M");
                            edit.putString("Email", jsonObject.getString("Email"));
                            edit.putString("cardType", jsonObject.getString("CardTier"));

                            edit.putString("MaritalStatus", jsonObject.getString("MaritalStatus"));
                            edit.putString("City", jsonObject.getString("City"));
                            edit.putString("DOB", jsonObject.getString("DOB"));

                            edit.putString("DeviceID", deviceid);

                            edit.putString("CardNumber", jsonObject.getString("CardNo"));
                            edit.putString("VerifyPin", jsonObject.getString("CardPIN"));

                            edit.putString("MobileVerified", jsonObject.getString("MobileVerified"));
                            edit.putString("EmailVerified", jsonObject.getString("EmailVerified"));

                            edit.putString("guest", "no");

                            // The current ProgramID value is used as a key and set to true, both
                            // in default preferences here and in prefs_235 on the next line.
                            dp.edit().putBoolean(dp.getString("ProgramID", ""), true).apply();

                            edit.putBoolean(dp.getString("ProgramID", ""), true);

                            // commit writes synchronously, so the profile is saved before the next
                            // screen starts.
                            edit.commit();

                            // Runs on every successful sign-in, before the verified check.
                            new DBHelper(getApplicationContext()).deleteAllNotification();
                            // MobileVerified "1" in any letter case goes home. Any other value
                            // goes to verification, with the number placed under tmobilenumber,
                            // where VerifyAccount_Activity reads it.
                            if (jsonObject.getString("MobileVerified").equalsIgnoreCase("1")) {

                                // loggedIn is set only on this branch; on the unverified branch
                                // VerifyAccount_Activity sets it after a correct code.
                                dp.edit().putBoolean("loggedIn", true).apply();

                                Intent homeIntent = new Intent(SignIn.this, BottomNavigationActivity.class);
                                // apply also writes anything else still pending on this shared
                                // editor.
                                edit.putString("mobilenumber", jsonObject.getString("MobileNumber")).apply();
                                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from
                                // home does not return to sign-in.
                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(homeIntent);

                                finish();
                            } else {
                                edit.putString("tmobilenumber", jsonObject.getString("MobileNumber")).apply();

                                Intent verifyIntent = new Intent(SignIn.this, VerifyAccount_Activity.class);
                                // Sign-in stays underneath the verification screen and is
                                // re-enabled, so Back returns to a usable form.
                                verifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(verifyIntent);
                                EnableViews();
                            }
                        } else {
                            EnableViews();
                            ShowMessage(value);
                        }

                    } catch (Exception e) {
                        // JSON error
                        e.printStackTrace();
                        Toast.makeText(
                                getApplicationContext(),
                                "Error - " + getText(R.string.errorTryAgain),
                                Toast.LENGTH_LONG).show();
                        EnableViews();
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
            }) {
                // The password goes in the POST body, not in the URL.
                @Override
                protected Map<String, String> getParams() {
                    // Spaces are stripped from the password before sending, so "ab c" is sent as
                    // "abc".
                    return Collections.singletonMap("password", password.getText().toString().replace(" ", ""));
                }
            };

            // Zero retries: a failure or timeout is reported once to the error listener and the
            // request is not sent again.
            signInRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(signInRequest);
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

    /**
     * Shows the server's Value text in a dialog whose single neutral button dismisses it.
     */
    private void ShowMessage(String value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SignIn.this);
        builder.setTitle(null);
        builder.setMessage(value + "");
        builder.setNeutralButton(getText(R.string.ok), (dialog, id) -> dialog.cancel());
        builder.show();
    }

    /**
     * Re-enables the three inputs together after any outcome that keeps this screen open.
     */
    private void EnableViews() {
        mobile.setEnabled(true);
        password.setEnabled(true);
        signin.setEnabled(true);
    }

    /**
     * Called just before a request is built, so the form cannot be submitted twice while it is
     * pending.
     */
    private void DisableViews() {
        mobile.setEnabled(false);
        password.setEnabled(false);
        signin.setEnabled(false);
    }
}
