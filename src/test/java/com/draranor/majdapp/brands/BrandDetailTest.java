/*
 * Checks the brand page opened from the brand grid: its title, about text, branch count, Instagram
 * link and the PDF menu viewer it hands off to. It also checks that a brand without branches
 * answers the branches button with a dialog instead of opening a new screen.
 */
package com.draranor.majdapp.brands;

import android.app.Dialog;
import android.content.Intent;
import androidx.appcompat.app.AppCompatActivity;
import com.draranor.majdapp.Activities.*;
import com.draranor.majdapp.R;
import com.github.barteksc.pdfviewer.PDFView;
import org.json.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BrandDetailTest extends BrandsTestSupport {

    @Test
    public void showsTheBrandItsLinksAndItsMenu() throws Exception {
        JSONObject azmi = brand("Kahwet Azmi");
        BrandDetailVC page = openBrand("Kahwet Azmi");
        assertEquals("Kahwet Azmi", page.getSupportActionBar().getTitle().toString());
        assertEquals(azmi.getString("AboutBrand"), text(page, R.id.aboutBrandTV));
        // The count label is the number, a space, then the localized word, for example "4
        // branches".
        assertEquals(azmi.getString("NumOfBranches") + " " + app.getText(R.string.branches), text(page, R.id.noofbranchTV));

        page.findViewById(R.id.instaImg).performClick();
        Intent insta = started(page, null);
        assertEquals(Intent.ACTION_VIEW, insta.getAction());
        // Only containment is checked, because the Instagram handle sits inside a longer URL.
        assertTrue(insta.getDataString().contains(azmi.getJSONObject("Content").getString("instagram")));

        page.findViewById(R.id.viewMenuBtn).performClick();
        Intent menu = started(page, TermsAboutPP.class);
        // The menu button passes just the file name. The viewer built from that intent must show
        // the brand name as its title and render a one-page PDF.
        assertEquals("azmi.pdf", menu.getStringExtra("url"));
        AppCompatActivity viewer = start(TermsAboutPP.class, menu);
        assertEquals("Kahwet Azmi", viewer.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((PDFView) viewer.findViewById(R.id.termsPdfView)).getPageCount());
    }

    @Test
    public void aBrandWithNoBranchesSaysSo() throws Exception {
        BrandDetailVC page = openBrand("Dot Sugar");
        // "Dot Sugar" is served with no branches, so the button shows a message dialog and
        // OurBranches is never started.
        page.findViewById(R.id.viewBranchesBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.no_branches_toShow), text(dialog.findViewById(android.R.id.message)));
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
