// Stand-in for com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle (android-pdf-viewer: its
// pdfium native code is built for Android only and cannot run under Robolectric): an empty view.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.widget.RelativeLayout;

public class DefaultScrollHandle extends RelativeLayout {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
