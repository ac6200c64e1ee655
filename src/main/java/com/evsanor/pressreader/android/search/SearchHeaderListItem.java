package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

/**
 * The title of a section of a search suggestions dropdown; it can't be picked.
 */
public class SearchHeaderListItem extends LinearLayout {
    public final TextView title;

    public SearchHeaderListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the layout's views children of this row, so findViewById finds
        // the title.
        LayoutInflater.from(context).inflate(R.layout.search_header_list_item, this, true);
        title = (TextView) findViewById(R.id.search_header_title);
        // Disabled, so the header is not treated as a row that can be picked.
        setEnabled(false);
    }
}
