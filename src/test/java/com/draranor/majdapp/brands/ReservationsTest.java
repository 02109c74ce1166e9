/*
 * Tests the reservation screen in the three modes chosen by the "is_catering" and "is_contactUs"
 * extras. Before each test, app settings are fetched from the server and stored in the preferences
 * the screens read: the brand list under "externalSurveyLinkString", plus the contact email and
 * hotline. Reservations mode lists only bookable brands, ordered by viewIndex, and leads to a
 * booking screen with call and mail buttons. Catering mode leads to a brand's PDF menu with page
 * buttons. Contact-us mode lists every brand and shows the group's own contacts.
 */
package com.draranor.majdapp.brands;

import android.app.Activity;
import android.content.Intent;
import android.view.*;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.R;
import com.github.barteksc.pdfviewer.PDFView;
import org.json.*;
import org.junit.Before;
import org.junit.Test;
import java.util.*;

import static org.junit.Assert.*;

public class ReservationsTest extends BrandsTestSupport {

    private JSONArray brands;
    private JSONObject settings;

    @Before
    public void storeAppSettings() throws Exception {
        // Settings are fetched and stored before any screen is started, so every mode reads the
        // same data.
        settings = get("opname=getappsettings&local=en").getJSONObject("Value");
        brands = settings.getJSONArray("ReservationBrands");
        // commit() writes synchronously, so the values are stored before the activity reads them.
        prefs().edit().putString("externalSurveyLinkString", brands.toString())
                .putString("contactus_email", settings.getString("ContactEmail"))
                .putString("contactus_hotline", settings.getString("Hotline")).commit();
    }

    private ReservationVC open(boolean catering, boolean contactUs) {
        // With both flags false the screen is in reservations mode, as the first test checks
        // through its title.
        return start(ReservationVC.class, new Intent(app, ReservationVC.class)
                .putExtra("is_catering", catering).putExtra("is_contactUs", contactUs));
    }

    /**
     * Clicks every row whose name matches, then waits for the started intent and checks that it
     * targets the given class.
     */
    private static Intent tap(ReservationVC screen, String name, Class<?> opens) {
        RecyclerView list = list(screen);
        for (int i = 0; i < count(list); i++) {
            if (text(row(list, i), R.id.brandNameTV).equals(name)) row(list, i).findViewById(R.id._cardView).performClick();
        }
        return started(screen, opens);
    }

    private static String mailTo(Activity screen) {
        // The mail action is wrapped in a chooser, so the address is read from the nested
        // EXTRA_INTENT.
        return ((Intent) started(screen, null).getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart();
    }

    private static int tint(Activity menu, int id) {
        // The default colour of the background tint tells a highlighted button from the others.
        return menu.findViewById(id).getBackgroundTintList().getDefaultColor();
    }

    @Test
    public void reservationsListTheBookableBrandsInOrderAndTheBrandIsCalledOrEmailed() throws Exception {
        List<JSONObject> bookable = new ArrayList<>();
        // Only brands whose "reservations" flag is true are expected in the list.
        for (int i = 0; i < brands.length(); i++) if (brands.getJSONObject(i).getBoolean("reservations")) bookable.add(brands.getJSONObject(i));
        // optInt yields 0 when "viewIndex" is missing, so such brands sort first. List.sort is
        // stable, so ties keep server order: indexes 2, 0, 1 give the order 0, 1, 2.
        bookable.sort(Comparator.comparingInt(b -> b.optInt("viewIndex")));
        ReservationVC screen = open(false, false);
        assertEquals(app.getString(R.string.Reservations), screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = list(screen);
        assertEquals(bookable.size(), count(list));
        for (int i = 0; i < bookable.size(); i++) assertEquals(bookable.get(i).getString("brandName"), text(row(list, i), R.id.brandNameTV));

        JSONObject brand = bookable.get(0);
        // The first bookable brand opens the booking screen, which must show that brand's name.
        BrandCateringActivity booking = start(BrandCateringActivity.class, tap(screen, brand.getString("brandName"), BrandCateringActivity.class));
        assertEquals(brand.getString("brandName"), text(booking, R.id.reserveBrandNameTV));
        booking.findViewById(R.id.reserveCallBtn).performClick();
        Intent dial = started(booking, null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI holds the brand contact with spaces removed, so "12 34" is expected as
        // "1234".
        assertEquals(brand.getString("brandContact").replaceAll(" ", ""), dial.getData().getSchemeSpecificPart());
        booking.findViewById(R.id.reserveEmailBtn).performClick();
        assertEquals(brand.getString("brandEmail"), mailTo(booking));
    }

    @Test
    public void cateringShowsEachBrandsMenusAndPages() throws Exception {
        ReservationVC screen = open(true, false);
        BrandCatering menu = start(BrandCatering.class, tap(screen, "Kahwet Azmi", BrandCatering.class));
        PDFView pdf = menu.findViewById(R.id.pdfView);
        // Kahwet Azmi's catering PDF is expected to have three pages, each reachable through the
        // page buttons.
        assertEquals(3, pdf.getPageCount());
        assertEquals(View.VISIBLE, vis(menu, R.id.menuPageBtns));
        assertEquals(app.getString(R.string.Oriental), text(menu, R.id.menuOneBtn));
        int lit = ContextCompat.getColor(app, R.color.BrandColor2);
        menu.findViewById(R.id.platbtn).performClick();
        // The plat button jumps to page index 2, the third page, and is tinted BrandColor2.
        assertEquals(2, pdf.getCurrentPage());
        assertEquals(lit, tint(menu, R.id.platbtn));
        menu.findViewById(R.id.menuTwoBtn).performClick();
        // menuTwo returns to page 0. Both menuTwo and the silver button must then be tinted.
        assertEquals(0, pdf.getCurrentPage());
        assertEquals(lit, tint(menu, R.id.menuTwoBtn));
        assertEquals(lit, tint(menu, R.id.silvertbtn));
        menu.findViewById(R.id.callnumberTV).performClick();
        // The dial number equals the shown text exactly; no spaces are stripped here.
        assertEquals(text(menu, R.id.callnumberTV), started(menu, null).getData().getSchemeSpecificPart());

        BrandCatering bayaz = start(BrandCatering.class, tap(screen, "Bayaz", BrandCatering.class));
        // Bayaz's menu hides the page buttons and labels its second menu button Gold.
        assertEquals(View.GONE, vis(bayaz, R.id.menuPageBtns));
        assertEquals(app.getString(R.string.Gold), text(bayaz, R.id.menuTwoBtn));
        assertTrue(((PDFView) bayaz.findViewById(R.id.pdfView)).getPageCount() > 0);
    }

    @Test
    public void contactUsShowsTheGroupsContacts() throws Exception {
        ReservationVC screen = open(false, true);
        assertEquals(app.getString(R.string.contactus), screen.getSupportActionBar().getTitle().toString());
        assertEquals(brands.length(), count(list(screen)));
        Intent open = tap(screen, brands.getJSONObject(0).getString("brandName"), BrandCatering.class);
        // The contact-us flag is passed on to BrandCatering, which hides the PDF in this mode.
        assertTrue(open.getBooleanExtra("is_contactUs", false));
        BrandCatering contact = start(BrandCatering.class, open);
        assertEquals(View.GONE, vis(contact, R.id.pdfView));
        // The hotline comes from the stored app settings, not from the tapped brand.
        assertEquals(settings.getString("Hotline"), text(contact, R.id.callnumberTV));
        contact.findViewById(R.id.emailtv).performClick();
        assertEquals(settings.getString("ContactEmail"), mailTo(contact));
    }
}
