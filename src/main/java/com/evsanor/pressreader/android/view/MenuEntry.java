package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a menu: a drawer entry, a popup option or a list choice. A row is either an item
 * (type 0: icon, title, optional details, value, badge and check mark) or a header (type 1: a
 * group title, or a plain separator when it has no title).
 */
public class MenuEntry {

    /** Called when an entry (or its arrow) is tapped, with the entry and its adapter position. */
    public interface MenuClickListener {
        void onClick(MenuEntry entry, int position);
    }

    /**
     * Only headers use this value; any other type is an item.
     */
    private static final int TYPE_HEADER = 1;

    private final int type;
    private final int icon;
    private String title;
    private MenuClickListener arrowListener;

    /** Second line under the title, for example the page range of a section. */
    public String details;
    /** Short text at the end of the row, such as a download count; hidden when empty. */
    public String badge;
    /** Current value of a setting, shown at the end of the row ("On", "15 minutes"). */
    public String valueText;
    public boolean checked;
    public boolean enabled = true;
    /** Whatever the caller wants to find again in the click handler. */
    public Object tag;
    /** Row layout of this entry; 0 uses the adapter's item or header layout. */
    public int layoutId;
    public MenuClickListener clickListener;

    public MenuEntry() {
        // An empty item: no icon, title, badge or listener.
        this(0, 0, null, null, null);
    }

    public MenuEntry(int type, String title) {
        this(type, 0, title, null, null);
    }

    public MenuEntry(int type, int icon, String title, String badge, MenuClickListener clickListener) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.badge = badge;
        this.clickListener = clickListener;
    }

    /**
     * An item with a details line and a check mark; its type is always 0.
     */
    public MenuEntry(int icon, String title, String details, boolean checked, MenuClickListener clickListener) {
        this(0, icon, title, null, clickListener);
        this.details = details;
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Drawable of the arrow at the end of the row; 0 shows none. */
    public int getArrowIcon() {
        // This class shows no arrow; a subclass returns a drawable id to show one.
        return 0;
    }

    /** Listener for taps on the arrow, apart from taps on the row itself. */
    public void setArrowListener(MenuClickListener arrowListener) {
        this.arrowListener = arrowListener;
    }

    /**
     * Shows menu entries in a list. Each row is inflated from the entry's own layout, or from the
     * adapter's item or header layout, and a tap on an enabled item calls its click listener.
     */
    public static class MenuAdapter extends BaseAdapter {
        public List<MenuEntry> entries;
        private final LayoutInflater inflater;
        private int itemLayout = R.layout.menu_list_item_light;
        private int headerLayout = R.layout.menu_list_item_header_light;

        public MenuAdapter(Context context, List<MenuEntry> entries) {
            this(context, entries, 0);
        }

        /** Inflates the rows with the given theme, for contexts without one (the application). */
        public MenuAdapter(Context context, List<MenuEntry> entries, int themeRes) {
            // A null list is taken as empty.
            this.entries = entries != null ? entries : new ArrayList<MenuEntry>();
            // With themeRes 0 the rows take the context's own theme.
            inflater = LayoutInflater.from(themeRes != 0 ? new ContextThemeWrapper(context, themeRes) : context);
        }

        public void setLayouts(int itemLayout, int headerLayout) {
            this.itemLayout = itemLayout;
            this.headerLayout = headerLayout;
            // Rows carry their layout id as tag, so rows of the old layouts are not reused after
            // this.
            notifyDataSetChanged();
        }

        /** Shows the given list; later changes to it appear after notifyDataSetChanged. */
        public void setEntries(List<MenuEntry> entries) {
            this.entries = entries;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public MenuEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id; ids shift when entries are inserted or removed.
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headers and disabled items cannot be selected, so the list must ask isEnabled row by
            // row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            MenuEntry entry = entries.get(position);
            // A header is never enabled, whatever its enabled flag says.
            return entry.type != TYPE_HEADER && entry.enabled;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MenuEntry entry = entries.get(position);
            // The entry's own layout first, then the header or item layout by type.
            int layout = entry.layoutId != 0 ? entry.layoutId : entry.type == TYPE_HEADER ? headerLayout : itemLayout;

            // Rows of different layouts share one recycling pool, so a row is reused only when it
            // was inflated from the same layout.
            View view = convertView;
            // The tag is an Object holding an Integer, so it is compared with equals.
            if (view == null || !Integer.valueOf(layout).equals(view.getTag())) {
                view = inflater.inflate(layout, parent, false);
                view.setTag(layout);
            }

            setText(view, R.id.title, entry.title);
            setText(view, R.id.details, entry.details);
            setText(view, R.id.value, entry.valueText);
            // setText hides a view with null or empty text, so a reused row shows nothing of the
            // entry it last held.
            setText(view, R.id.badge, entry.badge);

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (icon != null) {
                if (entry.icon != 0) {
                    icon.setImageResource(entry.icon);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }

            View check = view.findViewById(R.id.check);
            if (check != null) {
                // INVISIBLE keeps the check mark's space, so titles line up whether checked or
                // not.
                check.setVisibility(entry.checked ? View.VISIBLE : View.INVISIBLE);
            }

            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            if (arrow != null) {
                int arrowIcon = entry.getArrowIcon();
                if (arrowIcon != 0) {
                    arrow.setImageResource(arrowIcon);
                    arrow.setVisibility(View.VISIBLE);
                    // The listener is set on each bind, since a reused row may now hold another
                    // entry; it calls back with the entry and position just bound.
                    arrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (entry.arrowListener != null && entry.enabled) {
                                entry.arrowListener.onClick(entry, position);
                            }
                        }
                    });
                } else {
                    arrow.setVisibility(View.GONE);
                    // Cleared so a reused arrow does not keep calling the entry it showed before.
                    arrow.setOnClickListener(null);
                }
            }

            if (entry.type == TYPE_HEADER) {
                view.setOnClickListener(null);
                // setClickable(false) comes after, because setting a listener makes a view
                // clickable.
                view.setClickable(false);
            } else {
                view.setEnabled(entry.enabled);
                // Disabled items are drawn at 40 % opacity and ignore taps.
                view.setAlpha(entry.enabled ? 1f : 0.4f);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (entry.clickListener != null && entry.enabled) {
                            entry.clickListener.onClick(entry, position);
                        }
                    }
                });
            }

            return view;
        }

        /**
         * A row layout may lack any of these views; a missing one is skipped.
         */
        private static void setText(View row, int id, String text) {
            TextView view = (TextView) row.findViewById(id);
            if (view != null) {
                view.setText(text);
                view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
