/*
 * Builds the settings section menu as a single-choice ListView whose rows come from an inline
 * adapter with no item data. There are five rows, or six when debug is enabled in user settings or
 * AboutFragment.debugMode is set; the sixth row is the debug entry. A click passes the 1-based
 * position to Settings.showSettingsPage. The first row is clicked programmatically on creation, so
 * a page shows straight away.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.Settings;

public class SettingsMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView menuList = new ListView(getActivity());

        menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View view, int pos, long id) {
                ((Settings) getActivity()).showSettingsPage(menuList, pos + 1);
            }
        });

        menuList.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return getMenuItemCount();
            }

            @Override
            public Object getItem(int position) {
                // Rows carry no item data or ids; only their position matters.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is inflated fresh on every call; convertView is not reused.
                View listItem = View.inflate(getActivity(), R.layout.settings_menu_list_item, null);

                TextView txtMenuItem = (TextView) listItem.findViewById(R.id.title);

                setMenuItemText(position, txtMenuItem);

                return listItem;
            }
        });

        // This runs after setAdapter, so position 0 exists when the click is simulated.
        selectFirstItem(menuList);

        return menuList;
    }

    public void selectFirstItem(ListView listView) {
        // performItemClick invokes the item click listener for position 0, which opens page 1, and
        // marks that row checked under single choice mode.
        listView.performItemClick(listView, 0, 0);
    }

    /**
     * Positions are shifted to 1-based to match the page numbers sent on click. A position outside
     * 0 to 5 leaves the text unset.
     */
    public void setMenuItemText(int position, TextView txtMenuItem) {

        //align with handling in public  onItemClick(AdapterView<?> a, View view, int pos, long id)
        switch (position + 1) {
            case 1:
                txtMenuItem.setText(R.string.general);
                break;

            case 2:
                txtMenuItem.setText(R.string.reading);
                break;

            case 3:
                txtMenuItem.setText(R.string.information);
                break;

            case 4:
                txtMenuItem.setText(R.string.for_publishers);
                break;

            case 5:
                txtMenuItem.setText(R.string.for_hotspotsponsors);
                break;

            case 6:
                txtMenuItem.setText("DEBUG MODE");
                break;
        }
    }

    /**
     * The flags are read on every getCount. With debug off and the flag false there are 5 rows;
     * with either on there are 6, which exposes the "DEBUG MODE" row as page 6.
     */
    public int getMenuItemCount() {
        int count = 0;

        if (PressReaderApp.App.getUserSettings().isDebugEnabled() || AboutFragment.debugMode)
            count++;

        count += 5;
        return count;
    }
}
