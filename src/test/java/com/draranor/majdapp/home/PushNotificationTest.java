/*
 * Follows one push message end to end. The messaging service is created directly and given a token
 * and a data message. The test then checks the home screen's alert dot, the unviewed row count in
 * DBHelper, the tap intent of the posted notification and the notifications tab list. The home
 * activity is opened before the message arrives, so the dot has to change on a screen that is
 * already showing.
 */
package com.draranor.majdapp.home;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.draranor.majdapp.BottomNavigationActivity;
import com.draranor.majdapp.R;
import com.draranor.majdapp.SQLDB.DBHelper;
import com.draranor.majdapp.SQLDB.NotifciationsFragment;
import com.draranor.majdapp.app.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Test;
import org.robolectric.Robolectric;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A push message arrives: the bell's dot shows, the notifications tab lists it and the dot goes. */
public class PushNotificationTest extends HomeTestSupport {

    @Test
    public void pushShowsDotAndNotificationsTabListsIt() throws Exception {
        BottomNavigationActivity activity = home();
        View dot = activity.findViewById(R.id.home_alertDot);
        // With no unviewed messages stored, the dot starts hidden.
        assertEquals(View.GONE, dot.getVisibility());

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        // The new token is saved under regId in the my_firebase_id preferences file.
        assertEquals("token-1", ctx.getSharedPreferences("my_firebase_id", Context.MODE_PRIVATE).getString("regId", null));
        Map<String, String> data = new HashMap<>();
        data.put("title", "Weekend offer");
        data.put("targetActivity", "Promo");
        // A data-only message: its title is what the list later shows, and targetActivity is
        // carried into the notification's tap intent.
        service.onMessageReceived(new RemoteMessage(data));
        idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(1, new DBHelper(ctx).numberOfRows("viewed = 0"));

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's contentIntent is a PendingIntent, and its shadow exposes the Intent
        // it would launch.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(BottomNavigationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Promo", tap.getStringExtra("targetActivity"));

        // The bell opens the same notifications fragment as the bottom nav item.
        click(activity, R.id.home_bellLayout);
        assertTrue(shown(activity) instanceof NotifciationsFragment);
        RecyclerView list = shown(activity).getView().findViewById(R.id.home_notificationsRV);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Weekend offer", ((TextView) list.getChildAt(0).findViewById(R.id.home_notifTitleTV)).getText().toString());
        // Listing the message marks it viewed, so the unviewed count drops from 1 to 0.
        assertEquals(0, new DBHelper(ctx).numberOfRows("viewed = 0"));
        click(activity, R.id.nav_OverView);
        // Back on the overview, the dot follows the now-zero unviewed count.
        assertEquals(View.GONE, dot.getVisibility());
    }
}
