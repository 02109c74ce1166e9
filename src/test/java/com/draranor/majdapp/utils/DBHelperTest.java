/*
 * Takes one DBHelper notification store through insert, mark-all-viewed and delete, checking the
 * unread and total counts after each step. The database starts empty on Robolectric's application
 * context.
 */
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
    public void unreadCountFollowsInsertsMarkAllViewedAndDelete() {
        Context ctx = RuntimeEnvironment.getApplication();
        DBHelper db = new DBHelper(ctx);
        assertEquals(0, db.numberOfRows("viewed = 0"));

        db.insertNotification("Offer", "Two for one", "{\"targetActivity\":\"Promo\"}");
        // Quotes, a semicolon and a null payload must come back unchanged.
        db.insertNotification("O'Brien's \"quote\"", "text; DROP TABLE notifications", null);
        assertEquals(2, db.numberOfRows("viewed = 0"));
        assertEquals("O'Brien's \"quote\"", db.getAllNotifications().get(0).title); // newest first
        assertEquals("text; DROP TABLE notifications", db.getAllNotifications().get(0).message);

        db.markAllViewed();
        assertEquals(0, db.numberOfRows("viewed = 0"));
        // A null selection counts every row, viewed or not.
        assertEquals(2, db.numberOfRows(null));

        db.deleteAllNotification();
        assertEquals(0, db.numberOfRows(null));
    }
}
