/*
 * Shows a titled document in one of two viewers chosen by intent extras. The "target" extra
 * (default 1) selects the PDF view or the web view, and only the chosen view is made visible. A
 * missing "title" falls back to the terms string. A missing "url" falls back to the terms URL only
 * on the web path.
 */
package com.draranor.majdapp.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.draranor.majdapp.R;

/**
 * Shows a titled document. Target 5 shows an asset PDF named by the "url" extra (a brand's menu);
 * any other target loads "url" (default: the terms page) in a web view.
 */
public class TermsAboutPP extends AppCompatActivity {

    /**
     * Only this value selects the PDF viewer; every other target, including the default 1, goes to
     * the web view.
     */
    public static final int TARGET_PDF = 5;

    WebView webView;
    PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_about_pp_layout);

        Toolbar toolbar = findViewById(R.id.termsToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        webView = findViewById(R.id.termsWebView);
        pdfView = findViewById(R.id.termsPdfView);

        // With no "target" extra the value is 1, which takes the web view path.
        int target = getIntent().getIntExtra("target", 1);
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        getSupportActionBar().setTitle(title != null ? title : getText(R.string.terms).toString());

        if (target == TARGET_PDF) {
            webView.setVisibility(View.GONE);
            pdfView.setVisibility(View.VISIBLE);
            // If building or starting the asset load throws, the PDF view is hidden as well,
            // leaving only the toolbar on screen.
            try {
                pdfView.fromAsset(url).defaultPage(0).enableSwipe(true).swipeHorizontal(false).load();
            } catch (Exception e) {
                e.printStackTrace();
                pdfView.setVisibility(View.GONE);
            }
        } else {
            pdfView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // With no "url" extra the terms URL from resources is loaded.
            webView.loadUrl(url != null ? url : getString(R.string.terms_url));
        }
    }
}
