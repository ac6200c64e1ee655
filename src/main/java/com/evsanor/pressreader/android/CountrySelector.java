/*
 * Fills the spinner found by id under root with the countries that RegistrationViewAnalyser
 * returns, and selects the first whose ISO code equals the default locale's country; with no match
 * the spinner keeps its default selection.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;

import java.util.List;
import java.util.Locale;

/**
 * Fills a form's country list with every country, by name, and chooses the device's country.
 */
public final class CountrySelector {

    private CountrySelector() {
    }

    public static void setup(Activity activity, View root, int spinnerViewId) {
        final List<CountryInfo> countries = RegistrationViewAnalyser.getCountries();
        // Subclassed so that both the closed spinner and its drop-down rows show CountryInfo.name
        // rather than the item's toString(); the cast holds because both framework layouts used
        // here are a single TextView.
        ArrayAdapter<CountryInfo> adapter = new ArrayAdapter<CountryInfo>(activity, android.R.layout.simple_spinner_item, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return named(super.getView(position, convertView, parent), position);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return named(super.getDropDownView(position, convertView, parent), position);
            }

            private View named(View view, int position) {
                ((TextView) view).setText(getItem(position).name);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) root.findViewById(spinnerViewId);
        spinner.setAdapter(adapter);
        // Compared exactly with isoCode. For example, a default locale of en_CA selects the entry
        // whose isoCode is "CA", and the loop stops at the first such entry.
        String country = Locale.getDefault().getCountry();
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).isoCode.equals(country)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
