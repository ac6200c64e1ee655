package com.evsanor.pressreader.android.registration;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.util.StringUtils;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the registration forms know about their fields: the checks a value must pass (by the
 * field's type), the card details (card type by number, expiry pickers, countries), and the
 * billing details as the server and the screens pass them on.
 */
public final class RegistrationViewAnalyser {
    /** A password has at least this many characters. */
    static final int MIN_PASSWORD_LENGTH = 6;
    /** The expiry year picker offers this year and the years up to this many after it. */
    static final int EXPIRY_YEARS = 10;

    /** The fields of the billing details form, in the order they are checked. */
    public static final int[] billingFieldIds = {
            R.id.payment_credit_card_holder,
            R.id.payment_credit_card_number,
            R.id.payment_credit_cvv,
            R.id.payment_credit_card_expire_month,
            R.id.payment_credit_card_expire_year,
            R.id.payment_credit_card_street,
            R.id.payment_credit_card_city,
            R.id.payment_credit_card_state,
            R.id.payment_credit_card_zip,
            R.id.user_credit_card_country
    };

    private RegistrationViewAnalyser() {
    }

    /**
     * The billing details as the screens pass them on (PaymentOptions to its payment and plan
     * screens, BillingInfo back to its caller): the field values by view id.
     */
    public static class BillingInfoUiData implements Parcelable {
        public final Map<Integer, String> values;

        /**
         * The map is kept as given.
         */
        public BillingInfoUiData(HashMap<Integer, String> values) {
            this.values = values;
        }

        protected BillingInfoUiData(Parcel in) {
            values = new HashMap<Integer, String>();
            // This reads in the order writeToParcel writes: the count, then pairs of id and value.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                values.put(in.readInt(), in.readString());
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // HashMap order is not fixed, but the reader puts the pairs back into a map, so the
            // order does not matter.
            dest.writeInt(values.size());
            for (Map.Entry<Integer, String> value : values.entrySet()) {
                dest.writeInt(value.getKey());
                dest.writeString(value.getValue());
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<BillingInfoUiData> CREATOR = new Creator<BillingInfoUiData>() {
            @Override
            public BillingInfoUiData createFromParcel(Parcel in) {
                return new BillingInfoUiData(in);
            }

            @Override
            public BillingInfoUiData[] newArray(int size) {
                return new BillingInfoUiData[size];
            }
        };
    }

    /**
     * Checks the values in fields of the given view ids (copied from the views before), shows
     * each failure on its view under root and moves the focus to the first one. Ids without a
     * field pass.
     */
    public static boolean validateFields(Activity activity, View root, int[] ids, SparseArray<RegistrationField> fields) {
        boolean valid = true;
        for (int id : ids) {
            RegistrationField field = fields.get(id);
            if (field == null) {
                continue;
            }
            String error = check(activity, field, fields);
            if (error != null) {
                // valid is still true only at the first failure, so only that field takes the
                // focus.
                showFieldError(activity, root.findViewById(id), error, valid);
                valid = false;
            } else {
                // Clears an error left by an earlier check of this field.
                showFieldError(activity, root.findViewById(id), null, false);
            }
        }
        return valid;
    }

    /** Why the field's value is not acceptable, or null when it is. */
    static String check(Context context, RegistrationField field, SparseArray<RegistrationField> fields) {
        String value = field.value;
        // A blank optional field passes without its type check; a blank required one fails
        // whatever its type.
        if (StringUtils.isBlank(value)) {
            return field.required ? context.getString(R.string.error_field_required) : null;
        }
        switch (field.type) {
            case RegistrationField.TYPE_EMAIL:
                return Patterns.EMAIL_ADDRESS.matcher(value).matches() ? null : context.getString(R.string.error_invalid_email);
            case RegistrationField.TYPE_PASSWORD:
                // For example, a 5-character password fails and a 6-character one passes.
                return value.length() >= MIN_PASSWORD_LENGTH ? null : context.getString(R.string.error_password_too_short, MIN_PASSWORD_LENGTH);
            case RegistrationField.TYPE_CARD_NUMBER:
                return isValidCardNumber(value) ? null : context.getString(R.string.error_credit_card_number_invalid);
            case RegistrationField.TYPE_CVV:
                // Only 3 or 4 digits, with no spaces, for example "123" or "1234".
                return value.matches("\\d{3,4}") ? null : context.getString(R.string.error_credit_card_cvv_invalid);
            case RegistrationField.TYPE_MONTH:
                // The check runs on the month field, so an expired date, even one with a past
                // year, is reported on the month.
                return isExpired(value, fields) ? context.getString(R.string.error_credit_card_expired) : null;
            default:
                return null;
        }
    }

    /** 12 to 19 digits (spaces and dashes aside) that pass the Luhn check. */
    static boolean isValidCardNumber(String number) {
        String digits = number.replaceAll("[ -]", "");
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // The digits are counted from the right, and every second one is doubled, minus 9 when
            // over 9 (8 gives 16, then 7). For "4111 1111 1111 1111" that is 8 + 7×2 + 8×1 = 30,
            // which passes.
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Whether the month (1-12), with the year of the form's year field, has passed. */
    static boolean isExpired(String month, SparseArray<RegistrationField> fields) {
        // Stays -1 when there is no year field or its value does not parse, and that counts as
        // expired. With several year fields, the last one wins.
        int year = -1;
        for (int i = 0; i < fields.size(); i++) {
            if (RegistrationField.TYPE_YEAR.equals(fields.valueAt(i).type)) {
                year = StringUtils.parseIntOr(fields.valueAt(i).value, -1);
            }
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        // Calendar.MONTH starts at 0, hence the +1. The current month itself is not expired: 05
        // passes in May of this year. A month that does not parse gives 0, which is expired in the
        // current year.
        return year < thisYear || (year == thisYear && StringUtils.parseIntOr(month, 0) < now.get(Calendar.MONTH) + 1);
    }

    private static void showFieldError(Context context, View view, String error, boolean focus) {
        if (view instanceof LabeledEditTextLayout) {
            view = ((LabeledEditTextLayout) view).getTextView();
        } else if (view instanceof TextInputLayout) {
            view = ((TextInputLayout) view).getEditText();
        }
        if (view instanceof TextView) {
            // Only the first failing field gets the focus (and, for a list, the toast).
            if (error != null && focus) {
                showFieldError((TextView) view, error);
            } else {
                setError((TextView) view, error);
            }
        } else if (error != null && focus) {
            // A list has no place for an error text.
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the error on the field (on its TextInputLayout where it has one) and focuses it. */
    public static void showFieldError(TextView field, String error) {
        setError(field, error);
        field.requestFocus();
    }

    private static void setError(TextView field, String error) {
        // The error goes on the TextInputLayout, and its error space is enabled only while there
        // is an error, so clearing it removes the gap.
        if (field.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) field.getParent()).setErrorEnabled(error != null);
            ((TextInputLayout) field.getParent()).setError(error);
        } else {
            field.setError(error);
        }
    }

    /**
     * The card's type by its number's leading digits (Visa, MasterCard, AmericanExpress,
     * Discover, JCB, DinersClub); null when the number is not one of theirs.
     */
    public static String detectCreditCardType(String number) {
        String digits = number.replaceAll("[ -]", "");
        // At least four digits, so the prefixes below can always be cut.
        if (!digits.matches("\\d{4,}")) {
            return null;
        }
        int two = Integer.parseInt(digits.substring(0, 2));
        int three = Integer.parseInt(digits.substring(0, 3));
        int four = Integer.parseInt(digits.substring(0, 4));
        // The order of the tests matters. Examples: "4…" is Visa, "5500" or "2221" is MasterCard,
        // "3530" is JCB and "3000" is DinersClub.
        if (digits.startsWith("4")) {
            return "Visa";
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MasterCard";
        } else if (two == 34 || two == 37) {
            return "AmericanExpress";
        } else if (four == 6011 || two == 65 || (three >= 644 && three <= 649)) {
            return "Discover";
        } else if (four >= 3528 && four <= 3589) {
            return "JCB";
        } else if (two == 36 || two == 38 || (three >= 300 && three <= 305)) {
            return "DinersClub";
        }
        return null;
    }

    /**
     * Fills the expiry pickers under root: the month (1-12) and this year and the next ones, and
     * chooses the given month and year; a value out of their range (-1 for none) chooses the
     * current month and year.
     */
    public static void setupExpirationDate(Activity activity, View root, int year, int month) {
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        List<String> months = new ArrayList<String>();
        for (int m = 1; m <= 12; m++) {
            // Locale.US keeps the digits ASCII: 3 becomes "03".
            months.add(String.format(Locale.US, "%02d", m));
        }
        List<String> years = new ArrayList<String>();
        // With EXPIRY_YEARS 10 this gives 11 entries, this year through ten years on.
        for (int y = thisYear; y <= thisYear + EXPIRY_YEARS; y++) {
            years.add(String.valueOf(y));
        }
        Spinner monthView = (Spinner) root.findViewById(R.id.payment_credit_card_expire_month);
        Spinner yearView = (Spinner) root.findViewById(R.id.payment_credit_card_expire_year);
        monthView.setAdapter(listAdapter(activity, months));
        yearView.setAdapter(listAdapter(activity, years));
        // Month 3 is position 2. Calendar.MONTH is already zero-based, so it is the current
        // month's position.
        monthView.setSelection(month >= 1 && month <= 12 ? month - 1 : now.get(Calendar.MONTH));
        // Position 0 is this year, so a year two ahead is position 2.
        yearView.setSelection(year >= thisYear && year <= thisYear + EXPIRY_YEARS ? year - thisYear : 0);
    }

    static <T> ArrayAdapter<T> listAdapter(Context context, List<T> items) {
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** A stored country as the country list knows it: a two-letter code in upper case. */
    public static String normalizeCountry(String country) {
        if (country == null) {
            // Null becomes the empty string.
            return "";
        }
        String trimmed = country.trim();
        // " ca " becomes "CA". A value of any other length is only trimmed.
        return trimmed.length() == 2 ? trimmed.toUpperCase(Locale.US) : trimmed;
    }

    /** Every country, named as the device names it, in alphabetical order. */
    public static List<CountryInfo> getCountries() {
        List<CountryInfo> countries = new ArrayList<CountryInfo>();
        for (String code : Locale.getISOCountries()) {
            // Names in the device's default language.
            countries.add(new CountryInfo(code, new Locale("", code).getDisplayCountry()));
        }
        // The Collator orders by the locale's rules, so accented names sort among their letters
        // rather than after "Z".
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<CountryInfo>() {
            @Override
            public int compare(CountryInfo a, CountryInfo b) {
                return collator.compare(a.name, b.name);
            }
        });
        return countries;
    }

    /** The billing fields and the card type, by the server's names, for updateBillingInfo. */
    public static Map<String, String> buildBillingParams(SparseArray<RegistrationField> fields) {
        // LinkedHashMap keeps the order of billingFieldIds, with the card type last.
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int id : billingFieldIds) {
            put(params, fields.get(id));
        }
        // The card type is not in billingFieldIds, so validateFields does not check it, but it is
        // sent.
        put(params, fields.get(R.id.payment_credit_card_type));
        return params;
    }

    private static void put(Map<String, String> params, RegistrationField field) {
        // Missing fields and null values are left out; an empty string is sent.
        if (field != null && field.value != null) {
            params.put(field.name, field.value);
        }
    }

    /** The stored billing details, by view id; null when the account has none. */
    public static BillingInfoUiData analyse(SparseArray<RegistrationField> fields) {
        HashMap<Integer, String> values = new HashMap<Integer, String>();
        // A null fields array gives null, like an account with nothing stored.
        for (int i = 0; fields != null && i < fields.size(); i++) {
            RegistrationField field = fields.valueAt(i);
            if (!StringUtils.isBlank(field.value)) {
                values.put(field.id, field.value);
            }
        }
        // Null when no field has a non-blank value.
        return values.isEmpty() ? null : new BillingInfoUiData(values);
    }
}
