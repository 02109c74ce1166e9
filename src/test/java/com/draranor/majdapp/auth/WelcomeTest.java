/*
 * Covers Splash and Welcome: a signed-in member goes from Splash to home, and a returning member's
 * flag makes Welcome forward straight home. Choosing Arabic saves the locale, restarts Welcome in
 * Arabic and switches the terms page to its Arabic asset. Sign-in tests point the app at the stub
 * server and check the stored profile on success, or the server's message on failure. The @After
 * method puts the locale back, since choosing a language changes the JVM-wide default locale.
 */
package com.draranor.majdapp.auth;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so every test starts from its own freshly set-up
     * Welcome.
     */
    private final Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();

    @After
    public void backToEnglish() {
        // Locale.setDefault is process-wide, so without this reset an Arabic choice would carry
        // into later tests in the same JVM.
        Locale.setDefault(Locale.ENGLISH);
        Configuration c = new Configuration();
        c.locale = Locale.ENGLISH;
        // The app's resources are switched back too, so later screens load their English strings.
        app.getResources().updateConfiguration(c, null);
    }

    @Test
    public void signedInMemberGoesFromSplashToHome() {
        // commit() writes the flag synchronously, before Splash is built and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("loggedIn", true).commit();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The same 1200 ms of simulated time as SplashTest, enough for Splash's delayed hand-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(BottomNavigationActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private Welcome chooseArabic() {
        welcome.findViewById(R.id.localeIV).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the language list is the one that saves "ar", as the test below checks.
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Welcome starts a new copy of itself for the new language. The new instance is built from
        // that intent.
        return Robolectric.buildActivity(Welcome.class, AuthTestSupport.awaitStarted(welcome, Welcome.class)).setup().get();
    }

    @Test
    public void choosingArabicIsSavedAndWelcomeComesBackInArabic() {
        Welcome arabic = chooseArabic();
        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(app).getString("Locale", ""));
        assertTrue(welcome.isFinishing());
        // The sign-in button label now comes from the Arabic resources.
        assertEquals("تسجيل الدخول", ((Button) arabic.findViewById(R.id.signin_btn)).getText().toString());
    }

    private void assertTermsPage(Welcome screen, String asset) throws Exception {
        screen.findViewById(R.id.termsTV).performClick();
        // androidx.appcompat.R.id.custom holds the view passed to the AlertDialog, and the terms
        // WebView is its first child.
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws IOException if it is missing, so this proves the page exists
        // and not just that its URL was requested.
        screen.getAssets().open(asset).close();
    }

    @Test
    public void termsOpenInADialogWithTheTermsPageOfTheChosenLanguage() throws Exception {
        assertTermsPage(welcome, "terms.html");
        // After switching to Arabic, the same link opens the Arabic terms page.
        assertTermsPage(chooseArabic(), "terms-ar.html");
    }

    @Test
    public void returningMemberGoesStraightHome() {
        // This flag in the default preferences marks a returning member, and Welcome forwards
        // straight home when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("119", true).commit();
        Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(BottomNavigationActivity.class.getName(), AuthTestSupport.nextScreen(again).getComponent().getClassName());
        // The queue is now empty, so exactly one screen was started.
        assertNull("Welcome is not opened again", AuthTestSupport.nextScreen(again));
        assertTrue(again.isFinishing());
    }

    private SignIn signInWith(String password) {
        // Only the sign-in tests reach the server, so only they point the app at the stub.
        TestServer.use(app);
        welcome.findViewById(R.id.signin_btn).performClick();
        SignIn signIn = Robolectric.buildActivity(SignIn.class, AuthTestSupport.awaitStarted(welcome, SignIn.class)).setup().get();
        ((EditText) signIn.findViewById(R.id.input_mobile)).setText("0500000001");
        ((EditText) signIn.findViewById(R.id.input_password)).setText(password);
        signIn.findViewById(R.id.signin).performClick();
        return signIn;
    }

    @Test
    public void rightPasswordStoresTheProfileAndOpensHome() {
        java.util.List<String> urls = AuthTestSupport.sentUrls();
        SignIn signIn = signInWith("secret1");
        AuthTestSupport.awaitStarted(signIn, BottomNavigationActivity.class);
        // Exactly one request finished and its URL lacks the password, so the password was not
        // sent in the query string.
        assertTrue("the password is not in the URL: " + urls, urls.size() == 1 && !urls.get(0).contains("secret1"));
        assertTrue(signIn.isFinishing());
        SharedPreferences sp = app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        String[] kv = {"mobilenumber", "0500000001", "FirstName", "Sara", "MemberID", "100001",
                "CardNumber", "1190000000000001", "VerifyPin", "1234", "cardType", "Gold"};
        // kv alternates key and expected value, so the loop steps by two.
        for (int i = 0; i < kv.length; i += 2) assertEquals(kv[i + 1], sp.getString(kv[i], null));
        SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(app);
        // The 119 flag must be set in both preferences files, and loggedIn in the default one.
        assertTrue(sp.getBoolean("119", false) && dp.getBoolean("119", false) && dp.getBoolean("loggedIn", false));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Dialog before = ShadowDialog.getLatestDialog();
        SignIn signIn = signInWith("wrong-pass");
        assertEquals("Wrong mobile number or password", AuthTestSupport.awaitNewDialogMessage(before));
        assertNull(AuthTestSupport.nextScreen(signIn));
        // After the refusal the sign-in button is enabled again, so the member can retry.
        assertTrue("the form can be sent again", signIn.findViewById(R.id.signin).isEnabled());
    }
}
