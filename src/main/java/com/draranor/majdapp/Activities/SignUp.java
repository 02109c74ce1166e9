/*
 * Registration screen that collects name, email, mobile number and password, checks them, and
 * creates the account on the server. Tapping register runs the checks in onClick and, if they
 * pass, splits the name into fname and lname and shows a terms dialog. Only the dialog's OK path,
 * onOkClicked, builds url from the field values, deviceid and the stored token, and then calls
 * AttemptRegister, so that order must hold. A successful response fills the "prefs_235" profile
 * and opens either the home screen or the verification screen. onCreate reads deviceid when
 * phone-state permission is already granted; otherwise onRequestPermissionsResult reads it after
 * the grant.
 */
package com.draranor.majdapp.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.SQLDB.DBHelper;
import com.draranor.majdapp.Utils.CommonFunctions;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.ConnectionDetector;
import com.draranor.majdapp.Utils.GeneralDialogFragment;
import com.draranor.majdapp.app.AppController;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

public class SignUp extends Activity implements View.OnClickListener, GeneralDialogFragment.OnDialogFragmentClickListener {
    /**
     * Set only in onOkClicked and read by AttemptRegister, so it stays null until the terms dialog
     * is accepted.
     */
    String url = null;
    EditText email, password, fnameLname, mobile;

