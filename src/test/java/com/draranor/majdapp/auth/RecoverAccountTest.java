/*
 * Covers account recovery end to end. An account is registered on the stub server directly, and
 * the recovery screen is reached from SignUp's recover link. An unknown number gets an error
 * dialog, while an email matching the account gets a dialog naming its number. The temporary
 * password issued by the stub then signs in, and the old password no longer does.
 */
package com.draranor.majdapp.auth;

import android.app.Application;
import android.widget.EditText;

import com.draranor.majdapp.Activities.ForgetPassword_activity;
import com.draranor.majdapp.Activities.SignUp;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecoverAccountTest {

    @Test
    public void answerIsShownAndTheTemporaryPasswordSignsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        String number = "0533300020";
        AuthTestSupport.registerOnServer(app, number, "recover@mail.example", "secret1");
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        signUp.findViewById(R.id.recoverAccount).performClick();
        ForgetPassword_activity recover = Robolectric.buildActivity(ForgetPassword_activity.class,
                AuthTestSupport.nextScreen(signUp)).setup().get();
        EditText account = recover.findViewById(R.id.input_mobile_email);

        // Differs from the registered number only in its last digit, so no account matches it.
        account.setText("0533300029");
        recover.findViewById(R.id.send).performClick();
        // No dialog has been shown yet, so null accepts the first one that appears.
        assertEquals("No account with this mobile number", AuthTestSupport.awaitNewDialogMessage(null));

        account.setText("recover@mail.example");
        recover.findViewById(R.id.send).performClick();
        assertEquals("A temporary password was sent to " + number,
                AuthTestSupport.awaitNewDialogMessage(ShadowDialog.getLatestDialog()));
        String temporary = TestServer.server().temporaryPassword(number);
        assertEquals("Done", AuthTestSupport.login(app, number, temporary).getString("Response"));
        // The old password is refused, showing that recovery replaced it rather than adding a
        // second one.
        assertEquals("Failed", AuthTestSupport.login(app, number, "secret1").getString("Response"));
    }
}
