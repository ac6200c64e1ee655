package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

/**
 * A one-line row of a search suggestions dropdown: a query or a found item.
 */
public class SearchListItem extends SearchRow {
    public final TextView label;

    public SearchListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true, so the label is found among this row's children.
        LayoutInflater.from(context).inflate(R.layout.search_list_item, this, true);
        // Centers the label in the row's height.
        setGravity(Gravity.CENTER_VERTICAL);
        label = (TextView) findViewById(R.id.search_item_label);
    }
}
