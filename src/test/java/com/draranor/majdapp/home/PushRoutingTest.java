package com.draranor.majdapp.home;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.draranor.majdapp.Activities.Survey;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.Fragments.Dashboard;
import com.draranor.majdapp.Fragments.MyActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.Utils.GeneralDialogFragment;
import com.draranor.majdapp.app.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each push target, opened from the notification's tap, routes to its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    /** Delivers a push message and returns the Intent its notification opens. */
    private Intent pushAndTap(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Hello");
        data.put("body", "A message");
        for (int i = 0; i < keyValues.length; i += 2)
            data.put(keyValues[i], keyValues[i + 1]);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        int last = shadowOf(nm).getAllNotifications().size() - 1;
        return shadowOf(shadowOf(nm).getAllNotifications().get(last).contentIntent).getSavedIntent();
    }

    private BottomNavigationActivity open(Intent tap) {
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class, tap).setup().get();
        HomeTestSupport.idle();
        return activity;
    }

    @Test
    public void surveyTargetOpensSurvey() throws Exception {
        HomeTestSupport.signIn(RuntimeEnvironment.getApplication());
        BottomNavigationActivity activity = open(pushAndTap("targetActivity", "Surveys", "transactionID", "T-77",
                "questions", "Food_Service", "topString", "Rate your visit"));
        Intent survey = shadowOf(activity).getNextStartedActivity();
        assertEquals(Survey.class.getName(), survey.getComponent().getClassName());
        assertEquals("T-77", survey.getStringExtra("Transaction_ID"));
        assertEquals("Food_Service", survey.getStringExtra("Questions"));
    }

    @Test
    public void surveyWithoutQuestionsSaysParametersMissing() throws Exception {
        HomeTestSupport.signIn(RuntimeEnvironment.getApplication());
        BottomNavigationActivity activity = open(pushAndTap("targetActivity", "Survey", "transactionID", "T-78"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getText(R.string.parametersMissing).toString(), ShadowToast.getTextOfLatestToast());
        assertTrue(HomeTabsTest.shown(activity) instanceof Dashboard);
    }

    @Test
    public void promoAndWebviewTargetsShowTheLink() throws Exception {
        HomeTestSupport.signIn(RuntimeEnvironment.getApplication());
        BottomNavigationActivity promo = open(pushAndTap("targetActivity", "Promotion", "promoURL", "file:///android_asset/terms.html"));
        assertTrue(promo.getFragmentManager().findFragmentByTag("dialog") instanceof GeneralDialogFragment);

        BottomNavigationActivity web = open(pushAndTap("targetActivity", "webview", "url", "file:///android_asset/terms.html"));
        assertTrue(web.getFragmentManager().findFragmentByTag("dialog") instanceof GeneralDialogFragment);
    }

    @Test
    public void popupAndAppUpdateTargetsShowTheMessage() throws Exception {
        HomeTestSupport.signIn(RuntimeEnvironment.getApplication());
        open(pushAndTap("targetActivity", "popup", "title", "Opening hours", "body", "We open at 8 during Ramadan"));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("We open at 8 during Ramadan", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());

        open(pushAndTap("targetActivity", "appUpdate", "title", "New version", "body", "Please update"));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update != popup && update.isShowing());
        assertEquals("Please update", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void transactionTargetShowsMyTransactions() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONObject profile = HomeTestSupport.signIn(ctx);
        int expected = HomeTestSupport.get(Config.getURL(ctx) + "opname=gettransactions&mobnum=" + HomeTestSupport.MOBILE
                + "&cardno=" + profile.getString("CardNo") + "&type=all").getJSONArray("Value").length();
        assertTrue("the seeded member has transactions", expected > 0);

        BottomNavigationActivity activity = open(pushAndTap("targetActivity", "Transactions"));
        assertTrue(HomeTabsTest.shown(activity) instanceof MyActivity);
        RecyclerView list = HomeTabsTest.shown(activity).getView().findViewById(R.id.home_transactionsRV);
        TestServer.await(() -> list.getAdapter().getItemCount() == expected);
        HomeTestSupport.idle();
        assertNotNull(list.getChildAt(0));

        activity.onBackPressed();
        HomeTestSupport.idle();
        assertTrue(HomeTabsTest.shown(activity) instanceof Dashboard);
    }
}
