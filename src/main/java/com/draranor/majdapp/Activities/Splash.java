/*
 * Splash screen that labels debuggable builds, waits 1100 ms, applies the saved language, and then
 * opens the home screen if the user is logged in or the welcome screen if not.
 */
package com.draranor.majdapp.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;

import java.util.Locale;

public class Splash extends AppCompatActivity {

    TextView ver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);


        // True only when the app was built with the debuggable flag set.
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        ver = (TextView) findViewById(R.id.versiontv);
        if (isDebuggable) {
            ver.setText("( Developer Mode )");
        }


        int SPLASH_TIME_OUT = 1100;
        // The delayed task runs once on the main thread; the language and the next screen are
        // chosen only after the wait.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // Only "ar" selects Arabic; any other stored value, or none, falls back to
                // English.
                if (dp.getString("Locale", "").equals("ar")) {

                    setLocale("ar", dp);
                } else {

                    setLocale("en", dp);
                }


            }
        }, SPLASH_TIME_OUT);
    }

    public void setLocale(String lang, SharedPreferences dp) {

        Locale locale = new Locale(lang);

        Locale.setDefault(locale);

        Configuration config = new Configuration();

        config.locale = locale;

        // Replaces the resource configuration before the next screen starts, so it loads strings
        // in the chosen language.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());



        // Login state comes from "loggedIn", which sign-up sets once the mobile number is
        // verified.
        if (dp.getBoolean("loggedIn", false)) {


            startActivity(new Intent(Splash.this, BottomNavigationActivity.class));
        } else {


            startActivity(new Intent(Splash.this, Welcome.class));
        }
        // Finishing the splash means back from the next screen doesn't return to it.
        finish();

    }
}