    Button register;
    TextView recoverAccount;
    ConnectionDetector cd;
    RelativeLayout progressLayout;
    TelephonyManager telephonyManager;
    /**
     * Stays null if phone-state permission is never granted or getDeviceId throws, and is then
     * sent and stored as it is.
     */
    String deviceid;
    /**
     * sp is the "prefs_235" file that receives the profile after sign-up; dp is the default
     * preferences file holding "ProgramID", "Locale" and "loggedIn".
     */
    SharedPreferences sp;
    SharedPreferences dp;
    SharedPreferences.Editor edit;
    /**
     * Request codes passed to requestPermissions. Only READ_PHONE_STATE_PERMISSION has a branch in
     * onRequestPermissionsResult.
     */
    int READ_PHONE_STATE_PERMISSION = 1;
    int CAMERA_PERMISSION = 2;
    /**
     * Filled by onClick's name split and read by onOkClicked when it builds the query.
     */
    String fname = "", lname = "";
    DilatingDotsProgressBar mDilatingDotsProgressBar;
    /**
     * Flipped by TogglePIN to track whether the password is currently masked.
     */
    boolean passwordHidden = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_layout);
        dp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Looks up views with findViewById, so it must come after setContentView or every field
        // would be null.
        initialize();

        sp = getApplicationContext().getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        // A single Editor kept for the whole activity; the profile writes in AttemptRegister pile
        // up on it until commit or apply.
        edit = sp.edit();
        
        setTitle(getString(R.string.signup));
        
        register.setOnClickListener(this);
        recoverAccount.setOnClickListener(this);
        
        // Without the permission, the request goes out and deviceid is read later in
        // onRequestPermissionsResult; with it, the id is read right away.
        if (ContextCompat.checkSelfPermission(SignUp.this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    READ_PHONE_STATE_PERMISSION
            );
        } else {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception from getDeviceId is caught and printed, and deviceid stays null.
            try {
                deviceid = telephonyManager.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void initialize() {
        email = (EditText) findViewById(R.id.input_email);
        password = (EditText) findViewById(R.id.input_password);
        fnameLname = (EditText) findViewById(R.id.fnameLname);
        mobile = (EditText) findViewById(R.id.input_mobile);
        recoverAccount = (TextView) findViewById(R.id.recoverAccount);
        register = (Button) findViewById(R.id.register);
        
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted permission request can return empty arrays, so the length guard keeps
        // grantResults[0] in range.
        if(requestCode == READ_PHONE_STATE_PERMISSION && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Checks again right before the guarded call; if that check fails, the method
                // returns and deviceid stays null.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    deviceid = telephonyManager.getDeviceId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // On denial the user can ask again, which requests the permission again and can
                // bring this dialog back, or cancel, which closes sign-up.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getText(R.string.Persmission_Required));
                builder.setMessage(getText(R.string.Permission_is_required) + "");
                builder.setNeutralButton(getText(R.string.grant_permission), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (ContextCompat.checkSelfPermission(SignUp.this,
                                Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(
                                    SignUp.this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    READ_PHONE_STATE_PERMISSION
                            );
                        } else {
                            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            try {
                                deviceid = telephonyManager.getDeviceId();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // CAMERA is requested only from this dialog button, together with the
                        // phone-state retry.
                        if (ContextCompat.checkSelfPermission(SignUp.this,
                                Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(
                                    SignUp.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    CAMERA_PERMISSION
                            );
                        }
                    }
                });
                builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        finish();

                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Clears old error text first so a field fixed since the last tap no longer shows a stale
        // message.
        fnameLname.setError(null);
        password.setError(null);
        email.setError(null);
        mobile.setError(null);

        switch (v.getId()) {

            case R.id.register:
                Animation shake = AnimationUtils.loadAnimation(SignUp.this, R.anim.shake);

                // Only the first failing rule reacts. Empty fields come first and shake, in the
                // order name, email, mobile, password. Format rules come next and set error text,
                // so an empty password shakes even when the email is malformed. A name or email
                // containing '&' is rejected.
                if (fnameLname.getText().toString().length() == 0 || fnameLname.getText().toString().contains("&")) {
                    fnameLname.startAnimation(shake);
                } else if (email.getText().toString().length() == 0) {
                    email.startAnimation(shake);
                } else if (mobile.getText().toString().length() == 0) {
                    mobile.startAnimation(shake);
                } else if (password.getText().toString().length() == 0) {
                    password.startAnimation(shake);
                } else if (!CommonFunctions.isValidEmail(email.getText().toString()) ||
                        email.getText().toString().contains("&")) {

                    email.setError(getText(R.string.invalidemail));
                } else if (!(mobile.getText().toString().length() >= 10)) {
                    mobile.setError(getText(R.string.hint_mobile));
                } else if (!CommonFunctions.isNumeric(mobile.getText().toString())) {
                    mobile.setError(getText(R.string.hint_mobile));
                } else if (password.getText().toString().length() < 6) {

                    password.setError(getText(R.string.mini_six_lbl));

                } else if (fnameLname.getText().toString().length() > 0) {

                    String name = fnameLname.getText().toString();

                    // Trims the name, then splits on runs of spaces: "  Ann  Marie Lee " gives
                    // ["Ann","Marie","Lee"], so fname is "Ann" and lname is "Marie Lee". A single
                    // word such as "Ann" gives one element and shows the error instead.
                    String[] words = name.trim().split(" +");

                    if (words.length < 2) {

                        fnameLname.setError(getText(R.string.firstnameandlastname));

                    } else {

                        fname = words[0];

                        lname = words[1];

                        for (int w = 2; w < words.length; w++) {
                            lname += " " + words[w];
                        }

                        // No request is sent here; registration starts only when the dialog
                        // reports OK through onOkClicked.
                        GeneralDialogFragment dialogFragment = GeneralDialogFragment.newInstance("SignUp", getText(R.string.terms).toString(), getText(R.string.agreeterms).toString(), getText(R.string.terms_url).toString());
                        
                        // Show DialogFragment
                        dialogFragment.show(getFragmentManager(), "dialog");
                        // With cancelable off, back presses and outside touches don't dismiss the
                        // dialog.
                        dialogFragment.setCancelable(false);
                    }
                }

                break;
            case R.id.recoverAccount:
                Intent i = new Intent(SignUp.this, ForgetPassword_activity.class);
                startActivity(i);
                break;

        }

    }

    /**
     * While the view with id R.id.password is pressed, the text shows in plain form, and releasing
     * it masks the text again. The cursor is moved to the end each time so it doesn't jump.
     * Returning true consumes every touch event.
     */
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() == R.id.password) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    password.setSelection(password.getText().length());
                    break;
                case MotionEvent.ACTION_UP:
                    password.setSelection(password.getText().length());
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    break;
            }
        }
        return true;
    }


    /**
     * Needs url to have been built by onOkClicked. It shows the progress overlay, then either
     * queues the POST or reports no connection. Each way out hides the progress and turns the
     * fields back on, except the two success branches, which leave the screen.
     */
    void AttemptRegister() {
        mDilatingDotsProgressBar.show();
        progressLayout.setVisibility(View.VISIBLE);
        
        register.setEnabled(false);
        cd = new ConnectionDetector(getApplicationContext());
        
        if (cd.isConnectingToInternet()) {
            StringRequest registerRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mDilatingDotsProgressBar.hide();
                    progressLayout.setVisibility(View.GONE);
                    register.setEnabled(true);
                    try {
                        // The reply must carry "Value" (a message) and "Response"; "Done" means
                        // success. A missing key throws and ends up in the catch below, which
                        // shows the retry toast.
                        JSONObject jObj = new JSONObject(response);

                        final String value = jObj.getString("Value");
                        String r = jObj.getString("Response");

                        Log.d("SERVER RESPONSE IS ", r + "");

                        if (r.equals("Done")) {
                            Log.d("Success == 1", "Signup SUCESS Setup Profile NOW");

                            // "Profile" holds a JSON string, so it is parsed a second time to
                            // reach the profile fields.
                            JSONObject jsonObject = new JSONObject(jObj.getString("Profile"));

                            edit.putString("FullName", jsonObject.getString("FullName"));
                            edit.putString("FirstName", jsonObject.getString("FirstName"));
                            edit.putString("LastName", jsonObject.getString("LastName"));
                            edit.putString("MemberID", jsonObject.getString("LoyaltyCustomerID"));
                            // Gender is always stored as "M"; it is not taken from the response.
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

                            // The value stored under "ProgramID" is used as the key of a true
                            // flag, written both to the default preferences and to sp.
                            dp.edit().putBoolean(dp.getString("ProgramID", ""), true).apply();

                            edit.putBoolean(dp.getString("ProgramID", ""), true);

                            // Commits all profile writes above to disk at once, before the screen
                            // changes.
                            edit.commit();
                            
                            // Deletes stored notifications so the new account starts with none.
                            new DBHelper(getApplicationContext()).deleteAllNotification();
                            // "1" in any letter case counts as verified: loggedIn is set, the
                            // number is saved as "mobilenumber" and home opens. Otherwise the
                            // number goes to "tmobilenumber" and the verification screen opens.
                            if (jsonObject.getString("MobileVerified").equalsIgnoreCase("1")) {

                                dp.edit().putBoolean("loggedIn", true).apply();

                                Intent homeIntent = new Intent(SignUp.this, BottomNavigationActivity.class);
                                edit.putString("mobilenumber", jsonObject.getString("MobileNumber")).apply();
                                // NEW_TASK together with CLEAR_TASK makes home the only activity,
                                // so back can't return to sign-up.
                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(homeIntent);

                                finish();
                            } else {
                                edit.putString("tmobilenumber", jsonObject.getString("MobileNumber")).apply();

                                Intent verifyIntent = new Intent(SignUp.this, VerifyAccount_Activity.class);
                                // This activity is not finished here, so back from verification
                                // returns to the filled-in form.
                                verifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(verifyIntent);

                            }
                        } else {
                            // The server refused the request: the fields are turned back on and
                            // the server's "Value" text is shown as the message.
                            EnableViews();
                            Log.d("Success == 0", value + "");

                            AlertDialog.Builder builder = new AlertDialog.Builder(SignUp.this);
                            builder.setTitle(null);

                            builder.setMessage(value + "");

                            builder.setNeutralButton(getText(R.string.ok),
                                    (dialog, id) -> dialog.cancel());

                            builder.show();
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
                    register.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getText(R.string.errorTryAgain), Toast.LENGTH_LONG).show();
                    EnableViews();

                }
            }) {
                // The password goes in the POST body, not in the URL.
                @Override
                protected Map<String, String> getParams() {
                    // Spaces are removed when the request is sent: "ab c12" becomes "abc12". The
                    // six-character check in onClick counted the text before removal.
                    return Collections.singletonMap("password", password.getText().toString().replace(" ", ""));
                }
            };


            // Zero retries, so Volley sends this registration POST at most once.
            registerRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Uses the app-wide queue from AppController. Volley delivers both listeners on the
            // main thread, so they update views directly.
            AppController.getInstance().addToRequestQueue(registerRequest);
        } else {
            // No connection: nothing is queued, and EnableViews also turns the register button
            // back on.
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
     * Starts a ZXing scan through IntentIntegrator that accepts every barcode format, uses camera
     * 0, and saves no beep or image. The result comes back to this activity as an activity result.
     */
    private void ScanQR() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(SignUp.this);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.setPrompt("Scan");
        scanIntegrator.setCameraId(0);
        scanIntegrator.setBeepEnabled(false);
        scanIntegrator.setBarcodeImageEnabled(false);
        scanIntegrator.initiateScan();

    }


    private void EnableViews() {
        email.setEnabled(true);
        password.setEnabled(true);
        fnameLname.setEnabled(true);
        mobile.setEnabled(true);
        register.setEnabled(true);
    }

    /**
     * Called before the request is queued. getParams reads the password field when Volley sends
     * the request, so locking the fields keeps the sent values the same as the ones checked.
     */
    private void DisableViews() {
        email.setEnabled(false);
        password.setEnabled(false);
        fnameLname.setEnabled(false);
        mobile.setEnabled(false);
        register.setEnabled(false);
    }

    @Override
    public void onOkClicked(GeneralDialogFragment dialogFragment) {
        // Spaces are removed from the email, but the mobile number is used as typed. regId comes
        // from the "my_firebase_id" file and is null if no token was saved.
        String Memail = email.getText().toString().replace(" ", "");
        String regId = getApplicationContext()
                .getSharedPreferences("my_firebase_id", Context.MODE_PRIVATE).getString("regId",
                        null);

        // user input is encoded so characters like '&' cannot alter the query
        url = Config.getURL(SignUp.this)
                + "opname=registration&" + "mobnum=" + Uri.encode(mobile.getText().toString()) + "&email=" + Uri.encode(Memail)
                + "&cardno=0" + "&fname=" + Uri.encode(fname) + "&lname=" + Uri.encode(lname)
                + "&deviceid=" + deviceid +
                "&tokenid=" + regId;

        // Order matters: url is complete before the fields lock, and the dialog closes before the
        // request starts.
        DisableViews();

        dialogFragment.dismiss();
        AttemptRegister();
    }

    @Override
    public void onCancelClicked(GeneralDialogFragment dialogFragment) {
        // Declining only closes the dialog; the fields stay editable and nothing is sent.
        dialogFragment.dismiss();
    }

    /**
     * Empty bodies required by the dialog listener interface; these events need no action on this
     * screen.
     */
    @Override
    public void onClosedClicked(GeneralDialogFragment dialogFragment) {
    }

    @Override
    public void onRedeemClicked(GeneralDialogFragment dialogFragment, String title, int points, Button button) {
    }
    
    /**
     * Does nothing while the password is empty. Otherwise it swaps between plain and masked text,
     * keeps the cursor at the end and flips passwordHidden.
     */
    public void TogglePIN(View v) {
        if (password.getText().toString().length() > 0) {
            if (passwordHidden) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                password.setSelection(password.getText().length());
            } else {
                password.setSelection(password.getText().length());
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            passwordHidden = !passwordHidden;
        }
    }
}
