package com.draranor.majdapp.auth;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draranor.majdapp.Activities.VerifyAccount_Activity;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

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
public class VerifyAccountTest {

    @Test
    public void wrongCodeIsRefusedAndTheIssuedCodeSignsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        String number = "0533300010";
        AuthTestSupport.registerOnServer(app, number, "verify@mail.example", "secret1");
        SharedPreferences sp = app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
        sp.edit().putString("tmobilenumber", number).commit();

        VerifyAccount_Activity verify = Robolectric.buildActivity(VerifyAccount_Activity.class).setup().get();
        assertTrue(((TextView) verify.findViewById(R.id.verifyMobileTV)).getText().toString().contains(number));
        EditText code = verify.findViewById(R.id.input_code);

        String issued = TestServer.server().verificationCode(number);
        String wrong = issued.equals("0000") ? "1111" : "0000";
        Dialog before = ShadowDialog.getLatestDialog();
        code.setText(wrong);
        verify.findViewById(R.id.verify).performClick();
        assertEquals("Wrong verification code", AuthTestSupport.awaitNewDialogMessage(before));
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedIn", false));

        code.setText(issued);
        verify.findViewById(R.id.verify).performClick();
        Intent next = AuthTestSupport.awaitStarted(verify);
        assertEquals(BottomNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(number, sp.getString("mobilenumber", null));
        assertEquals("1", sp.getString("MobileVerified", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedIn", false));
    }
}
