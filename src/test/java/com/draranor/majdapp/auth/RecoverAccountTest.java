package com.draranor.majdapp.auth;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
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

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoverAccountTest {

    @Test
    public void mobileOrEmailGetsACodeThatSetsANewPassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        String number = "0533300020";
        AuthTestSupport.registerOnServer(app, number, "recover@mail.example", "secret1");

        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        signUp.findViewById(R.id.recoverAccount).performClick();
        Intent next = AuthTestSupport.nextScreen(signUp);
        assertEquals(ForgetPassword_activity.class.getName(), next.getComponent().getClassName());
        ForgetPassword_activity recover = Robolectric.buildActivity(ForgetPassword_activity.class, next).setup().get();

        EditText account = recover.findViewById(R.id.input_mobile_email);
        recover.findViewById(R.id.send).performClick();
        assertNotNull("an empty field shakes", account.getAnimation());

        Dialog before = ShadowDialog.getLatestDialog();
        account.setText("0533300029");
        recover.findViewById(R.id.send).performClick();
        assertEquals("No account with this mobile number", AuthTestSupport.awaitNewDialogMessage(before));
        assertEquals(View.GONE, recover.findViewById(R.id.resetLayout).getVisibility());

        before = ShadowDialog.getLatestDialog();
        account.setText("recover@mail.example");
        recover.findViewById(R.id.send).performClick();
        assertEquals("A code was sent to " + number, AuthTestSupport.awaitNewDialogMessage(before));
        assertEquals(View.VISIBLE, recover.findViewById(R.id.resetLayout).getVisibility());

        before = ShadowDialog.getLatestDialog();
        ((EditText) recover.findViewById(R.id.input_code)).setText(TestServer.server().verificationCode(number));
        ((EditText) recover.findViewById(R.id.input_password)).setText("newpass1");
        recover.findViewById(R.id.send).performClick();
        assertEquals("Your password was changed", AuthTestSupport.awaitNewDialogMessage(before));

        assertEquals("Done", AuthTestSupport.login(app, number, "newpass1").getString("Response"));
        assertEquals("Failed", AuthTestSupport.login(app, number, "secret1").getString("Response"));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("back to where the member came from", recover.isFinishing());
    }
}
