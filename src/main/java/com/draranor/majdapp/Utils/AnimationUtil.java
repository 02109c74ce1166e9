package com.draranor.majdapp.Utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Small view animations used by lists and the menu's cart card. */
public class AnimationUtil {

    private static final long DURATION = 300;

    /** Slides a list row into place from below (goesDown) or from above. */
    public static void animateX(RecyclerView.ViewHolder holder, boolean goesDown) {
        View view = holder.itemView;
        float from = goesDown ? 200f : -200f;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", from, 0f),
                ObjectAnimator.ofFloat(view, "translationX", -25f, 25f, -10f, 10f, 0f));
        set.setDuration(500);
        set.start();
    }

    /*
     * The pair follows the toolbar idiom the menu screen uses: slideUp hides the view (called when
     * the list scrolls down) and slideDown brings it back (when the list scrolls up). The view
     * here is the cart card at the bottom of the screen, so it hides by moving below that edge.
     */

    /** Hides the view by moving it down by its own height, off the bottom edge it sits on. */
    public static void slideUp(View view) {
        view.animate().translationY(view.getHeight()).setDuration(DURATION).start();
    }

    /** Brings the view back to its place in the layout. */
    public static void slideDown(View view) {
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0f).setDuration(DURATION).start();
    }
}
