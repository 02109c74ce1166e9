/*
 * Builds the dialog from the four strings that newInstance stores as fragment arguments, which the
 * framework keeps when it recreates the fragment. onAttach binds the host activity as the listener
 * before onCreateDialog runs, so the button handlers can call it when tapped. The dialog's view is
 * a vertical layout holding an optional message above a WebView, and the dialog type decides the
 * title and buttons. A type other than SignUp or Promo also gets a title and a single Close
 * button.
 */
package com.draranor.majdapp.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draranor.majdapp.R;

/**
 * A dialog showing a web page, with the buttons of its type, that reports the taps to the host
 * activity (which implements OnDialogFragmentClickListener):
 * "SignUp": title, message and the terms page (url) with OK (onOkClicked) and Cancel (onCancelClicked);
 * "Promo": the page at url with a Close button (onClosedClicked).
 */
public class GeneralDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity. Each callback receives this fragment, so one host can tell
     * which of its dialogs was tapped.
     */
    public interface OnDialogFragmentClickListener {
        void onOkClicked(GeneralDialogFragment dialog);

        void onCancelClicked(GeneralDialogFragment dialog);

        void onClosedClicked(GeneralDialogFragment dialog);

        void onRedeemClicked(GeneralDialogFragment dialog, String transactionId, int itemCode, Button btn);
    }

    /**
     * Set in onAttach and read only by the button handlers, so it is null until the fragment is
     * attached.
     */
    private OnDialogFragmentClickListener listener;

    public static GeneralDialogFragment newInstance(String type, String title, String message, String url) {
        GeneralDialogFragment fragment = new GeneralDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnDialogFragmentClickListener) {
            listener = (OnDialogFragmentClickListener) activity;
        } else {
            // A host that does not implement the interface fails here at attach time, not later on
            // the first button tap.
            throw new ClassCastException(activity + " must implement OnDialogFragmentClickListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Defaults to an empty type, so a missing type takes the non-Promo, non-SignUp path: a
        // title plus a Close button.
        String type = args.getString("type", "");
        String title = args.getString("title");
        String message = args.getString("message");
        String url = args.getString("url");

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. For example, at density 2.0 the padding is 32 px at the sides,
        // 16 px on top and 0 at the bottom.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);

        // A message made only of spaces is skipped, so no empty text line sits above the page.
        if (!TextUtils.isEmpty(message) && message.trim().length() > 0) {
            TextView messageTV = new TextView(getActivity());
            messageTV.setText(message);
            content.addView(messageTV);
        }

        WebView webView = new WebView(getActivity());
        // With a WebViewClient set, links tapped in the page load inside this view instead of
        // leaving the app.
        webView.setWebViewClient(new WebViewClient());
        content.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Without a url, the empty WebView is still added, so the layout is the same for every
        // type.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(content);
        // Promo dialogs are the only type shown without a title.
        if (!"Promo".equalsIgnoreCase(type)) {
            builder.setTitle(title);
        }
        if ("SignUp".equalsIgnoreCase(type)) {
            // The handlers read the listener field when tapped, so they use whichever host is
            // attached at that moment.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> listener.onOkClicked(this));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> listener.onCancelClicked(this));
        } else {
            builder.setNeutralButton(R.string.close, (dialog, which) -> listener.onClosedClicked(this));
        }
        return builder.create();
    }
}
