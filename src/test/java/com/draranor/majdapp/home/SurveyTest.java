/*
 * Opens the survey screen the way a survey push does and checks what it shows. It also checks that
 * the screen blocks leaving before a submit, and that the submitted ratings reach TestServer under
 * the transaction id. The second test builds Survey directly with an empty question list.
 */
package com.draranor.majdapp.home;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import com.draranor.majdapp.Activities.Survey;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import java.util.Map;

import static org.junit.Assert.*;

/** A survey push opens the survey; the ratings reach the server, which stores them. */
public class SurveyTest extends HomeTestSupport {

    @Test
    public void answeredSurveyIsStoredByTheServer() {
        // A fresh id on each run keeps lastSurvey(tid) from matching a survey stored by an earlier
        // run.
        String tid = "T" + System.nanoTime();
        BottomNavigationActivity home = home("targetActivity", "Surveys", "transactionID", tid,
                "questions", "The food_The service_Cleanliness", "topString", "Rate your visit");
        Survey survey = Robolectric.buildActivity(Survey.class, next(home, Survey.class)).setup().get();
        assertEquals(View.VISIBLE, survey.findViewById(R.id.lq3).getVisibility());
        assertEquals(View.GONE, survey.findViewById(R.id.lq4).getVisibility());
        assertEquals("The service", text(survey, R.id.q2));

        // Back before submitting only toasts and keeps the survey open.
        survey.onBackPressed();
        assertFalse(survey.isFinishing());
        assertEquals(survey.getString(R.string.submitFirst), ShadowToast.getTextOfLatestToast());

        ((RatingBar) survey.findViewById(R.id.ratingBar1)).setRating(5);
        ((RatingBar) survey.findViewById(R.id.ratingBar2)).setRating(3);
        ((RatingBar) survey.findViewById(R.id.ratingBar3)).setRating(4);
        survey.findViewById(R.id.submit_btn).performClick();
        assertTrue(survey.isFinishing());
        assertEquals(survey.getString(R.string.ThankyouForYourFeedback), ShadowToast.getTextOfLatestToast());
        // The submission reaches the server asynchronously, so the test waits until a row for this
        // tid exists.
        TestServer.await(() -> TestServer.server().lastSurvey(tid) != null);
        Map<String, Object> stored = TestServer.server().lastSurvey(tid);
        assertEquals(MOBILE, stored.get("mobnum"));
        // The fourth, unasked question is stored as 0, giving "5,3,4,0".
        assertEquals("5,3,4,0", stored.get("r1") + "," + stored.get("r2") + "," + stored.get("r3") + "," + stored.get("r4"));
    }

    @Test
    public void aSurveyWithNoQuestionsOpens() {
        // The extras use the Survey's own names, Transaction_ID and Questions; an empty Questions
        // string hides even the first question row.
        Survey survey = Robolectric.buildActivity(Survey.class, new Intent(ctx, Survey.class)
                .putExtra("Transaction_ID", "T1").putExtra("Questions", "")).setup().get();
        assertEquals(View.GONE, survey.findViewById(R.id.lq1).getVisibility());
        assertFalse(survey.isFinishing());
    }
}
