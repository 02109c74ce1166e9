/*
 * Welcome screen that either sends the user straight on to BottomNavigationActivity or offers
 * sign-in, sign-up, the terms and a language choice. In onCreate, if the default preferences hold
 * the key "119", the stored locale is applied and the user is forwarded to the home screen, and
 * this screen finishes. Otherwise clicks are sent through onClick. The language dialog saves
 * "Locale" and calls setLocale, which restarts this activity through restartActivity so the layout
 * reloads in the new language. The preferences and editor fields are shared by these methods and
 * are set in onCreate before any click can reach them.
 */
package com.draranor.majdapp.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;

import java.util.Locale;

public class Welcome extends AppCompatActivity implements View.OnClickListener {

    Button _btn_signin, _btn_signup;
    TextView termsTV, versionTV;
    ImageView _localeIV;
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        _btn_signin = (Button) findViewById(R.id.signin_btn);
        _btn_signup = (Button) findViewById(R.id.signup_btn);
        termsTV = (TextView) findViewById(R.id.termsTV);
        versionTV = (TextView) findViewById(R.id.versionTV);
        _localeIV = (ImageView) findViewById(R.id.localeIV);
        _btn_signin.setOnClickListener(this);
        _btn_signup.setOnClickListener(this);
        termsTV.setOnClickListener(this);
        _localeIV.setOnClickListener(this);
        context = this;
        // The dialog and setLocale read these two fields, so they must be assigned before any
        // listener can fire.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();
        try {
            String version = null;
            int code = 0;
            // getPackageInfo throws a checked exception for an unknown package, and the catch
            // below absorbs it. The version label is then left as the layout defines it.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo != null) {
                version = pInfo.versionName;
                code = pInfo.versionCode;
                // The version name is padded with one space on each side.
                versionTV.setText(" " + version + " ");
            }
            Log.e("VERSION NAME ", version);
            Log.e("versioncode ", String.valueOf(code));

        } catch (Exception e) {
            e.printStackTrace();
        }
        preferences.edit().putInt("check", 0).apply();
        // The screen is skipped whenever the key exists, whatever its value. The boolean stored
        // under it only decides whether ProgramID is written.
        if (preferences.contains("119")) {
            if (preferences.getBoolean("119", false)) {
                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("ProgramID", Config.PROG_ID).apply();
                Log.e("User ID  ", getApplicationContext().getSharedPreferences("prefs_235", Context.MODE_PRIVATE).getString("mobilenumber", "") + " ");
                Log.e("programid - program ", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("119", false) + " ");
            }
            // Any stored value other than "ar" is normalised to "en" and saved, including a
            // missing key, which reads as "". For example, no "Locale" entry becomes "en".
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Locale", "").equals("ar")) {
                setLocale("ar");
            } else {
                preferences.edit().putString("Locale", "en").apply();
                setLocale("en");
            }
            // setLocale does not restart this screen here, since it is left for the home screen.
            startActivity(new Intent(this, BottomNavigationActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Finishing here keeps this screen out of the back stack once the home screen is up.
            finish();
        }
    }

    /**
     * Shows a single-choice language list with the current language preselected: op is 1 when
     * "Locale" is "ar", otherwise 0. Pressing OK applies only a choice that differs from op.
     */
    public void showRadioButtonDialog() {
        final CharSequence[] items = {" English ", "عربي"};
        // A one-element array lets the anonymous listener store the choice. It starts as "", so
        // pressing OK without tapping a row changes nothing.
        final String[] locale = {""};
        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.change_lang));
        int op = preferences.getString("Locale", "").equals("ar") ? 1 : 0;

        builder.setSingleChoiceItems(items, op, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        locale[0] = "en";
                        break;
                    case 1:
                        locale[0] = "ar";
                        break;
                    default:
                        dialog.dismiss();
                }

            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trace of the nested tests: op 1 with choice "en" saves "en"; op 0 with choice
                // "ar" saves "ar". Every other case, such as re-picking the current language or
                // picking nothing, falls into the empty branch.
                if (op == 0 || !locale[0].equals("en")) {
                    if (op == 1 || !locale[0].equals("ar")) {

                    } else {
                        editor.putString("Locale", "ar");
                        // commit writes synchronously, so the new value is stored before setLocale
                        // may finish and relaunch this activity.
                        editor.commit();
                        setLocale("ar");

                    }

                } else {
                    editor.putString("Locale", "en");
                    editor.commit();
                    setLocale("en");
                }

            }
        });
        builder.create().show();


    }

    @Override
    public void onClick(View v) {
        // Every click writes ProgramID before dispatching, including the terms and language
        // clicks.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("ProgramID", Config.PROG_ID).apply();
        switch (v.getId()) {
            case R.id.signin_btn:
                startActivity(new Intent(this, SignIn.class));
                break;

            case R.id.signup_btn:
                startActivity(new Intent(this, SignUp.class));
                break;

            case R.id.termsTV:
                ShowTermsDialog();
                break;

            case R.id.localeIV:

                showRadioButtonDialog();
                break;

        }
    }


    /**
     * Shows the terms page in a WebView inside a dialog, loading the URL held in a string
     * resource.
     */
    private void ShowTermsDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(Welcome.this);
        alert.setTitle(getText(R.string.terms));
        WebView wv = new WebView(this);
        wv.loadUrl(getText(R.string.terms_url).toString());

        // Returning true after loading the URL in the same view keeps followed links inside the
        // dialog instead of handing them to another app.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        alert.setView(wv);
        alert.setNegativeButton(getText(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }


    /**
     * lang is a language code such as "en" or "ar". This changes the process-wide default locale
     * and the base context's resources, then restarts so the layout reloads in that language. A
     * returning member (key "119") is not restarted, as onCreate sends them on to the home screen.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Only the base context's resources change here. Views already inflated keep their old
        // text until the activity is recreated, which is why the restart below is needed.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setTitle(getString(R.string.action_settings));
        if (!preferences.contains("119")) restartActivity();
    }


    /**
     * Relaunches this screen with its original intent. NEW_TASK together with CLEAR_TASK clears
     * the task, so the new instance starts fresh and inflates its layout with the updated locale.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
