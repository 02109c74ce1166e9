package com.draranor.majdapp.auth;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draranor.majdapp.Activities.Welcome;
import com.draranor.majdapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @After
    public void backToEnglish() {
        Locale.setDefault(Locale.ENGLISH);
        Configuration config = new Configuration();
        config.locale = Locale.ENGLISH;
        RuntimeEnvironment.getApplication().getResources().updateConfiguration(config, null);
    }

    @Test
    public void choosingArabicIsSavedAndWelcomeComesBackInArabic() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals("Sign in", ((Button) welcome.findViewById(R.id.signin_btn)).getText().toString());

        welcome.findViewById(R.id.localeIV).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        shadowOf(list).performItemClick(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(welcome);
        assertEquals("ar", dp.getString("Locale", ""));
        assertTrue(welcome.isFinishing());

        Intent again = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), again.getComponent().getClassName());
        Welcome arabic = Robolectric.buildActivity(Welcome.class, again).setup().get();
        assertEquals("تسجيل الدخول", ((Button) arabic.findViewById(R.id.signin_btn)).getText().toString());
        assertEquals("الشروط والأحكام", ((TextView) arabic.findViewById(R.id.termsTV)).getText().toString());
    }

    @Test
    public void termsOpenInADialogWithTheTermsPage() throws Exception {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.termsTV).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = AuthTestSupport.find(dialog.getWindow().getDecorView(), WebView.class);
        assertNotNull(page);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/terms.html", url);
        try (InputStream in = welcome.getAssets().open(url.substring("file:///android_asset/".length()))) {
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("Terms and Conditions"));
        }

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }
}
