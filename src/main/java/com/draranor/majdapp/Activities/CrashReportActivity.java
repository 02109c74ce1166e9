/*
 * Shows a stack trace that arrives in the "stackTrace" intent extra, with one button that closes
 * the screen and one that emails the report. The email body joins the "userdetial" extra, the
 * current time and the trace between marker lines, and the user picks the mail app from a chooser.
 */
package com.draranor.majdapp.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draranor.majdapp.R;

import java.text.DateFormat;
import java.util.Date;

public class CrashReportActivity extends AppCompatActivity {

	private TextView _report;
	private Button _btnclose, _btnReport;

	SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.crashreport_layout);

	    sp = getApplicationContext().getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        final Intent launchIntent = getIntent();
	    _report = findViewById(R.id.report);
	     _report.setText(launchIntent.getStringExtra("stackTrace"));
	    _btnclose = findViewById(R.id.btnclose);
	    _btnReport = findViewById(R.id.btnReport);

	    _btnclose.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	finish();
			}
		});
	    _btnReport.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // ACTION_SENDTO with a mailto URI limits the choices to apps that handle email
			    // addresses.
			    Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					    "mailto","support@crashreports.example", null));
	            Email.putExtra(Intent.EXTRA_SUBJECT, "App Crash Report");
			    // The time is formatted when the report button is tapped, using the device's
			    // default locale and date-time style.
			    String dt = DateFormat.getDateTimeInstance().format(new Date());
                // A missing "userdetial" extra is concatenated as the text "null".
                Email.putExtra(Intent.EXTRA_TEXT, launchIntent.getStringExtra("userdetial") + "\n\n" + "Crash Time : " + dt +
				    "\n\n\n::::::::::::::::-> Start Of Crash Report <-:::::::::::::::: \n\n" + launchIntent.getStringExtra("stackTrace") +
                    "\n\n::::::::::::::::-> End Of Crash Report <-::::::::::::::::");
			    startActivity(Intent.createChooser(Email, "Send email..."));
		    }
		});
    }    

}
