package com.draranor.majdapp.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.draranor.majdapp.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Small helpers shared by the screens: input checks, formatting, and intents to other apps. */
public class CommonFunctions {

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /** True only for a non-empty run of the digits 0-9. */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }

    /** "13:30" gives "1:30 PM", "00:15" gives "12:15 AM"; text that is not a time comes back as given. */
    public String Convert24to12(String time24) {
        if (time24 == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat("H:mm", Locale.ENGLISH).parse(time24.trim());
            return new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            return time24;
        }
    }

    /** Opens the user's mail app addressed to "to", with the subject, through a chooser titled chooserTitle. */
    public void SendEmail(Context context, String subject, String chooserTitle, String to) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        startOutside(context, Intent.createChooser(email, chooserTitle));
    }

    /** Opens the dialer with the number filled in (no call is placed). */
    public static void DialNumber(Context context, String number) {
        startOutside(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /**
     * Opens a brand's page: kind is "fb", "ig", "tw" or "sc"; id is a user name or a full URL.
     * "-", empty or null means the brand has no such page, and nothing opens.
     */
    public void openSocialNetwork(Context context, String kind, String id) {
        if (id == null || id.trim().isEmpty() || id.trim().equals("-")) {
            return;
        }
        String handle = id.trim();
        String url;
        if (handle.startsWith("http://") || handle.startsWith("https://")) {
            url = handle;
        } else {
            if (handle.startsWith("@")) {
                handle = handle.substring(1);
            }
            switch (kind) {
                case "fb":
                    url = "https://www.facebook.com/" + handle;
                    break;
                case "ig":
                    url = "https://www.instagram.com/" + handle;
                    break;
                case "tw":
                    url = "https://twitter.com/" + handle;
                    break;
                case "sc":
                    url = "https://www.snapchat.com/add/" + handle;
                    break;
                default:
                    return;
            }
        }
        startOutside(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Shows the place in a maps app (geo intent); works from an application context too. */
    public void OpenGoogleMaps(Context context, double lat, double lng, String label) {
        String point = lat + "," + lng;
        Uri geo = Uri.parse("geo:" + point + "?q=" + Uri.encode(point + "(" + (label == null ? "" : label) + ")"));
        Intent intent = new Intent(Intent.ACTION_VIEW, geo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No maps app: the browser gets the directions page.
            startOutside(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(point))));
        }
    }

    public static void ShowDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getText(R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static double DoubleTo2Places(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** e.g. "Samsung SM-G991B"; the maker is not repeated when the model already starts with it. */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /** Epoch milliseconds (as text) in the given pattern; an empty pattern gives "dd/MM/yyyy hh:mm a". */
    public static String ConvertMilliSecondsToFormattedDate(String milliSeconds, String dateFormat) {
        String pattern = TextUtils.isEmpty(dateFormat) ? "dd/MM/yyyy hh:mm a" : dateFormat;
        try {
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(Long.parseLong(milliSeconds.trim())));
        } catch (RuntimeException e) {
            return milliSeconds;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static void startOutside(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getText(R.string.errorTryAgain), Toast.LENGTH_SHORT).show();
        }
    }
}
