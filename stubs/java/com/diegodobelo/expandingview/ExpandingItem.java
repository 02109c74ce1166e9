// Stand-in for com.diegodobelo.expandingview.ExpandingItem (library not served here):
// one expandable group of an ExpandingList, built as a LinearLayout.
package com.diegodobelo.expandingview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

/**
 * Layout shape (the root of the layout given to ExpandingList.createNewItem):
 * <pre>
 * &lt;com.diegodobelo.expandingview.ExpandingItem ...&gt;
 *     ...header views...
 *     &lt;ViewStub android:layout="@layout/SUB_ITEM_LAYOUT" ... /&gt;
 * &lt;/com.diegodobelo.expandingview.ExpandingItem&gt;
 * </pre>
 * Every child that is not a ViewStub is the group header (shown after a round indicator); the
 * ViewStub's android:layout names the layout inflated once per sub-item by createSubItems.
 * Sub-items start collapsed; tapping the header shows or hides them.
 */
public class ExpandingItem extends LinearLayout {

    private ImageView indicator;
    private GradientDrawable indicatorBackground;
    private LinearLayout subItems;
    private int subItemLayout;
    private boolean expanded;

    public ExpandingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewStub stub = null;
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(VERTICAL);
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            if (child instanceof ViewStub) {
                if (stub == null) stub = (ViewStub) child;
            } else {
                header.addView(child);
            }
        }
        if (stub == null || stub.getLayoutResource() == 0) {
            throw new IllegalStateException("ExpandingItem needs a <ViewStub android:layout=\"@layout/...\"/> child naming its sub-item layout");
        }
        subItemLayout = stub.getLayoutResource();

        float density = getResources().getDisplayMetrics().density;
        int size = (int) (36 * density);
        int pad = (int) (8 * density);
        indicatorBackground = new GradientDrawable();
        indicatorBackground.setShape(GradientDrawable.OVAL);
        indicatorBackground.setColor(Color.GRAY);
        indicator = new ImageView(getContext());
        indicator.setBackground(indicatorBackground);
        indicator.setPadding(pad, pad, pad, pad);
        LayoutParams indicatorParams = new LayoutParams(size, size);
        indicatorParams.setMargins(pad, pad, pad, pad);

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(indicator, indicatorParams);
        row.addView(header, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        row.setOnClickListener(v -> toggleExpanded());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        subItems = new LinearLayout(getContext());
        subItems.setOrientation(VERTICAL);
        subItems.setVisibility(GONE);
        addView(subItems, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIndicatorColorRes(int colorRes) {
        indicatorBackground.setColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setIndicatorIconRes(int iconRes) {
        indicator.setImageResource(iconRes);
    }

    /** Adds count sub-item views inflated from the sub-item layout. */
    public void createSubItems(int count) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < count; i++) {
            subItems.addView(inflater.inflate(subItemLayout, subItems, false));
        }
    }

    public int getSubItemsCount() {
        return subItems.getChildCount();
    }

    /** The sub-item view at index, or null when there is none. */
    public View getSubItemView(int index) {
        return subItems.getChildAt(index);
    }

    public void toggleExpanded() {
        expanded = !expanded;
        subItems.setVisibility(expanded ? VISIBLE : GONE);
    }
}
