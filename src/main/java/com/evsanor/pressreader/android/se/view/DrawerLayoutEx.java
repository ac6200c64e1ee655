/*
 * Builds the side menu for this app variant on top of the shared drawer layout. buildMenu
 * assembles entries in a fixed order: an optional home entry, the publications, a separator and
 * the settings. It puts them in a MenuAdapter whose getView draws shadows only at the top and
 * bottom edges of each run of favorite rows, then sets that adapter on the drawer list.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.ReaderIntents;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.util.StringUtils;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.SeConfig;
import com.evsanor.pressreader.android.view.MenuEntry;
import com.evsanor.pressreader.android.view.MenuEntry.MenuAdapter;
import com.evsanor.pressreader.android.view.MenuEntry.MenuClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom DrawerLayout implementation for SE
 * 
 */
public class DrawerLayoutEx extends com.evsanor.pressreader.android.view.DrawerLayoutEx {

    /**
     * Instantiates a new drawer layout ex.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public DrawerLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates and initializes a drawer layout.
     *
     * @param context the context
     * @return the drawer layout ex
     */
    public static DrawerLayoutEx create(Context context) {
        DrawerLayoutEx root = new DrawerLayoutEx(context, null);
        root.refresh();
        return root;
    }

    /**
     * Builds the side menu, applying a specific style for favorite menu entries
     */
    @Override
    public final void buildMenu() {

        // Favorites count only while the device is online and at least one favorite exists; this
        // flag is passed to addPublications.
        final boolean hasFavoritePublications = NetworkMonitor.isOnline() && PressReaderApp.App
                .getFavoritesManager().getFavorites(false, false).size() > 0;

        final boolean isAuthenticatedWithService = hasFavoritePublications
                && !PressReaderApp.App.getFavoritesManager().isLocked()
                && ServiceRegistry.getCurrent() != null
                && ServiceRegistry.getCurrent().isAuthorized();

        MenuAdapter adapter = new MenuAdapter(PressReaderApp.App, null, R.style.Theme_Pressreader) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                MenuEntry menu = entries.get(position);
                View v = super.getView(position, view, parent);
                // Rows that do not use the favorite layout are returned unchanged, so the shadow
                // handling below applies only to favorite rows.
                if (menu.layoutId != R.layout.menu_list_item_favorite) {
                    return v;
                }

                boolean prevIsFavorite;
                boolean nextIsFavorite;
                // prevIsFavorite is true when the row is not first and the row above uses the
                // favorite layout. nextIsFavorite is the same test for the row below and is false
                // for the last row.
                if (position != 0
                        && (position <= 0 || entries.get(position-1).layoutId == R.layout.menu_list_item_favorite))
                {
                    prevIsFavorite = true;
                } else {
                    prevIsFavorite = false;
                }

                if (position != entries.size() - 1
                        && (position >= entries.size()+1 || entries.get(position+1).layoutId == R.layout.menu_list_item_favorite))
                {
                    nextIsFavorite = true;
                } else {
                    nextIsFavorite = false;
                }

                // Example: for entries home, favorite, favorite, separator, row 1 shows only its
                // top shadow and row 2 only its bottom one, so the pair reads as one block.
                v.findViewById(R.id.shadowTop).setVisibility(!prevIsFavorite ? View.VISIBLE : View.INVISIBLE);
                v.findViewById(R.id.shadowBottom).setVisibility(nextIsFavorite ? View.INVISIBLE : View.VISIBLE);
                return v;
            }
        };
        adapter.setLayouts(R.layout.menu_list_item, R.layout.menu_list_item_header);

        List<MenuEntry> menu = new ArrayList<MenuEntry>();

        // The profile header is added only on the first build, so rebuilding the menu does not
        // stack headers.
        if (drawerList.getHeaderViewsCount() == 0) {
            drawerList.addHeaderView(createProfileView());
        }

        final SeConfig config = (SeConfig)PressReaderApp.App.getConfig();
        if (config.homeButtonEnabled) {
            String label = config.homeButtonTitle;
            // The label defaults to the configured title and is replaced by the onlinebutton_title
            // string when that resource can be found. A lookup failure is printed and the default
            // is kept.
            try {
                label = getResources().getString(StringUtils.getResourceIdByName("string", "onlinebutton_title"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            MenuEntry eHome = new MenuEntry(0, R.drawable.lm_home, label, null, new MenuClickListener(){
                @Override
                public void onClick(MenuEntry entry, int position) {

                    PressReaderApp.App.getIntents();
                    // The home entry opens the configured home URL through launch.
                    Intent intent = ReaderIntents.createHomeIntent(config.homeUrl);

                    launch(intent);
                }
            });
            menu.add(eHome);
        }

        addPublications(menu, hasFavoritePublications);

        // Separates the publication entries from the settings added after it.
        MenuEntry separator = new MenuEntry(1, 0, null, null, null);
        menu.add(separator);
        
        addSettings(menu);

        // Apply data on adapter and a listview
        adapter.setEntries(menu);
        drawerList.setAdapter(adapter);
    }
}
