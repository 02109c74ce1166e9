/*
 * Shared helpers for the auth tests. One group talks to the stub server directly over HTTP,
 * bypassing the app's screens, to register or sign in an account. The other group drives the main
 * looper through TestServer.await until a given screen has been started or a new dialog is
 * showing.
 */
package com.draranor.majdapp.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.draranor.majdapp.TestServer;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.app.AppController;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

final class AuthTestSupport {

    /**
     * The values are joined into the query exactly as given, without encoding, so callers pass
     * plain digits and simple addresses.
     */
    static JSONObject registerOnServer(Context ctx, String mobile, String email, String password) throws Exception {
        return get(ctx, "registration&mobnum=" + mobile + "&email=" + email
                + "&cardno=0&fname=Test&lname=Member&password=" + password + "&deviceid=null&tokenid=null");
    }

    static JSONObject login(Context ctx, String mobile, String password) throws Exception {
        return get(ctx, "login&mobnum=" + mobile + "&password=" + password + "&deviceid=null&tokenid=null");
    }

    private static JSONObject get(Context ctx, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Config.getURL(ctx) + "opname=" + query).openConnection();
        // Responses with code 400 or above are read from the error stream, so a refusal still
        // yields its JSON body. The \A delimiter makes next() return the whole body as one token.
        try (Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** The URLs of the app's requests that finish from now on. */
    static List<String> sentUrls() {
        List<String> urls = new ArrayList<>();
        // The listener stays on the shared queue, so callers must call this before triggering the
        // requests they want to see.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> urls.add(r.getUrl()));
        return urls;
    }

    /** Next app screen started (permission requests skipped) or null. */
    static Intent nextScreen(Activity a) {
        Intent next;
        while ((next = shadowOf(a).getNextStartedActivity()) != null && next.getComponent() == null) ;
        return next;
    }

    static Intent awaitStarted(Activity a, Class<?> screen) {
        // A one-element array lets the lambda store its result, since it may only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = nextScreen(a)) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static String awaitNewDialogMessage(Dialog before) {
        // Waits for a different dialog object that is showing. With a null before, the comparison
        // is false while no dialog exists, so getLatestDialog() is never dereferenced as null.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // android.R.id.message is the AlertDialog's message TextView.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
