package com.draranor.majdapp.brands;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Activities.BrandCatering;
import com.draranor.majdapp.Activities.BrandCateringActivity;
import com.draranor.majdapp.Activities.ReservationVC;
import com.draranor.majdapp.R;
import com.draranor.majdapp.TestServer;

import com.github.barteksc.pdfviewer.PDFView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.draranor.majdapp.brands.BrandsTestSupport.awaitStarted;
import static com.draranor.majdapp.brands.BrandsTestSupport.count;
import static com.draranor.majdapp.brands.BrandsTestSupport.row;
import static com.draranor.majdapp.brands.BrandsTestSupport.storeAppSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 2-4 of issue 9: reservations, catering menus and contact us (ReservationVC and the screens it opens). */
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

    private Application app;
    private JSONObject settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
        settings = storeAppSettings(app);
    }

    private ReservationVC open(boolean catering, boolean contactUs) {
        return Robolectric.buildActivity(ReservationVC.class, new Intent(app, ReservationVC.class)
                .putExtra("is_catering", catering).putExtra("is_contactUs", contactUs)).setup().get();
    }

    /** The served brands with the flag, in viewIndex order. */
    private List<JSONObject> served(String flag) throws Exception {
        JSONArray all = settings.getJSONArray("ReservationBrands");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (flag == null || all.getJSONObject(i).getBoolean(flag)) out.add(all.getJSONObject(i));
        }
        if (flag != null) out.sort((a, b) -> Integer.compare(a.optInt("viewIndex"), b.optInt("viewIndex")));
        return out;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.brandNameTV)).getText().toString();
    }

    private Intent tap(ReservationVC screen, String brandName) {
        RecyclerView list = screen.findViewById(R.id.mainRecyclerView);
        for (int i = 0; i < count(list); i++) {
            if (name(list, i).equals(brandName)) {
                row(list, i).findViewById(R.id._cardView).performClick();
                return awaitStarted(screen);
            }
        }
        throw new AssertionError("no row " + brandName);
    }

    @Test
    public void reservationsListTheBookableBrandsAndTheBrandIsCalledOrEmailed() throws Exception {
        List<JSONObject> bookable = served("reservations");
        ReservationVC screen = open(false, false);
        RecyclerView list = screen.findViewById(R.id.mainRecyclerView);
        assertEquals(app.getText(R.string.Reservations).toString(), screen.getSupportActionBar().getTitle().toString());
        assertEquals(bookable.size(), count(list));
        for (int i = 0; i < bookable.size(); i++) {
            assertEquals(bookable.get(i).getString("brandName"), name(list, i));
        }

        JSONObject brand = bookable.get(0);
        Intent reserve = tap(screen, brand.getString("brandName"));
        assertEquals(BrandCateringActivity.class.getName(), reserve.getComponent().getClassName());
        BrandCateringActivity booking = Robolectric.buildActivity(BrandCateringActivity.class, reserve).setup().get();
        assertEquals(brand.getString("brandName"), ((TextView) booking.findViewById(R.id.reserveBrandNameTV)).getText().toString());

        booking.findViewById(R.id.reserveCallBtn).performClick();
        Intent dial = awaitStarted(booking);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(brand.getString("brandContact").replaceAll(" ", ""), dial.getData().getSchemeSpecificPart());

        booking.findViewById(R.id.reserveEmailBtn).performClick();
        Intent mail = ((Intent) awaitStarted(booking).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(brand.getString("brandEmail"), mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void cateringShowsTheBrandsMenusAndPages() throws Exception {
        List<JSONObject> catering = served("catering");
        ReservationVC screen = open(true, false);
        RecyclerView list = screen.findViewById(R.id.mainRecyclerView);
        assertEquals(catering.size(), count(list));
        for (int i = 0; i < catering.size(); i++) {
            assertEquals(catering.get(i).getString("brandName"), name(list, i));
        }

        Intent open = tap(screen, "Kahwet Azmi");
        assertEquals(BrandCatering.class.getName(), open.getComponent().getClassName());
        BrandCatering menu = Robolectric.buildActivity(BrandCatering.class, open).setup().get();
        PDFView pdf = menu.findViewById(R.id.pdfView);
        assertEquals(3, pdf.getPageCount());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menuBtns).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menuPageBtns).getVisibility());
        assertEquals(app.getText(R.string.Oriental).toString(), ((TextView) menu.findViewById(R.id.menuOneBtn)).getText().toString());

        int lit = ContextCompat.getColor(app, R.color.BrandColor2);
        menu.findViewById(R.id.platbtn).performClick();
        assertEquals(2, pdf.getCurrentPage());
        assertEquals(lit, menu.findViewById(R.id.platbtn).getBackgroundTintList().getDefaultColor());
        menu.findViewById(R.id.goldbtn).performClick();
        assertEquals(1, pdf.getCurrentPage());
        assertEquals(lit, menu.findViewById(R.id.goldbtn).getBackgroundTintList().getDefaultColor());

        // the second menu loads at its first page
        menu.findViewById(R.id.menuTwoBtn).performClick();
        assertEquals(0, pdf.getCurrentPage());
        assertEquals(lit, menu.findViewById(R.id.menuTwoBtn).getBackgroundTintList().getDefaultColor());
        assertEquals(lit, menu.findViewById(R.id.silvertbtn).getBackgroundTintList().getDefaultColor());

        JSONObject azmi = catering.stream().filter(o -> o.optString("brandName").equals("Kahwet Azmi")).findFirst().get();
        menu.findViewById(R.id.callnumberTV).performClick();
        assertEquals(azmi.getString("brandContact"), awaitStarted(menu).getData().getSchemeSpecificPart());
    }

    @Test
    public void bayazCateringSwitchesBetweenSilverAndGold() throws Exception {
        BrandCatering menu = Robolectric.buildActivity(BrandCatering.class, tap(open(true, false), "Bayaz")).setup().get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menuBtns).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menuPageBtns).getVisibility());
        assertEquals(app.getText(R.string.Gold).toString(), ((TextView) menu.findViewById(R.id.menuTwoBtn)).getText().toString());
        assertTrue(((PDFView) menu.findViewById(R.id.pdfView)).getPageCount() > 0);
    }

    @Test
    public void contactUsShowsTheGroupsContacts() throws Exception {
        ReservationVC screen = open(false, true);
        assertEquals(app.getText(R.string.contactus).toString(), screen.getSupportActionBar().getTitle().toString());
        assertEquals(served(null).size(), count((RecyclerView) screen.findViewById(R.id.mainRecyclerView)));

        Intent open = tap(screen, served(null).get(0).getString("brandName"));
        assertTrue(open.getBooleanExtra("is_contactUs", false));
        AppCompatActivity contact = Robolectric.buildActivity(BrandCatering.class, open).setup().get();
        assertEquals(View.GONE, contact.findViewById(R.id.pdfView).getVisibility());
        assertEquals(settings.getString("ContactEmail"), ((TextView) contact.findViewById(R.id.emailtv)).getText().toString());
        assertEquals(settings.getString("Hotline"), ((TextView) contact.findViewById(R.id.callnumberTV)).getText().toString());

        contact.findViewById(R.id.emailtv).performClick();
        Intent mail = awaitStarted(contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString("ContactEmail"), mail.getData().getSchemeSpecificPart());
    }
}
