/*
 * Adds a left-hand icon to each row of the platform's select_dialog_item layout, pairing items and
 * icons by index.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Dialog rows of a text with its icon on the left.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
    private Integer[] icons;

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // Icons are paired by position, so the icons array needs an entry for every item.
        textView.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        // Converts 12 dp to pixels, truncating the result, e.g. density 2.0 gives 24 and density
        // 1.5 gives 18.
        textView.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
