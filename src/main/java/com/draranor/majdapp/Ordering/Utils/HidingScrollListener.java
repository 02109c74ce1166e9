package com.draranor.majdapp.Ordering.Utils;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onHide once the list has scrolled down more than the threshold (in pixels) and onShow once
 * it has scrolled back up as far.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    private final int threshold;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    public HidingScrollListener(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (scrolledDistance > threshold && controlsVisible) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (scrolledDistance < -threshold && !controlsVisible) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0))
            scrolledDistance += dy;
    }

    public void resetScrollDistance() {
        scrolledDistance = 0;
    }

    public abstract void onHide();

    public abstract void onShow();
}
