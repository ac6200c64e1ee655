package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * A list to choose from, drawn like the form's text fields (an edit-text frame) so that it sits
 * among them, such as the country of the billing address.
 */
public class EditTextSpinner extends AppCompatSpinner {

    public EditTextSpinner(Context context) {
        this(context, null);
    }

    public EditTextSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The framework's edit-text drawable replaces the spinner's own background, so it looks
        // like the text fields beside it.
        setBackgroundResource(android.R.drawable.edit_text);
    }
}
