/*
 * Pins down, under Robolectric, how CommonFunctions accepts or rejects email and digit-only
 * strings, including null and empty input. It also checks how an instance turns 24-hour "HH:mm"
 * text into 12-hour text with AM or PM. Each test stands alone and shares no state.
 */
package com.draranor.majdapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draranor.majdapp.Utils.CommonFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input checks sign-up rests on and the opening-hours conversion of the branch screen. */
@RunWith(RobolectricTestRunner.class)
public class CommonFunctionsTest {

    @Test
    public void emailCheck() {
        assertTrue(CommonFunctions.isValidEmail("member@example.com"));
        assertTrue(CommonFunctions.isValidEmail("first.last+tag@mail.example.org"));
        assertFalse(CommonFunctions.isValidEmail(""));
        // Null must give false, not an exception.
        assertFalse(CommonFunctions.isValidEmail(null));
        assertFalse(CommonFunctions.isValidEmail("member@"));
        assertFalse(CommonFunctions.isValidEmail("member example.com"));
    }

    @Test
    public void numberCheck() {
        // Only plain digits pass. A leading zero is fine, but a space, a letter or a minus sign
        // each makes the check fail.
        assertTrue(CommonFunctions.isNumeric("0501234567"));
        assertFalse(CommonFunctions.isNumeric("05012a4567"));
        assertFalse(CommonFunctions.isNumeric("050 123 4567"));
        assertFalse(CommonFunctions.isNumeric("-5"));
        assertFalse(CommonFunctions.isNumeric(""));
        assertFalse(CommonFunctions.isNumeric(null));
    }

    @Test
    public void convert24to12() {
        // Convert24to12 is an instance method, unlike the two static checks above.
        CommonFunctions cf = new CommonFunctions();
        assertEquals("1:30 PM", cf.Convert24to12("13:30"));
        // Hour 00 becomes 12 AM and hour 12 becomes 12 PM. Other hours lose their leading zero, so
        // 09:05 gives 9:05 AM, while the minutes keep theirs.
        assertEquals("12:15 AM", cf.Convert24to12("00:15"));
        assertEquals("12:00 PM", cf.Convert24to12("12:00"));
        assertEquals("9:05 AM", cf.Convert24to12("09:05"));
        assertEquals("11:59 PM", cf.Convert24to12("23:59"));
        // Not a time: shown as given.
        assertEquals("closed", cf.Convert24to12("closed"));
    }
}
