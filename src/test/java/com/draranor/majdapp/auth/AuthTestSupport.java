package com.draranor.majdapp.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draranor.majdapp.Utils.Config;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the auth tests. */
final class AuthTestSupport {

    private AuthTestSupport() {
    }

    /** A new member straight on the server stand-in (the registration call SignUp makes). */
    static JSONObject registerOnServer(Context ctx, String mobile, String email, String password) throws Exception {
        return get(Config.getURL(ctx) + "opname=registration&mobnum=" + mobile + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&cardno=0&fname=Test&lname=Member&password=" + password + "&deviceid=null&tokenid=null");
    }

    static JSONObject login(Context ctx, String mobile, String password) throws Exception {
        return get(Config.getURL(ctx) + "opname=login&mobnum=" + mobile + "&password=" + password
                + "&deviceid=null&tokenid=null");
    }

    static JSONObject get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    /** The next app screen the activity started, skipping the permission request SignUp makes; null if none. */
    static Intent nextScreen(Activity activity) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() == null) {
            // android.content.pm.action.REQUEST_PERMISSIONS
        }
        return next;
    }

    /** Waits for the next app screen the activity starts and returns its intent. */
    static Intent awaitStarted(Activity activity) {
        Intent[] next = new Intent[1];
        com.draranor.majdapp.TestServer.await(() -> (next[0] = nextScreen(activity)) != null);
        return next[0];
    }

    /** The text of the message of the latest dialog shown. */
    static String latestDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", d);
        TextView message = d.findViewById(android.R.id.message);
        assertNotNull("dialog has no message", message);
        return message.getText().toString();
    }

    /** Waits until a dialog other than {@code before} shows and returns its message. */
    static String awaitNewDialogMessage(Dialog before) {
        com.draranor.majdapp.TestServer.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return latestDialogMessage();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
