package com.draranor.majdapp.Utils;

import android.content.Context;

/**
 * Where the app's back end is. The server is a setting (preferences file "config", key "server"),
 * this machine by default, so it can be changed at run time without a rebuild.
 */
public class Config {

    public static final String PROG_ID = "119";

    public static final String secretKey = "majd-secret-v2";
    public static final String secretKeyV4 = "majd-secret-v4";
    public static final String authKey = "Bearer majd-loyalty-auth";
    public static final String merchantKey = "majd-merchant";

    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";

    public static String getServer(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("server", DEFAULT_SERVER);
    }

    public static void setServer(Context context, String server) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putString("server", server.endsWith("/") ? server : server + "/").apply();
    }

    // GET calls: getURL(ctx) + "opname=..."
    public static String getURL(Context context) {
        return getServer(context) + "api/service?";
    }

    // POST calls: getURLV2POST(ctx) + "opname=..."
    public static String getURLV2POST(Context context) {
        return getServer(context) + "api/v2?";
    }

    // loyalty API: getLoyaltyURL(ctx) + "Transactions/Balance"
    public static String getLoyaltyURL(Context context) {
        return getServer(context) + "loyalty/api/v4/";
    }
}
