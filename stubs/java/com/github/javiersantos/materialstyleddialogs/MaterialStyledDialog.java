// Stand-in for com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog (MaterialStyledDialogs,
// not served here): its Builder makes a real android.app.AlertDialog with the icon, title, description
// and a positive button that runs the onPositive callback. SingleButtonCallback stands in for
// com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback.
package com.github.javiersantos.materialstyleddialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.github.javiersantos.materialstyleddialogs.enums.Style;

public class MaterialStyledDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialStyledDialog dialog, int which);
    }

    private final AlertDialog dialog;

    private MaterialStyledDialog(Builder builder) {
        MaterialStyledDialog self = this;
        // Builds a plain AlertDialog, so the styled header of the library's dialog is not drawn;
        // the icon goes into the title bar instead.
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setMessage(builder.description)
                .setCancelable(builder.cancelable);
        if (builder.iconRes != 0) {
            b.setIcon(builder.iconRes);
        }
        CharSequence positive = builder.positiveText != null ? builder.positiveText : builder.context.getText(android.R.string.ok);
        b.setPositiveButton(positive, (DialogInterface d, int which) -> {
            if (builder.onPositive != null) {
                builder.onPositive.onClick(self, which);
            }
        });
        dialog = b.create();
        Window window = dialog.getWindow();
        if (window != null && builder.darkerOverlay) {
            window.setDimAmount(0.8f);
        }
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private int iconRes;
        private CharSequence title;
        private CharSequence description;
        private CharSequence positiveText;
        private SingleButtonCallback onPositive;
        private boolean cancelable = true;
        private boolean darkerOverlay;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /** The stand-in ignores the style. */
        public Builder setStyle(Style style) {
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        /** Kept for the caller; the stand-in shows no entry animation. */
        public Builder withDialogAnimation(boolean withAnimation) {
            return this;
        }

        public Builder withDarkerOverlay(boolean darkerOverlay) {
            this.darkerOverlay = darkerOverlay;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveText(int textRes) {
            this.positiveText = context.getText(textRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public MaterialStyledDialog build() {
            return new MaterialStyledDialog(this);
        }

        public MaterialStyledDialog show() {
            MaterialStyledDialog d = build();
            d.show();
            return d;
        }
    }
}
