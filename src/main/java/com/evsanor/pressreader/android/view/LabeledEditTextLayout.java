package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form field: a label over a text field. The layout gives the label as android:hint and the
 * field's android:inputType; everything else about the field (its text, errors, focus) goes
 * through getTextView().
 */
public class LabeledEditTextLayout extends LinearLayout {
    /**
     * This namespace lets the framework's own attributes be read straight from the AttributeSet,
     * with no styleable.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final TextView labelView;
    private final EditText textView;

    public LabeledEditTextLayout(Context context) {
        this(context, null);
    }

    public LabeledEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        labelView = new TextView(context);
        textView = new AppCompatEditText(context);
        textView.setSingleLine(true);
        if (attrs != null) {
            // The hint is either a resource reference or a literal string. A resource value of 0
            // means it is literal, and it is read as plain text. The hint goes to the label, not
            // to the field.
            int label = attrs.getAttributeResourceValue(ANDROID, "hint", 0);
            labelView.setText(label != 0 ? context.getText(label) : attrs.getAttributeValue(ANDROID, "hint"));
            // Without an inputType the field takes plain text.
            textView.setInputType(attrs.getAttributeIntValue(ANDROID, "inputType", InputType.TYPE_CLASS_TEXT));
        }
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTextView() {
        return textView;
    }
}
