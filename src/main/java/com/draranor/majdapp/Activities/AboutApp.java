/*
 * Looks up the installed package's versionName and shows it in versionTV as "( Version X )". When
 * the application is flagged debuggable, " ( Developer Mode )" is added inside the brackets. If
 * the package lookup fails, the fallback 0.0.0 stays.
 */
package com.draranor.majdapp.Activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draranor.majdapp.R;

public class AboutApp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        TextView tv = findViewById(R.id.versionTV);
        String versionName = "0.0.0";
        try {
            PackageInfo versionInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = versionInfo.versionName + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A nonzero AND with FLAG_DEBUGGABLE marks a debuggable build, so version 1.4 shows "(
        // Version 1.4 ( Developer Mode ) )".
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        versionName += isDebuggable ? " ( Developer Mode )" : "";
        tv.setText("( Version " + versionName + " )");
    }
}
