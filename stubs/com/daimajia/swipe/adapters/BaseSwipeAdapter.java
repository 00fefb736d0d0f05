// Stand-in for AndroidSwipeLayout (not served by Maven Central): only what the app calls.
// A list adapter whose rows are built once by generateView, filled by fillValues, and closed
// together by closeAllItems.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final List<SwipeLayout> rows = new ArrayList<>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
            View row = view.findViewById(getSwipeLayoutResourceId(position));
            if (row instanceof SwipeLayout) {
                // A recycled row keeps whatever open state it had; the library's item manager
                // resets it for the new position.
                rows.add((SwipeLayout) row);
            }
        }
        fillValues(position, view);
        return view;
    }

    public void closeAllItems() {
        for (SwipeLayout row : rows) {
            row.close();
        }
    }
}
