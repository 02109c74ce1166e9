package com.draranor.majdapp.brands;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Activities.BrandDetailVC;
import com.draranor.majdapp.Activities.OurBranches;
import com.draranor.majdapp.Activities.OurBrands;
import com.draranor.majdapp.Activities.TermsAboutPP;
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
import org.robolectric.shadows.ShadowDialog;

import static com.draranor.majdapp.brands.BrandsTestSupport.awaitStarted;
import static com.draranor.majdapp.brands.BrandsTestSupport.count;
import static com.draranor.majdapp.brands.BrandsTestSupport.row;
import static com.draranor.majdapp.brands.BrandsTestSupport.serverBrands;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3 of issue 8: a brand's page and its menu. */
@RunWith(RobolectricTestRunner.class)
public class BrandDetailTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServer.use(app);
    }

    /** Opens the brand's page the way a user does: from the brands grid. */
    static BrandDetailVC openBrand(String name) throws Exception {
        JSONArray served = serverBrands(RuntimeEnvironment.getApplication());
        int position = -1;
        for (int i = 0; i < served.length(); i++) {
            if (served.getJSONObject(i).getString("Name").equals(name)) position = i;
        }
        assertTrue("server has no brand " + name, position >= 0);
        OurBrands grid = Robolectric.buildActivity(OurBrands.class).setup().get();
        RecyclerView list = grid.findViewById(R.id.mainRecyclerView);
        TestServer.await(() -> count(list) == served.length());
        row(list, position).findViewById(R.id._cardView).performClick();
        Intent open = awaitStarted(grid);
        return Robolectric.buildActivity(BrandDetailVC.class, open).setup().get();
    }

    @Test
    public void showsTheBrandAndOpensItsPagesAndBranches() throws Exception {
        JSONObject bayaz = BrandsTestSupport.serverBrand(app, "Bayaz");
        BrandDetailVC page = openBrand("Bayaz");

        assertEquals("Bayaz", page.getSupportActionBar().getTitle().toString());
        assertEquals(bayaz.getString("AboutBrand"), ((TextView) page.findViewById(R.id.aboutBrandTV)).getText().toString());
        assertEquals(bayaz.getString("NumOfBranches") + " " + app.getText(R.string.branches),
                ((TextView) page.findViewById(R.id.noofbranchTV)).getText().toString());

        page.findViewById(R.id.instaImg).performClick();
        Intent insta = awaitStarted(page);
        assertEquals(Intent.ACTION_VIEW, insta.getAction());
        assertTrue(insta.getDataString().contains(bayaz.getJSONObject("Content").getString("instagram")));

        page.findViewById(R.id.viewBranchesBtn).performClick();
        Intent branches = awaitStarted(page);
        assertEquals(OurBranches.class.getName(), branches.getComponent().getClassName());
        assertTrue(branches.getStringExtra("branchesJSON").startsWith("["));
        JSONObject content = new JSONObject(branches.getStringExtra("contentJSON"));
        assertEquals(bayaz.getJSONObject("Content").getString("email"), content.getString("email"));
    }

    @Test
    public void aBrandWithNoBranchesSaysSo() throws Exception {
        BrandDetailVC page = openBrand("Dot Sugar");
        page.findViewById(R.id.viewBranchesBtn).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getText(R.string.no_branches_toShow).toString(),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void theMenuShowsTheBrandsPdf() throws Exception {
        BrandDetailVC page = openBrand("Kahwet Azmi");
        page.findViewById(R.id.viewMenuBtn).performClick();
        Intent menu = awaitStarted(page);
        assertEquals(TermsAboutPP.class.getName(), menu.getComponent().getClassName());
        assertEquals(5, menu.getIntExtra("target", 0));
        assertEquals("azmi.pdf", menu.getStringExtra("url"));

        AppCompatActivity viewer = Robolectric.buildActivity(TermsAboutPP.class, menu).setup().get();
        assertEquals("Kahwet Azmi", viewer.getSupportActionBar().getTitle().toString());
        PDFView pdf = viewer.findViewById(R.id.termsPdfView);
        assertEquals(1, pdf.getPageCount());
    }
}
