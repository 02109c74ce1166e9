/*
 * Shows an AlertDialog with the message's title and body, choosing buttons by type, ignoring case.
 * The update types get an update button that opens the app's store page, plus a close button. Any
 * other type, including null, gets a single OK button.
 */
package com.draranor.majdapp.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.draranor.majdapp.R;

/**
 * A pop-up sent by a push message: "popup"/"popups" show the title and body; "appUpdate"/"appUpdates"
 * also offer to open the app's store page.
 */
public class CustomDialog {

    public void ShowPopUp(Activity activity, String type, String title, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body);
        // Called on the constant, so a null type falls through to the OK branch without throwing.
        if ("appUpdate".equalsIgnoreCase(type) || "appUpdates".equalsIgnoreCase(type)) {
            builder.setPositiveButton(R.string.core_update, (dialog, which) -> openStorePage(activity))
                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.dismiss());
        } else {
            builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        }
        builder.show();
    }

    private void openStorePage(Activity activity) {
        // The app's own package name, so the store page is always this app's listing.
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
