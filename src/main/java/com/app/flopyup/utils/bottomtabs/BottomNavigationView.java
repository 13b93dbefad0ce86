/*
 * Turns each child present after inflation into a clickable tab. A click selects that index, marks
 * only that child as selected and reports the index to the listener together with whether it was
 * already current. current starts at -1, so the first selection is never reported as a repeat.
 */
package com.app.flopyup.utils.bottomtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** Horizontal tab bar whose tabs are its child views from the layout. */
public class BottomNavigationView extends LinearLayout {

    public interface BottomNavigationListener {
        void onBottomTabSelected(int position, boolean wasSelected);
    }

    private BottomNavigationListener listener;
    private int current = -1;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only children present when inflation finishes get a click listener; views added later do
        // not respond as tabs.
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position);
                }
            });
        }
    }

    public void setBottomNavigationListener(BottomNavigationListener listener) {
        this.listener = listener;
    }

    /** Selects the tab and tells the listener. */
    public void setCurrentItem(int position) {
        // Read before updateSmallItems overwrites current, so clicking the same tab twice reports
        // true the second time.
        boolean wasSelected = position == current;
        updateSmallItems(position);
        if (listener != null) {
            listener.onBottomTabSelected(position, wasSelected);
        }
    }

    /** Marks the tab as selected without telling the listener. */
    public void updateSmallItems(int position) {
        current = position;
        for (int i = 0; i < getChildCount(); i++) {
            // A position outside the children, such as -1, leaves every tab unselected.
            getChildAt(i).setSelected(i == position);
        }
    }
}
