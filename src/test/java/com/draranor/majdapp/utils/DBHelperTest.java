package com.draranor.majdapp.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import com.draranor.majdapp.SQLDB.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unread count the home screen's bell rests on (numberOfRows("viewed = 0")). */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void unreadCountFollowsInsertsMarkViewedAndDelete() {
        Context ctx = RuntimeEnvironment.getApplication();
        DBHelper db = new DBHelper(ctx);
        assertEquals(0, db.numberOfRows("viewed = 0"));

        db.insertNotification("Offer", "Two for one", "{\"targetActivity\":\"Promo\"}", 1000L);
        long second = db.insertNotification("Order", "Your order is ready", null, 2000L);
        assertEquals(2, db.numberOfRows("viewed = 0"));
        assertEquals("Order", db.getAllNotifications().get(0).title); // newest first

        db.markViewed(second);
        assertEquals(1, db.numberOfRows("viewed = 0"));

        db.insertNotification("O'Brien's \"quote\"", "text; DROP TABLE notifications", null);
        assertEquals(2, db.numberOfRows("viewed = 0"));
        assertEquals("O'Brien's \"quote\"", db.getAllNotifications().get(0).title);

        db.markAllViewed();
        assertEquals(0, db.numberOfRows("viewed = 0"));
        assertEquals(3, db.numberOfRows(null));

        db.deleteAllNotification();
        assertEquals(0, db.numberOfRows(null));
    }
}
