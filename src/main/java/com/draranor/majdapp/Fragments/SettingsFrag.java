/*
 * Drives the settings tab. Each row either starts another screen or calls a method here.
 * showRadioButtonDialog stores a changed language, and setLocale applies it and restarts the home
 * activity in a fresh task. SignOut wipes the profile and login flags and restarts at Welcome.
 * Contact us reuses Dashboard.OpenReservationVC, so it opens only after the app settings have been
 * saved.
 */
package com.draranor.majdapp.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.draranor.majdapp.Activities.AboutApp;
import com.draranor.majdapp.Activities.TermsAboutPP;
import com.draranor.majdapp.Activities.Welcome;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;

import java.util.Locale;

import static android.content.Context.MODE_PRIVATE;

/**
 * The settings tab: language, about, terms, contact us and sign out.
 */
public class SettingsFrag extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_settings_layout, container, false);

        view.findViewById(R.id.home_languageTV).setOnClickListener(v -> showRadioButtonDialog());
        view.findViewById(R.id.home_aboutTV).setOnClickListener(v -> startActivity(new Intent(getActivity(), AboutApp.class)));
        // TermsAboutPP receives target 1, the localized title and the terms URL from the string
        // resources.
        view.findViewById(R.id.home_termsTV).setOnClickListener(v -> startActivity(new Intent(getActivity(), TermsAboutPP.class)
                .putExtra("target", 1)
                .putExtra("title", getText(R.string.terms).toString())
                .putExtra("url", getString(R.string.terms_url))));
        view.findViewById(R.id.home_contactusTV).setOnClickListener(v -> Dashboard.OpenReservationVC(getActivity(), false, true));
        view.findViewById(R.id.home_signoutTV).setOnClickListener(v -> SignOut());
        return view;
    }

    /**
     * The same language choice as Welcome: index 0 English, 1 Arabic; only a change is saved
     * (commit, so it is stored before the restart) and applied.
     */
    void showRadioButtonDialog() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        final CharSequence[] items = {" English ", "عربي"};
        // Any value other than "ar", including no saved value, counts as English, so index 0 is
        // preselected.
        final int op = preferences.getString("Locale", "").equals("ar") ? 1 : 0;
        // A one-element array, so the click lambda can change it; it holds the pick until OK is
        // pressed.
        final String[] locale = {op == 1 ? "ar" : "en"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getText(R.string.change_lang));
        // Tapping a radio button only records the pick; nothing is saved until OK.
        builder.setSingleChoiceItems(items, op, (dialog, item) -> locale[0] = item == 1 ? "ar" : "en");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK on the language already in use saves nothing and skips the restart.
                if (!locale[0].equals(op == 1 ? "ar" : "en")) {
                    preferences.edit().putString("Locale", locale[0]).commit();
                    setLocale(locale[0]);
                }
            }
        });
        builder.create().show();
    }

    void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        // A fresh Configuration carrying only the new locale is applied to the base context's
        // resources.
        Configuration config = new Configuration();
        config.locale = myLocale;
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
        // The home screen is rebuilt so every tab is inflated in the new language.
        startActivity(new Intent(getActivity(), BottomNavigationActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Finishes this activity after the new task has been started.
        getActivity().finish();
    }

    /**
     * Forgets the member: the profile in prefs_235, and the logged-in and ProgramID flags that make
     * Splash and Welcome skip to the home screen. The language stays.
     */
    void SignOut() {
        // clear() removes every key in prefs_235, including the saved app settings and the
        // lat/lng, so contact-us refuses until Dashboard loads settings again.
        getActivity().getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE).edit().clear().commit();
        SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The key removed is the value stored under ProgramID, or Config.PROG_ID when none is
        // stored; the ProgramID entry itself remains.
        dp.edit().remove("loggedIn").remove(dp.getString("ProgramID", Config.PROG_ID)).commit();
        startActivity(new Intent(getActivity(), Welcome.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        getActivity().finish();
    }
}
