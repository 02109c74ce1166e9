package com.draranor.majdapp.auth;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.draranor.majdapp.Activities.SignUp;
import com.draranor.majdapp.Activities.VerifyAccount_Activity;
import com.draranor.majdapp.Activities.Welcome;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.GeneralDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private Application app;
    private SignUp signUp;
    private EditText name, email, mobile, password;

    @Before
    public void openSignUpFromWelcome() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.signup_btn).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignUp.class.getName(), next.getComponent().getClassName());
        signUp = Robolectric.buildActivity(SignUp.class, next).setup().get();
        name = signUp.findViewById(R.id.fnameLname);
        email = signUp.findViewById(R.id.input_email);
        mobile = signUp.findViewById(R.id.input_mobile);
        password = signUp.findViewById(R.id.input_password);
    }

    private void fill(String n, String e, String m, String p) {
        for (View v : new View[]{name, email, mobile, password}) v.clearAnimation();
        name.setText(n);
        email.setText(e);
        mobile.setText(m);
        password.setText(p);
        signUp.findViewById(R.id.register).performClick();
    }

    private GeneralDialogFragment termsDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (GeneralDialogFragment) signUp.getFragmentManager().findFragmentByTag("dialog");
    }

    private void agreeToTerms() {
        GeneralDialogFragment terms = termsDialog();
        assertNotNull("terms dialog", terms);
        ((AlertDialog) terms.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fieldChecksShakeOrMarkTheField() {
        fill("", "", "", "");
        assertNotNull("empty name shakes", name.getAnimation());
        fill("Ali & Co", "a@b.example", "0512345678", "secret1");
        assertNotNull("'&' in the name shakes it", name.getAnimation());
        fill("Ali Saleh", "", "0512345678", "secret1");
        assertNotNull("empty e-mail shakes", email.getAnimation());
        fill("Ali Saleh", "a@b.example", "", "secret1");
        assertNotNull("empty mobile shakes", mobile.getAnimation());
        fill("Ali Saleh", "a@b.example", "0512345678", "");
        assertNotNull("empty password shakes", password.getAnimation());

        fill("Ali Saleh", "not-an-email", "0512345678", "secret1");
        assertEquals(signUp.getText(R.string.invalidemail).toString(), String.valueOf(email.getError()));
        fill("Ali Saleh", "a&b@b.example", "0512345678", "secret1");
        assertEquals(signUp.getText(R.string.invalidemail).toString(), String.valueOf(email.getError()));
        fill("Ali Saleh", "a@b.example", "051234", "secret1");
        assertEquals(signUp.getText(R.string.hint_mobile).toString(), String.valueOf(mobile.getError()));
        fill("Ali Saleh", "a@b.example", "05123456ab", "secret1");
        assertEquals(signUp.getText(R.string.hint_mobile).toString(), String.valueOf(mobile.getError()));
        fill("Ali Saleh", "a@b.example", "0512345678", "12345");
        assertEquals(signUp.getText(R.string.mini_six_lbl).toString(), String.valueOf(password.getError()));
        fill("Ali", "a@b.example", "0512345678", "secret1");
        assertEquals(signUp.getText(R.string.firstnameandlastname).toString(), String.valueOf(name.getError()));
        assertNull("nothing refused so far reaches the terms", termsDialog());

        fill("Ali Saleh", "a@b.example", "0512345678", "secret1");
        assertNull(name.getError());
        assertTrue("a valid form shows the terms", termsDialog().getDialog().isShowing());
        assertFalse(termsDialog().isCancelable());
    }

    @Test
    public void unverifiedRegistrationStoresTheProfileAndOpensVerify() {
        fill("Huda Al Amri", "huda@mail.example", "0533300001", "secret1");
        agreeToTerms();
        assertFalse("fields wait for the server", mobile.isEnabled());

        Intent next = AuthTestSupport.awaitStarted(signUp);
        assertEquals(VerifyAccount_Activity.class.getName(), next.getComponent().getClassName());
        SharedPreferences sp = app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        assertEquals("0533300001", sp.getString("tmobilenumber", null));
        assertEquals("Huda", sp.getString("FirstName", null));
        assertEquals("Al Amri", sp.getString("LastName", null));
        assertEquals("huda@mail.example", sp.getString("Email", null));
        assertEquals("0", sp.getString("MobileVerified", null));
        assertNotNull(sp.getString("MemberID", null));
        assertNotNull(sp.getString("CardNumber", null));
        assertNull("not signed in before verifying", sp.getString("mobilenumber", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedIn", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("119", false));
    }

    @Test
    public void verifiedRegistrationSignsInAndOpensHome() {
        TestServer.server().setVerifyOnRegistration(true);
        try {
            fill("Omar Zaid", "omar@mail.example", "0533300002", "secret1");
            agreeToTerms();

            Intent next = AuthTestSupport.awaitStarted(signUp);
            assertEquals(BottomNavigationActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(signUp.isFinishing());
            SharedPreferences sp = app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
            assertEquals("0533300002", sp.getString("mobilenumber", null));
            assertEquals("Omar Zaid", sp.getString("FullName", null));
            assertEquals("1", sp.getString("MobileVerified", null));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedIn", false));
        } finally {
            TestServer.server().setVerifyOnRegistration(false);
        }
    }

    @Test
    public void refusalShowsTheServersMessage() {
        Dialog before = ShadowDialog.getLatestDialog();
        fill("Sara Demo", "other@mail.example", "0500000001", "secret1");
        agreeToTerms();

        assertEquals("This mobile number is already registered", AuthTestSupport.awaitNewDialogMessage(before));
        assertTrue("fields open again", mobile.isEnabled());
        assertNull(AuthTestSupport.nextScreen(signUp));
    }

    @Test
    public void offlineRegistrationHidesTheSpinnerAndReopensTheFields() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        fill("Ali Saleh", "ali@mail.example", "0533300003", "secret1");
        agreeToTerms();

        assertEquals(View.GONE, signUp.findViewById(R.id.progressLayout).getVisibility());
        assertTrue(name.isEnabled());
        assertTrue(mobile.isEnabled());
        assertTrue(signUp.findViewById(R.id.register).isEnabled());
    }
}
