package com.draranor.majdapp.home;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.draranor.majdapp.Activities.Survey;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Answering a post-visit survey: the ratings reach the server, which stores them. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    private Intent surveyIntent(Context ctx, String tid, String questions) {
        return new Intent(ctx, Survey.class).putExtra("topString", "Rate your visit")
                .putExtra("Transaction_ID", tid).putExtra("Questions", questions);
    }

    @Test
    public void answeredSurveyIsStoredByTheServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HomeTestSupport.signIn(ctx);
        String tid = "T" + System.nanoTime();
        Survey survey = Robolectric.buildActivity(Survey.class, surveyIntent(ctx, tid, "The food_The service_Cleanliness")).setup().get();

        assertEquals(View.VISIBLE, survey.findViewById(R.id.lq3).getVisibility());
        assertEquals(View.GONE, survey.findViewById(R.id.lq4).getVisibility());
        assertEquals("The service", ((TextView) survey.findViewById(R.id.q2)).getText().toString());

        // Back is refused until the survey is sent.
        survey.onBackPressed();
        assertFalse(survey.isFinishing());
        assertEquals(survey.getText(R.string.submitFirst).toString(), ShadowToast.getTextOfLatestToast());

        ((RatingBar) survey.findViewById(R.id.ratingBar1)).setRating(5);
        ((RatingBar) survey.findViewById(R.id.ratingBar2)).setRating(3);
        ((RatingBar) survey.findViewById(R.id.ratingBar3)).setRating(4);
        survey.findViewById(R.id.submit_btn).performClick();
        assertTrue(survey.isFinishing());
        assertEquals(survey.getText(R.string.ThankyouForYourFeedback).toString(), ShadowToast.getTextOfLatestToast());

        TestServer.await(() -> TestServer.server().lastSurvey(tid) != null);
        Map<String, Object> stored = TestServer.server().lastSurvey(tid);
        assertEquals(HomeTestSupport.MOBILE, stored.get("mobnum"));
        assertEquals(5, ((Number) stored.get("r1")).intValue());
        assertEquals(3, ((Number) stored.get("r2")).intValue());
        assertEquals(4, ((Number) stored.get("r3")).intValue());
        assertEquals(0, ((Number) stored.get("r4")).intValue());
    }

    @Test
    public void surveyWithNoQuestionsOpens() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HomeTestSupport.signIn(ctx);
        Survey survey = Robolectric.buildActivity(Survey.class, surveyIntent(ctx, "T" + System.nanoTime(), "")).setup().get();
        assertEquals(View.GONE, survey.findViewById(R.id.lq1).getVisibility());
        assertFalse(survey.isFinishing());
    }
}
