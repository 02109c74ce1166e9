package com.draranor.majdapp.ordering;

import com.draranor.majdapp.Ordering.Objects.BrandsObject;
import com.draranor.majdapp.Ordering.OrderingMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BranchTimeLeftTest {

    private static BrandsObject.Today today(String... hours) {
        BrandsObject.BranchesValue branch = new BrandsObject.BranchesValue();
        branch.openingHours.today.Hours = Arrays.asList(hours);
        branch.openingHours.today.BranchStatus = 7;
        branch.openingHours.today.TimeLeft = 77;
        // as OurMenu does it: a plain instance, never started
        new OrderingMapActivity().BranchTimeLeft(branch);
        return branch.openingHours.today;
    }

    @Test
    public void openAllDay() {
        BrandsObject.Today t = today("00:00", "24:00");
        assertEquals(1, t.BranchStatus);
        assertEquals(1440, t.TimeLeft);
    }

    @Test
    public void closingWithinHalfAnHourIsClosingSoon() {
        BrandsObject.Today t = today(OrderingTestSupport.inMinutes(-120), OrderingTestSupport.inMinutes(10));
        assertEquals(2, t.BranchStatus);
        assertTrue(t.TimeLeft == 10 || t.TimeLeft == 9);
    }

    @Test
    public void openLongerIsOpen() {
        BrandsObject.Today t = today(OrderingTestSupport.inMinutes(-60), OrderingTestSupport.inMinutes(90));
        assertEquals(1, t.BranchStatus);
        assertTrue(t.TimeLeft == 90 || t.TimeLeft == 89);
    }

    @Test
    public void outsideItsHoursIsClosed() {
        BrandsObject.Today t = today(OrderingTestSupport.inMinutes(60), OrderingTestSupport.inMinutes(120));
        assertEquals(0, t.BranchStatus);
        assertEquals(0, t.TimeLeft);
    }

    @Test
    public void aSecondShiftCounts() {
        BrandsObject.Today t = today(OrderingTestSupport.inMinutes(-300), OrderingTestSupport.inMinutes(-200),
                OrderingTestSupport.inMinutes(-20), OrderingTestSupport.inMinutes(45));
        assertEquals(1, t.BranchStatus);
        assertTrue(t.TimeLeft == 45 || t.TimeLeft == 44);
    }

    @Test
    public void withoutHoursTheServersValuesStay() {
        BrandsObject.Today t = today();
        assertEquals(7, t.BranchStatus);
        assertEquals(77, t.TimeLeft);
    }
}
