package com.draranor.majdapp.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.draranor.majdapp.Activities.CrashReportActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The application: holds the one Volley queue (with its disk cache, read offline by the screens)
 * and opens CrashReportActivity when the app crashes.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;
    // The handler that was installed before the first AppController, kept once so that a new
    // AppController in the same process does not chain onto an older one.
    private static Thread.UncaughtExceptionHandler defaultHandler;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /** One queue for the whole app, cached on disk (Volley's DiskBasedCache in the cache dir). */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    private void handleUncaughtException(Thread thread, Throwable e) {
        try {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));

            SharedPreferences sp = getSharedPreferences("prefs_235", Context.MODE_PRIVATE);
            String userDetail = "Name : " + sp.getString("FullName", "-")
                    + "\nMobile : " + sp.getString("mobilenumber", "-");

            Intent intent = new Intent(this, CrashReportActivity.class)
                    .putExtra("stackTrace", trace.toString())
                    .putExtra("userdetial", userDetail)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Throwable ignored) {
            // The report could not be opened; fall back to the platform's handling.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, e);
            }
            return;
        }
        // The crashed process cannot go on; the report screen runs in a fresh one.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
