/*
 * Transaction survey screen. It reads a transaction ID and an underscore-separated question list
 * from the launching intent, then shows one label and rating bar for each of the first five
 * questions. Submitting checks the transaction ID, the stored mobile number and connectivity, then
 * sends all five rounded ratings as query values. Back and the "go back" text both go through
 * ShowToast, which closes the screen only when submitIsDone is true.
 */
package com.draranor.majdapp.Activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.ConnectionDetector;
import com.draranor.majdapp.app.AppController;

public class Survey extends AppCompatActivity {


    LinearLayout lq1, lq2, lq3, lq4, lq5;

    TextView q1, q2, q3, q4, q5, goBack;

    RatingBar r1, r2, r3, r4, r5;

    Button submit;

    int id;
    String mobnum, question;
    /**
     * Empty by default, so with no question list the display loop shows nothing.
     */
    String[] questions = new String[0];
    String tid = null;
    boolean submitIsDone = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);


        goBack = (TextView) findViewById(R.id.gobackTV);
        lq1 = (LinearLayout) findViewById(R.id.lq1);
        lq2 = (LinearLayout) findViewById(R.id.lq2);
        lq3 = (LinearLayout) findViewById(R.id.lq3);
        lq4 = (LinearLayout) findViewById(R.id.lq4);
        lq5 = (LinearLayout) findViewById(R.id.lq5);
        q1 = (TextView) findViewById(R.id.q1);
        q2 = (TextView) findViewById(R.id.q2);
        q3 = (TextView) findViewById(R.id.q3);
        q4 = (TextView) findViewById(R.id.q4);
        q5 = (TextView) findViewById(R.id.q5);

        r1 = (RatingBar) findViewById(R.id.ratingBar1);
        r2 = (RatingBar) findViewById(R.id.ratingBar2);
        r3 = (RatingBar) findViewById(R.id.ratingBar3);
        r4 = (RatingBar) findViewById(R.id.ratingBar4);
        r5 = (RatingBar) findViewById(R.id.ratingBar5);
        submit = (Button) findViewById(R.id.submit_btn);


        // All three values are read only when "Transaction_ID" is present; otherwise tid stays
        // null and submitting closes the screen.
        if (getIntent().getExtras().containsKey("Transaction_ID")) {
            id = getIntent().getIntExtra("id", 9999);
            tid = getIntent().getStringExtra("Transaction_ID");
            question = getIntent().getStringExtra("Questions");
            if (question.length() > 0) {
                // "Food_Service_Price" becomes three questions, which turn on three rows.
                questions = question.split("_");
            }

        }

        // Limited by both the array length and the five rows: seven questions show the first five,
        // and rows past the count keep their layout visibility.
        for (int i = 1; i <= questions.length && i <= 5; i++) {

            switch (i) {
                case 1:
                    lq1.setVisibility(View.VISIBLE);
                    q1.setText(questions[0]);
                    break;
                case 2:
                    lq2.setVisibility(View.VISIBLE);
                    q2.setText(questions[1]);
                    break;
                case 3:
                    lq3.setVisibility(View.VISIBLE);
                    q3.setText(questions[2]);
                    break;
                case 4:
                    lq4.setVisibility(View.VISIBLE);
                    q4.setText(questions[3]);
                    break;
                case 5:
                    lq5.setVisibility(View.VISIBLE);
                    q5.setText(questions[4]);
                    break;
            }
        }




        // The fallback "0" has fewer than four characters, so a missing number fails the submit
        // check.
        mobnum = getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE).getString("mobilenumber", "0");

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The checks run in order: missing transaction ID, then a short mobile number
                // (both close the screen), then connectivity, which only shows a toast so the user
                // can retry.
                if (tid == null) {
                    Toast.makeText(getApplicationContext(), getText(R.string.transactionIDmissing), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (mobnum.length() < 4) {
                    Toast.makeText(getApplicationContext(), getText(R.string.mobilenumberismissing), Toast.LENGTH_SHORT).show();
                    finish();
                }else if (new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
                    SendSurvey();
                } else {
                    Toast.makeText(getApplicationContext(), getText(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
                }
            }
        });


        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowToast();
            }
        });
    }


    public void SendSurvey() {

        // The thank-you toast and finish come first; the request is still built and queued
        // afterwards from the current ratings.
        Toast.makeText(getApplicationContext(), getText(R.string.ThankyouForYourFeedback), Toast.LENGTH_SHORT).show();

        finish();


        mobnum = getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE).getString("mobilenumber", "0");

        // Each rating is rounded to a whole number: 3.5 stars becomes 4, and all five bars are
        // sent even when fewer questions were shown.
        String url = Config.getURL(this) + "opname=SubmitSuvey&"
                + "mobnum=" + mobnum + "&"
                + "tid=" + tid + "&"
                + "r1=" + Math.round(r1.getRating()) + "&"
                + "r2=" + Math.round(r2.getRating()) + "&"
                + "r3=" + Math.round(r3.getRating()) + "&"
                + "r4=" + Math.round(r4.getRating()) + "&"
                + "r5=" + Math.round(r5.getRating());

        Log.e("Survey_URL ",url);

        // Both listeners are empty, so the user gets no report of success or failure.
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


        AppController.getInstance().addToRequestQueue(strReq);


    }


    /**
     * Back goes through the same check as the "go back" text.
     */
    @Override
    public void onBackPressed() {
        ShowToast();
    }


    /**
     * Closes the screen only when submitIsDone is true; otherwise it asks the user to submit
     * first.
     */
    public void ShowToast() {
        if (submitIsDone) {

            finish();
        } else {

            Toast.makeText(getApplicationContext(), getText(R.string.submitFirst), Toast.LENGTH_SHORT).show();

        }
    }
}
