/*
 * Dialog for auto-translation settings: an enable check box, a spinner choosing the target
 * language, and a list for marking languages to ignore. The spinner and list sit in a section
 * shown only while translation is enabled. The enable flag and chosen language are written to
 * TranslationLanguages.prefs as soon as they change. Ignore flags live on the shared Language
 * objects and are saved only when the dialog is dismissed, after which onDismissCallback runs.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TranslateDialog extends Dialog {

    private final Context context;
    private final TranslationLanguages translationSettings;
    /**
     * Optional hook run after the ignored languages are saved on dismissal; null means nothing
     * extra runs.
     */
    public OnDismissCallback onDismissCallback;
    private final ListView languageList;
    private final ViewGroup translateLayout;

    public TranslateDialog(final Context context,
            TranslationLanguages translationSettings) {
        super(context);

        this.context = context;
        this.translationSettings = translationSettings;

        setTitle(R.string.autotranslate);

        LayoutInflater inflater = LayoutInflater.from(context);
        View translateView = inflater.inflate(R.layout.translate_language, null);
        CheckBox enabled = (CheckBox) translateView.findViewById(R.id.chEnabled);
        translateLayout = (ViewGroup) translateView.findViewById(R.id.translateLayout);
        Spinner languages = (Spinner) translateView.findViewById(R.id.spLanguages);
        languageList = (ListView) translateView.findViewById(R.id.list);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1);

        // Names are added in list order, so a spinner position equals an index into
        // translationSettings.languages.
        for (TranslationLanguages.Language l : translationSettings.languages) {
            adapter.add(l.name);
        }

        languages.setAdapter(adapter);
        // The current language is preselected by its index in the same list that filled the
        // adapter.
        languages.setSelection(translationSettings.languages.indexOf(translationSettings
                .getCurrentLanguage()));
        languages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Because the adapter mirrors the list order, pos picks the same Language; its iso
                // code is stored under "name2iso".
                TranslationLanguages.Language lang = translationSettings.languages.get(pos);
                translationSettings.prefs.edit().putString("name2iso", lang.iso).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        enabled.setChecked(translationSettings.isEnabled());
        translateLayout.setVisibility(translationSettings.isEnabled() ? View.VISIBLE : View.GONE);

        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved at once with apply rather than on dismiss. The visibility below reads
                // isEnabled after this write.
                translationSettings.prefs.edit().putBoolean("enabled", isChecked).apply();

                translateLayout.setVisibility(translationSettings.isEnabled() ? View.VISIBLE
                        : View.GONE);
            }
        });

        List<String> ignored = new ArrayList<String>();
        // "ignore_language" holds comma-separated iso codes, so "de,fr" becomes ["de", "fr"]. With
        // nothing stored, the default yields a single empty entry.
        Collections.addAll(ignored, translationSettings.prefs.getString("ignore_language", "").split(","));


        languageList.setAdapter(new LanguageAdapter(translationSettings.languages, ignored));

        setContentView(translateView);

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                List<TranslationLanguages.Language> ignoreList = new ArrayList<TranslationLanguages.Language>();

                // Reads the adapter's list back, because its Language objects carry the ignored
                // flags toggled by the rows.
                for (TranslationLanguages.Language l : ((LanguageAdapter) TranslateDialog.this.languageList
                        .getAdapter()).languages) {

                    if (l.ignored) {
                        ignoreList.add(l);
                    }
                }

                // This listener runs on every dismissal, whether by back, an outside tap or
                // dismiss(), so the ignore flags are always saved.
                TranslateDialog.this.translationSettings.saveIgnoredLanguages(ignoreList);

                if (onDismissCallback != null) {
                    onDismissCallback.onDismiss(dialog);
                }
            }
        });
    }

    /**
     * Adapter over the shared Language list. Its constructor seeds each object's ignored flag from
     * the stored iso codes, so the flags live on those objects and not in the adapter.
     */
    private final class LanguageAdapter extends BaseAdapter {

        final List<TranslationLanguages.Language> languages;

        private final LayoutInflater inflater;

        private LanguageAdapter(List<TranslationLanguages.Language> languages, List<String> ignoredIso) {
            this.languages = languages;

            for (TranslationLanguages.Language l : this.languages) {
                // Every language is overwritten here, so flags left on the objects by an earlier
                // dialog are reset from the stored list.
                l.ignored = ignoredIso.contains(l.iso);
            }

            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int index) {
            return languages.get(index);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View row = inflater.inflate(R.layout.text_check_box_row, null);

            final TranslationLanguages.Language language = languages.get(index);

            TextView text = (TextView) row.findViewById(R.id.text);
            text.setText(language.name);

            CheckBox checkbox = (CheckBox) row.findViewById(R.id.ignored);
            // The stored flag is applied before the listener is attached, so setting it does not
            // trigger the write-back.
            checkbox.setChecked(language.ignored);

            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This only changes the object in memory; the change is saved when the dialog
                    // is dismissed.
                    language.ignored = isChecked;
                }
            });

            return row;
        }
    }

    /**
     * Separate type for the public callback field, so callers can react to dismissal without
     * calling setOnDismissListener, which would replace the listener that saves ignored languages.
     */
    public interface OnDismissCallback extends OnDismissListener {
    }
}
