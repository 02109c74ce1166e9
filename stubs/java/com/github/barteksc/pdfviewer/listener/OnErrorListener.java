// Stand-in for com.github.barteksc.pdfviewer.listener.OnErrorListener (android-pdf-viewer: its
// pdfium native code is built for Android only and cannot run under Robolectric).
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
