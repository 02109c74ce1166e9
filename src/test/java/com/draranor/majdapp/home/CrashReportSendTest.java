/*
 * Opens CrashReportActivity with a stack trace extra and checks that the report button starts an
 * activity wrapping a mailto SENDTO e-mail that carries the trace, and that the close button
 * finishes the screen.
 */
package com.draranor.majdapp.home;

import android.content.Intent;
import com.draranor.majdapp.Activities.CrashReportActivity;
import com.draranor.majdapp.R;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CrashReportSendTest extends HomeTestSupport {

    /** The crash report's "send" writes an e-mail with the trace, "close" leaves. */
    @Test
    public void theCrashReportCanBeSent() {
        CrashReportActivity report = Robolectric.buildActivity(CrashReportActivity.class,
                new Intent(ctx, CrashReportActivity.class).putExtra("stackTrace", "ArithmeticException: divide by zero")).setup().get();
        report.findViewById(R.id.btnReport).performClick();
        // The started intent wraps the e-mail in EXTRA_INTENT, as a chooser does, so it is
        // unwrapped before checking.
        Intent email = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The trace text passed in as the extra must reach the e-mail body.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("divide by zero"));
        report.findViewById(R.id.btnclose).performClick();
        assertTrue(report.isFinishing());
    }
}
