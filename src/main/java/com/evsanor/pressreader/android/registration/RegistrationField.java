package com.evsanor.pressreader.android.registration;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

/**
 * One field of a registration form (sign-up, billing details), as RegistrationConfig describes
 * it: the id of its view, the name the server knows it by, whether it must be filled and what kind
 * of value it holds (TYPE_*), which RegistrationViewAnalyser checks. The value is what the user
 * entered, copied from the view by readFrom, or what the server has stored for the account.
 */
public class RegistrationField {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_CARD_NUMBER = "card-number";
    public static final String TYPE_CVV = "cvv";
    public static final String TYPE_YEAR = "year";
    public static final String TYPE_MONTH = "month";
    public static final String TYPE_CHECK = "check";

    public final int id;
    public final String name;
    public final String type;
    public final boolean required;
    /**
     * The only field that changes. It is null until it is read from a view or set from the
     * server's data.
     */
    public String value;

    public RegistrationField(int id, String name, String type, boolean required) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.required = required;
    }

    /**
     * Copies the value from the field's view under root: the text of a text field (trimmed, but
     * a password as typed), "true" or "false" for a check box, the chosen item of a list (a
     * country by its code). A view the layout lacks leaves the value as it is.
     */
    public void readFrom(View root) {
        View view = root.findViewById(id);
        if (view instanceof LabeledEditTextLayout) {
            // A wrapping layout: the value is in its inner text view.
            view = ((LabeledEditTextLayout) view).getTextView();
        } else if (view instanceof TextInputLayout) {
            view = ((TextInputLayout) view).getEditText();
        }
        // CompoundButton extends TextView, so it must be tested first; otherwise a check box would
        // be read by its label.
        if (view instanceof CompoundButton) {
            value = String.valueOf(((CompoundButton) view).isChecked());
        } else if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // A password keeps its spaces, since trimming would change it.
            value = TYPE_PASSWORD.equals(type) ? text : text.trim();
        } else if (view instanceof AdapterView) {
            Object item = ((AdapterView<?>) view).getSelectedItem();
            // A country is stored by its ISO code, not its shown name. With nothing selected the
            // value is null.
            value = item instanceof CountryInfo ? ((CountryInfo) item).isoCode : item != null ? item.toString() : null;
        }
    }
}
