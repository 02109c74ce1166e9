package com.draranor.majdapp.auth;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.draranor.majdapp.Activities.SignIn;
import com.draranor.majdapp.Activities.Welcome;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Application app;
    private SignIn signIn;

    @Before
    public void openSignInFromWelcome() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.signin_btn).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        signIn = Robolectric.buildActivity(SignIn.class, next).setup().get();
    }

    private void signInWith(String mobile, String password) {
        ((EditText) signIn.findViewById(R.id.input_mobile)).setText(mobile);
        ((EditText) signIn.findViewById(R.id.input_password)).setText(password);
        signIn.findViewById(R.id.signin).performClick();
    }

    @Test
    public void rightPasswordStoresTheProfileAndOpensHome() {
        signInWith("0500000001", "secret1");

        Intent next = AuthTestSupport.awaitStarted(signIn);
        assertEquals(BottomNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        SharedPreferences sp = app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("0500000001", sp.getString("mobilenumber", null));
        assertEquals("Sara", sp.getString("FirstName", null));
        assertEquals("100001", sp.getString("MemberID", null));
        assertEquals("1190000000000001", sp.getString("CardNumber", null));
        assertEquals("1234", sp.getString("VerifyPin", null));
        assertEquals("Gold", sp.getString("cardType", null));
        assertEquals("no", sp.getString("guest", null));
        assertTrue(sp.getBoolean("119", false));
        assertTrue(dp.getBoolean("119", false));
        assertTrue(dp.getBoolean("loggedIn", false));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Dialog before = ShadowDialog.getLatestDialog();
        signInWith("0500000001", "wrong-pass");

        assertEquals("Wrong mobile number or password", AuthTestSupport.awaitNewDialogMessage(before));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedIn", false));
        assertTrue("the form can be sent again", signIn.findViewById(R.id.signin).isEnabled());
    }
}
