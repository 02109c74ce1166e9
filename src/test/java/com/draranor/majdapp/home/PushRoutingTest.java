/*
 * Checks how the home activity routes the targetActivity extra of a push tap by opening it through
 * home() with the extras as key/value pairs. A target either starts nothing and toasts, shows a
 * dialog over the home screen, or switches the bottom tab. Each test reads the result right after
 * home() has idled the main looper.
 */
package com.draranor.majdapp.home;

import android.app.Dialog;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.Fragments.*;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.GeneralDialogFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each push target, opened from the notification's tap, routes to its screen (Survey: see SurveyTest). */
public class PushRoutingTest extends HomeTestSupport {

    @Test
    public void aSurveyWithoutQuestionsSaysParametersMissing() {
        BottomNavigationActivity activity = home("targetActivity", "Survey", "transactionID", "T-78");
        // Without a questions extra the Survey screen is not started and a toast explains why.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.parametersMissing), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof Dashboard);
    }

    @Test
    public void promoWebviewAndPopupTargetsShowTheirDialogs() {
        String url = "file:///android_asset/terms.html";
        // These dialogs go to the platform fragment manager under the tag "dialog", not to the
        // support manager; a local asset URL keeps the network out of it.
        assertTrue(home("targetActivity", "Promotion", "promoURL", url).getFragmentManager().findFragmentByTag("dialog") instanceof GeneralDialogFragment);
        assertTrue(home("targetActivity", "webview", "url", url).getFragmentManager().findFragmentByTag("dialog") instanceof GeneralDialogFragment);
        // For a popup the body text becomes the alert's message.
        home("targetActivity", "popup", "title", "Opening hours", "body", "We open at 8");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("We open at 8", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void transactionTargetShowsMyTransactionsAndBackReturnsToTheOverview() throws Exception {
        // The expected count is fetched straight from the server for the same member and card that
        // the app uses.
        int expected = get("opname=gettransactions&mobnum=" + MOBILE + "&cardno=" + profile.getString("CardNo") + "&type=all")
                .getJSONArray("Value").length();
        // A zero here would let the later wait pass before the list had loaded anything.
        assertTrue(expected > 0);
        BottomNavigationActivity activity = home("targetActivity", "Transactions");
        assertTrue(shown(activity) instanceof MyActivity);
        RecyclerView list = shown(activity).getView().findViewById(R.id.home_transactionsRV);
        // Transactions load asynchronously, so the test waits until the adapter count matches the
        // server's.
        TestServer.await(() -> list.getAdapter().getItemCount() == expected);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof Dashboard);
    }
}
