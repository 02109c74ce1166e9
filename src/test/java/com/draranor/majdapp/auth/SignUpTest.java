/*
 * Opens SignUp from Welcome's sign-up button with the app pointed at the stub server, then fills
 * the four fields and taps register. The terms dialog is the GeneralDialogFragment under the tag
 * "dialog"; confirming it with the positive button lets the registration go to the server. The
 * tests cover field checks, registration needing mobile verification, registration that signs in
 * directly, a refusal by the server, and registration while offline.
 */
package com.draranor.majdapp.auth;

import android.app.*;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.*;
import com.draranor.majdapp.Utils.GeneralDialogFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * The order matches fields: 0 name, 1 email, 2 mobile, 3 password.
     */
    private static final String[] VALID = {"Ali Saleh", "a@b.example", "0512345678", "secret1"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file where the app keeps the signed-up member's profile.
     */
    private final SharedPreferences sp = app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
    private SignUp signUp;
    private EditText[] fields;

    @Before
    public void openFromWelcome() {
        TestServer.use(app);
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.signup_btn).performClick();
        signUp = Robolectric.buildActivity(SignUp.class, AuthTestSupport.awaitStarted(welcome, SignUp.class)).setup().get();
        fields = new EditText[]{signUp.findViewById(R.id.fnameLname), signUp.findViewById(R.id.input_email),
                signUp.findViewById(R.id.input_mobile), signUp.findViewById(R.id.input_password)};
    }

    private void fill(String... values) {
        for (int i = 0; i < 4; i++) {
            // Clears the shake left by an earlier attempt, so getAnimation() afterwards reflects
            // only the newest click.
            fields[i].clearAnimation();
            fields[i].setText(values[i]);
        }
        signUp.findViewById(R.id.register).performClick();
    }

    private void fillWith(int field, String value) {
        // A clone, so replacing one value never changes VALID for later calls.
        String[] v = VALID.clone();
        v[field] = value;
        fill(v);
    }

    private GeneralDialogFragment terms() {
        // Idling commits any pending fragment transaction first. The result is null when no terms
        // dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (GeneralDialogFragment) signUp.getFragmentManager().findFragmentByTag("dialog");
    }

    private void register(String name, String mobile) {
        fill(name, mobile + "@mail.example", mobile, "secret1");
        ((AlertDialog) terms().getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean loggedIn() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedIn", false);
    }

    @Test
    public void fieldChecksShakeOrMarkTheField() {
        // Each field left empty in turn must make that field shake.
        for (int i = 0; i < 4; i++) {
            fillWith(i, "");
            assertNotNull("field " + i, fields[i].getAnimation());
        }
        // Each row holds a field index, a bad value and the expected error text. For example, the
        // six-digit mobile 051234 and the value 05123456ab are both marked with hint_mobile, and
        // the one-word name Ali gets firstnameandlastname.
        Object[][] marks = {{1, "not-an-email", R.string.invalidemail}, {2, "051234", R.string.hint_mobile},
                {2, "05123456ab", R.string.hint_mobile}, {3, "12345", R.string.mini_six_lbl},
                {0, "Ali", R.string.firstnameandlastname}};
        for (Object[] m : marks) {
            fillWith((Integer) m[0], (String) m[1]);
            assertEquals(signUp.getString((Integer) m[2]), String.valueOf(fields[(Integer) m[0]].getError()));
        }
        // A null fragment shows that none of the refused attempts reached the terms dialog.
        assertNull("nothing refused reaches the terms", terms());
        fill(VALID);
        assertTrue(terms().getDialog().isShowing());
        assertFalse(terms().isCancelable());
    }

    @Test
    public void unverifiedMemberVerifiesTheMobileThenGoesHome() {
        // The stub server lives for the whole JVM, so accounts from other tests persist and each
        // test uses its own number.
        String number = "0533300001";
        register("Huda Al Amri", number);
        // The mobile field stays disabled while the registration request is pending.
        assertFalse("fields wait for the server", fields[2].isEnabled());
        VerifyAccount_Activity verify = Robolectric.buildActivity(VerifyAccount_Activity.class,
                AuthTestSupport.awaitStarted(signUp, VerifyAccount_Activity.class)).setup().get();
        assertEquals("Huda", sp.getString("FirstName", null));
        // Huda Al Amri is split at the first space: the first word is the first name and the rest
        // is the last name.
        assertEquals("Al Amri", sp.getString("LastName", null));
        assertFalse(loggedIn());
        assertTrue(((TextView) verify.findViewById(R.id.verifyMobileTV)).getText().toString().contains(number));

        EditText code = verify.findViewById(R.id.input_code);
        String issued = TestServer.server().verificationCode(number);
        Dialog before = ShadowDialog.getLatestDialog();
        // Picks a code that is sure to be wrong: 1111 when the issued code is 0000, otherwise
        // 0000.
        code.setText(issued.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.verify).performClick();
        assertEquals("Wrong verification code", AuthTestSupport.awaitNewDialogMessage(before));
        // A wrong code opens no screen.
        assertNull(AuthTestSupport.nextScreen(verify));
        code.setText(issued);
        verify.findViewById(R.id.verify).performClick();
        AuthTestSupport.awaitStarted(verify, BottomNavigationActivity.class);
        assertEquals(number, sp.getString("mobilenumber", null));
        assertEquals("1", sp.getString("MobileVerified", null));
        assertTrue(loggedIn());
    }

    @Test
    public void verifiedRegistrationSignsInAndOpensHome() {
        // While this stub flag is set, registration returns an already verified account. The
        // finally block resets it because the server is shared by later tests.
        TestServer.server().setVerifyOnRegistration(true);
        try {
            java.util.List<String> urls = AuthTestSupport.sentUrls();
            register("Omar Zaid", "0533300002");
            AuthTestSupport.awaitStarted(signUp, BottomNavigationActivity.class);
            // Exactly one request finished and its URL lacks the password, so the password was not
            // sent in the query string.
            assertTrue("the password is not in the URL: " + urls, urls.size() == 1 && !urls.get(0).contains("secret1"));
            assertEquals("0533300002", sp.getString("mobilenumber", null));
            assertTrue(loggedIn());
        } finally {
            TestServer.server().setVerifyOnRegistration(false);
        }
    }

    @Test
    public void refusalShowsTheServersMessage() {
        Dialog before = ShadowDialog.getLatestDialog();
        // This number already exists in the stub data, and WelcomeTest signs in with it, so the
        // server refuses the registration.
        register("Sara Demo", "0500000001");
        assertEquals("This mobile number is already registered", AuthTestSupport.awaitNewDialogMessage(before));
        assertTrue("fields open again", fields[2].isEnabled());
        assertNull(AuthTestSupport.nextScreen(signUp));
    }

    @Test
    public void offlineRegistrationHidesTheSpinnerAndReopensTheFields() {
        // A null active network makes the app see no connection, so the registration never reaches
        // the server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        register("Ali Saleh", "0533300003");
        assertEquals(View.GONE, signUp.findViewById(R.id.progressLayout).getVisibility());
        assertTrue(fields[2].isEnabled() && signUp.findViewById(R.id.register).isEnabled());
    }
}
