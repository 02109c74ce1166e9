package com.draranor.majdapp.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.SQLDB.DBHelper;
import com.draranor.majdapp.SQLDB.NotifciationsFragment;
import com.draranor.majdapp.app.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message arrives: the bell's dot shows, the notifications tab lists it and the dot goes. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void pushShowsDotAndNotificationsTabListsIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HomeTestSupport.signIn(ctx);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        HomeTestSupport.idle();
        View dot = activity.findViewById(R.id.home_alertDot);
        assertEquals(View.GONE, dot.getVisibility());

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", ctx.getSharedPreferences("my_firebase_id", Context.MODE_PRIVATE).getString("regId", null));

        Map<String, String> data = new HashMap<>();
        data.put("title", "Weekend offer");
        data.put("body", "Free dessert with every main course");
        data.put("targetActivity", "Promo");
        data.put("promoURL", "file:///android_asset/terms.html");
        service.onMessageReceived(new RemoteMessage(data));
        HomeTestSupport.idle();

        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(1, new DBHelper(ctx).numberOfRows("viewed = 0"));
        // The posted notification opens the home screen with the message's data.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(BottomNavigationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Promo", tap.getStringExtra("targetActivity"));
        assertEquals("file:///android_asset/terms.html", tap.getStringExtra("promoURL"));

        // The bell opens the notifications tab, which lists the message and marks it viewed.
        HomeTestSupport.click(activity, R.id.home_bellLayout);
        assertTrue(HomeTabsTest.shown(activity) instanceof NotifciationsFragment);
        RecyclerView list = HomeTabsTest.shown(activity).getView().findViewById(R.id.home_notificationsRV);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Weekend offer", ((TextView) list.getChildAt(0).findViewById(R.id.home_notifTitleTV)).getText().toString());
        assertEquals(0, new DBHelper(ctx).numberOfRows("viewed = 0"));

        HomeTestSupport.tapTab(activity, R.id.nav_OverView);
        assertEquals(View.GONE, dot.getVisibility());
    }
}
