/*
 * Hosts the main screen: a bottom bar switches among tab fragments kept in one container by hiding
 * the shown one and showing the chosen one, creating most tabs on first use. On a fresh start it
 * first reads the launch extras and may open a transaction list, a survey screen, a promo or web
 * dialog, or a popup. While in the foreground it listens for a notifications broadcast and, on
 * resume, checks the local database for unviewed rows; either can light the dashboard's alert dot.
 * Back leads to the overview tab first, and from there closes the app only on a second press
 * within one second.
 */
package com.draranor.majdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.draranor.majdapp.Activities.Survey;
import com.draranor.majdapp.Fragments.Dashboard;
import com.draranor.majdapp.Fragments.MyActivity;
import com.draranor.majdapp.Fragments.MyCard;
import com.draranor.majdapp.Fragments.SettingsFrag;
import com.draranor.majdapp.SQLDB.DBHelper;
import com.draranor.majdapp.SQLDB.NotifciationsFragment;
import com.draranor.majdapp.Utils.CustomDialog;
import com.draranor.majdapp.Utils.GeneralDialogFragment;

/**
 * Implements the dialog click listener; of its four callbacks only the close one acts.
 */
public class BottomNavigationActivity extends AppCompatActivity implements
        GeneralDialogFragment.OnDialogFragmentClickListener{
    /**
     * Support fragment manager, set first in onCreate; every tab transaction goes through it.
     */
    private FragmentManager fm;
    /**
     * Built with the activity so activeFrag can start pointing at it; after recreation it is
     * replaced by the restored instance.
     */
    private Dashboard dashboardFrag = new Dashboard();
    /**
     * The other tabs start null and are created on first selection, or picked up again from the
     * fragment manager after recreation.
     */
    private MyCard myCardFrag = null;
    private NotifciationsFragment notifcationFrag = null;
    private SettingsFrag settingsFrag = null;
    /**
     * The fragment currently shown in the main container; every tab switch hides it before showing
     * the target.
     */
    private Fragment activeFrag = dashboardFrag;
    /**
     * Menu id of the selected tab, or 0 when the screen may not be on the overview; any value
     * other than the overview id makes back return to the overview.
     */
    int seletedTabID = 0;
    private BroadcastReceiver broadcastReceiver;
    private static final int TIME_INTERVAL = 1000; // milliseconds, desired time passed between two back presses.
    /**
     * Time of the last back press on the overview; starting at 0, the first press only shows the
     * toast.
     */
    private long mBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_nav_layout);
        fm = getSupportFragmentManager();
        // Starts on the overview; CheckBundles may set it to 0 right after.
        seletedTabID = R.id.nav_OverView;

        // Handle the target passed in the launch intent extras (once: a recreated screen keeps its state)
        if (savedInstanceState == null)
            CheckBundles();

        // Only logs whether a registration id is stored under "regId"; the id itself is not
        // printed.
        SharedPreferences registration = getApplicationContext().getSharedPreferences("my_firebase_id", MODE_PRIVATE);
        Log.e("Firebase" ," : "+(registration.getString("regId",null) != null));

        // Fresh start: the dashboard is added shown; the other tabs are later added already
        // hidden.
        if (savedInstanceState == null)
            fm.beginTransaction().add(R.id.main_container, dashboardFrag, "1").commit();
        else {
            // Recreated: the fragment manager has brought back the tabs, so the fields point at them.
            for (Fragment f : fm.getFragments()) {
                if (f instanceof Dashboard) dashboardFrag = (Dashboard) f;
                if (f instanceof MyCard) myCardFrag = (MyCard) f;
                if (f instanceof NotifciationsFragment) notifcationFrag = (NotifciationsFragment) f;
                if (f instanceof SettingsFrag) settingsFrag = (SettingsFrag) f;
                // The fragment in the main container that is not hidden becomes the active one; if
                // several qualify, the last in the list wins.
                if (f.getId() == R.id.main_container && !f.isHidden()) activeFrag = f;
            }
            // Restored on a fragment other than the dashboard: 0 makes the next back press return
            // to the overview.
            if (activeFrag != dashboardFrag) seletedTabID = 0;
        }

        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Stored before the switch so onBackPressed knows whether the overview is showing.
                seletedTabID = menuItem.getItemId();
                switch (menuItem.getItemId()) {
                    case R.id.nav_OverView:
                        if (dashboardFrag == null)
                            dashboardFrag = new Dashboard();
                        // Hiding and showing in one transaction keeps each tab's views and state
                        // alive between switches; if the target is already active, hide and show
                        // cancel out.
                        fm.beginTransaction().hide(activeFrag).show(dashboardFrag).commit();
                        activeFrag = dashboardFrag;
                        return true;
                    case R.id.nav_myCard:
                        if (myCardFrag == null) {
                            myCardFrag = new MyCard();
                            // First use: added hidden so the next transaction treats it like any
                            // existing tab.
                            fm.beginTransaction().add(R.id.main_container, myCardFrag, "3").hide(myCardFrag).commit();
                        }
                        fm.beginTransaction().hide(activeFrag).show(myCardFrag).commit();
                        activeFrag = myCardFrag;
                        return true;
                    case R.id.nav_Notfications:
                        // Unlike the other tabs, a new fragment is added on every selection of
                        // this tab, in place of the one before.
                        if (notifcationFrag != null)
                            fm.beginTransaction().remove(notifcationFrag).commit();
                        notifcationFrag = new NotifciationsFragment();
                        fm.beginTransaction().add(R.id.main_container, notifcationFrag, "3").hide(notifcationFrag).commit();
                        fm.beginTransaction().hide(activeFrag).show(notifcationFrag).commit();
                        activeFrag = notifcationFrag;
                        return true;
                    // This menu item shows SettingsFrag.
                    case R.id.nav_wheelOfRewards:
                        if (settingsFrag == null) {
                            settingsFrag = new SettingsFrag();
                            fm.beginTransaction().add(R.id.main_container, settingsFrag, "4").hide(settingsFrag).commit();
                        }
                        fm.beginTransaction().hide(activeFrag).show(settingsFrag).commit();
                        activeFrag = settingsFrag;
                        return true;
                }
                // An unknown item id returns false, so the bar does not mark it selected.
                return false;
            }
        });
        // Only builds the receiver; onResume registers it, so this must run before the first
        // onResume.
        registerReceiver();
    }

    /**
     * Reads the launch extras once and, by the case-insensitive "targetActivity" value, opens one
     * destination; missing required extras give a toast, except for webview.
     */
    private void CheckBundles() {
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("targetActivity")) {
                    // getString returns null if the value is not a String; the comparisons below
                    // then throw and the catch ends the method.
                    String targetActivity = bundle.getString("targetActivity");
                    Log.e("TarAct in BD -> ", String.valueOf(targetActivity));

                    if (targetActivity.equalsIgnoreCase("Transaction") || targetActivity.equalsIgnoreCase("Transactions")) {
                        Log.e("TarAct in BD -> ", String.valueOf(targetActivity));
                        MyActivity myActivityFrag = new MyActivity();
                        Bundle args = new Bundle();
                        args.putString("transactiontype", "all");
                        myActivityFrag.setArguments(args);
                        // Shown over the overview (added next, hidden by this transaction); back returns to it.
                        fm.beginTransaction().add(R.id.main_container, myActivityFrag, "5").hide(dashboardFrag).commit();
                        activeFrag = myActivityFrag;
                        // 0 is no tab id, so the first back press shows the overview instead of
                        // starting the exit countdown.
                        seletedTabID = 0;
                    } else if (targetActivity.equalsIgnoreCase("Survey") || targetActivity.equalsIgnoreCase("Surveys")) {
                        // Both keys are required; topString is optional and is passed on as null
                        // when absent.
                        if (bundle.containsKey("transactionID") && bundle.containsKey("questions")) {
                            String questions = bundle.getString("questions");
                            String transactionID = bundle.getString("transactionID");
                            String topString = bundle.getString("topString");
                            Log.e("TID in BD -> ", String.valueOf(transactionID));
                            // Extras are renamed for Survey; SINGLE_TOP reuses a Survey already at
                            // the top of the task instead of stacking another.
                            startActivity(new Intent(this, Survey.class).putExtra("topString", topString).putExtra("Transaction_ID", transactionID).putExtra("Questions", questions).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        } else {
                            Toast.makeText(getApplicationContext(), getText(R.string.parametersMissing), Toast.LENGTH_SHORT).show();
                        }
                    } else if (targetActivity.equalsIgnoreCase("Promotion") || targetActivity.equalsIgnoreCase("Promotions") || targetActivity.equalsIgnoreCase("Promo")) {
                        if (bundle.containsKey("promoURL")) {
                            String promoURL = bundle.getString("promoURL");
                            Log.e("LoadPromo -> ", String.valueOf(promoURL));
                            // Shown through the framework manager from getFragmentManager(), not
                            // fm, so it is not among the fragments onCreate walks after
                            // recreation.
                            GeneralDialogFragment dialogPromo = GeneralDialogFragment.newInstance("Promo", "Promo", " ", promoURL);
                            dialogPromo.show(getFragmentManager(), "dialog");
                            // Not cancelable: back and outside taps leave it open; onClosedClicked
                            // below dismisses it.
                            dialogPromo.setCancelable(false);
                        } else {
                            Toast.makeText(getApplicationContext(), getText(R.string.parametersMissing), Toast.LENGTH_SHORT).show();
                        }
                    } else if (targetActivity.equalsIgnoreCase("popup") || targetActivity.equalsIgnoreCase("popups") || targetActivity.equalsIgnoreCase("appUpdate") || targetActivity.equalsIgnoreCase("appUpdates")) {
                        CustomDialog customDialog = new CustomDialog();
                        // title and body are null when the extras lack them; the target name is
                        // passed as received, in its original case.
                        customDialog.ShowPopUp(this, targetActivity, bundle.getString("title"), bundle.getString("body"));
                    } else if (targetActivity.equalsIgnoreCase("webview")) {
                        Log.e("webview", "webview");
                        // Unlike the promo case, a missing url is ignored without a toast.
                        if (bundle.containsKey("url")) {
                            Log.e("webview2", "webview2");
                            GeneralDialogFragment dialogLink = GeneralDialogFragment.newInstance("Promo", "Promo", " ", bundle.getString("url"));
                            dialogLink.show(getFragmentManager(), "dialog");
                            dialogLink.setCancelable(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here is printed and the screen still opens on its default tab.
            e.printStackTrace();
        }
    }

    @Override
    public void onRedeemClicked(GeneralDialogFragment dialog, String transactionId, int itemCode, Button btn) {

    }

    @Override
    public void onClosedClicked(GeneralDialogFragment dialog) {
        // Only the close action dismisses the dialog; the other callbacks leave it as is.
        dialog.dismiss();
    }

    @Override
    public void onCancelClicked(GeneralDialogFragment dialog) {

    }

    @Override
    public void onOkClicked(GeneralDialogFragment dialog) {

    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            DBHelper dbHelper = new DBHelper(getApplicationContext());
            // Any row with viewed = 0 lights the dot; a count of zero leaves the dot as it is.
            if(dbHelper.numberOfRows("viewed = 0")>0) {
                dashboardFrag.alertDot.setVisibility(View.VISIBLE);
                dashboardFrag.notification_icon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_bell_notification));
            }
        }catch (Exception e){
            // Failures are printed and skipped, so the receiver below is still registered.
            e.printStackTrace();
        }
        // Registered here and unregistered in onPause, both on the application context, so
        // broadcasts arrive only while this screen is in the foreground.
        getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter("notifications_broadcast"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApplicationContext().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Named like Context.registerReceiver but takes no arguments and registers nothing; it only
     * assigns the field.
     */
    private void registerReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try{

                    // Updates the icon only while the dashboard is the active tab and visible;
                    // broadcasts on other tabs are left to onResume's database check.
                    if(dashboardFrag!= null && activeFrag == dashboardFrag && dashboardFrag.isVisible()) {
                        dashboardFrag.alertDot.setVisibility(View.VISIBLE);
                        dashboardFrag.notification_icon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_bell_notification));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onBackPressed(){
        // Not on the overview (another tab, or seletedTabID 0): switch to the dashboard and check
        // its menu item instead of exiting.
        if (seletedTabID!= R.id.nav_OverView) {
            if (dashboardFrag == null)
                dashboardFrag = new Dashboard();
            fm.beginTransaction().hide(activeFrag).show(dashboardFrag).commit();
            activeFrag = dashboardFrag;
            seletedTabID = R.id.nav_OverView;
            ((BottomNavigationView) findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.nav_OverView).setChecked(true);
        }else {
            // Example: a press at 5000 ms stores 5000; a press at 5600 gives 5000 + 1000 > 5600
            // and exits, while one at 6200 only shows the toast and stores 6200.
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                // Finishes this activity and those below it in the task that share its affinity.
                finishAffinity();
                return;
            } else {
                Toast.makeText(getBaseContext(), getText(R.string.doubletap), Toast.LENGTH_SHORT).show();
            }
            // Reached only when the app did not exit, so each press restarts the one-second
            // window.
            mBackPressed = System.currentTimeMillis();
        }
    }
}
