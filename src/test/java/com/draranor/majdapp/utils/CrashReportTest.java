/*
 * Checks that the app's default uncaught-exception handler turns a crash into a start of
 * CrashReportActivity. The test stores the member details and calls the handler directly on the
 * current thread. It then reads the started intent from Robolectric's shadow of the application,
 * builds the activity from that intent and reads the trace it shows.
 */
package com.draranor.majdapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;


import com.draranor.majdapp.Activities.CrashReportActivity;
import com.draranor.majdapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A crash opens the report screen with the trace and the member's name and mobile. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionOpensCrashReport() {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so both keys are stored before the crash is raised.
        app.getSharedPreferences("prefs_235", Context.MODE_PRIVATE).edit()
                .putString("FullName", "Sara Ali").putString("mobilenumber", "0501234567").commit();

        // Needs a default handler already installed; without one this call throws a
        // NullPointerException. Calling the handler directly instead of throwing keeps the test
        // thread alive.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("userdetial").contains("Sara Ali"));
        assertTrue(started.getStringExtra("userdetial").contains("0501234567"));

        // setup() takes the activity through create, start and resume, so the report view is
        // filled before it is read.
        CrashReportActivity report = Robolectric.buildActivity(CrashReportActivity.class, started).setup().get();
        String shown = ((TextView) report.findViewById(R.id.report)).getText().toString();
        assertTrue(shown.contains("IllegalStateException: boom in test"));
    }
}
