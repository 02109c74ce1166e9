package com.draranor.majdapp.home;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.draranor.majdapp.Activities.CrashReportActivity;
import com.draranor.majdapp.MapsActivity;
import com.draranor.majdapp.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashAndMapTest {

    /** A crash opens the report; "send" writes an e-mail with the trace, "close" leaves. */
    @Test
    public void crashOpensTheReportWhichCanBeSent() {
        Application app = RuntimeEnvironment.getApplication();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new ArithmeticException("divide by zero"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), started.getComponent().getClassName());

        CrashReportActivity report = Robolectric.buildActivity(CrashReportActivity.class, started).setup().get();
        assertTrue(((TextView) report.findViewById(R.id.report)).getText().toString().contains("ArithmeticException: divide by zero"));

        report.findViewById(R.id.btnReport).performClick();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("divide by zero"));

        report.findViewById(R.id.btnclose).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void mapsOpensWithItsMarker() {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        HomeTestSupport.idle();
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        HomeTestSupport.idle();
        assertEquals(1, map[0].getMarkers().size());
        assertEquals("Marker in Sydney", map[0].getMarkers().get(0).getTitle());
    }
}
