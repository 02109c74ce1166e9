// Stand-in for com.diegodobelo.expandingview.ExpandingList (library not served here):
// a vertical LinearLayout that inflates ExpandingItem groups from a layout resource.
package com.diegodobelo.expandingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class ExpandingList extends LinearLayout {

    public ExpandingList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Inflates layoutId, whose root must be an ExpandingItem (see ExpandingItem for the layout
     * shape), adds it at the end of the list and returns it.
     */
    public ExpandingItem createNewItem(int layoutId) {
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        if (!(view instanceof ExpandingItem)) {
            throw new RuntimeException("The layout id is not an instance of com.diegodobelo.expandingview.ExpandingItem");
        }
        addView(view);
        return (ExpandingItem) view;
    }
}
