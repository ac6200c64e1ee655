/*
 * Lists a bundle's issues as check boxes, optionally filtered by category, and caps how many can
 * be ticked at bundle.size. setBundle rebuilds the boxes, each carrying its issue as its tag.
 * Every tick or untick runs limitChoice, which reads the ticks back through getSelectedItems.
 * Continue passes the bundle and the ticked issues to the listener.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;

import java.util.ArrayList;
import java.util.List;

/**
 * The publications of the bundle picked, to choose its issues from: at most as many as the
 * bundle holds. Continue hands the choice to the listener.
 */
public class BundleItemsView extends LinearLayout {

    public interface OnBundleItemsListener {
        void onItemsSelected(CatalogBundle bundle, List<CatalogIssue> items);
    }

    private final TextView title;
    private final TextView hint;
    private final LinearLayout items;
    /**
     * Mirrors the boxes in items, in bundle.issues order. limitChoice and getSelectedItems walk
     * this list rather than the layout.
     */
    private final List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    private CatalogBundle bundle;
    private OnBundleItemsListener listener;

    public BundleItemsView(Context context) {
        this(context, null);
    }

    public BundleItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        addView(title);
        hint = new TextView(context);
        addView(hint);
        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        addView(items);
        Button next = new Button(context);
        next.setText(R.string.bundle_continue);
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens before setBundle or without a listener. With nothing ticked, an
                // empty list is passed on as it is.
                if (listener != null && bundle != null) {
                    listener.onItemsSelected(bundle, getSelectedItems());
                }
            }
        });
        addView(next);
    }

    public void setOnBundleItemsListener(OnBundleItemsListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the bundle's publications, those of the category only when one is given. bundleId is
     * the bundle the host named (0 for none); the view shows the one it is given.
     */
    public void setBundle(CatalogBundle bundle, String category, long bundleId) {
        this.bundle = bundle;
        title.setText(bundle.title);
        hint.setText(getResources().getString(R.string.bundle_choose_issues, bundle.size));
        // Both are cleared so that a second setBundle replaces the boxes instead of adding to
        // them. Ticks from the previous bundle are lost.
        items.removeAllViews();
        checkBoxes.clear();
        for (CatalogIssue issue : bundle.issues) {
            // A null category keeps every issue. Otherwise an issue whose category differs, or is
            // null, is left out.
            if (category != null && !category.equals(issue.category)) {
                continue;
            }
            CheckBox box = new CheckBox(getContext());
            box.setText(issue.title);
            // The tag is how getSelectedItems maps a box back to its issue.
            box.setTag(issue);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Runs on unticking too, so freeing a slot enables the other boxes again.
                    limitChoice();
                }
            });
            checkBoxes.add(box);
            items.addView(box);
        }
        setVisibility(VISIBLE);
    }

    /** Once as many issues as the bundle holds are chosen, the others can't be. */
    private void limitChoice() {
        // With bundle.size 3 and three boxes ticked, full is true. The unticked boxes are
        // disabled, and the ticked ones stay enabled so they can be unticked. Unticking one makes
        // full false and enables every box again.
        boolean full = getSelectedItems().size() >= bundle.size;
        for (CheckBox box : checkBoxes) {
            box.setEnabled(box.isChecked() || !full);
        }
    }

    private List<CatalogIssue> getSelectedItems() {
        List<CatalogIssue> selected = new ArrayList<CatalogIssue>();
        for (CheckBox box : checkBoxes) {
            if (box.isChecked()) {
                // The cast holds because setBundle tags each box with a CatalogIssue. The result
                // follows list order, not the order in which boxes were ticked.
                selected.add((CatalogIssue) box.getTag());
            }
        }
        return selected;
    }
}
