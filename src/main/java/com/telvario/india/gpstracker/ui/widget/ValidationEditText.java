package com.telvario.india.gpstracker.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.util.AttributeSet;

/**
 * An EditText for form fields: its value is the text without surrounding white space.
 */
public class ValidationEditText extends AppCompatEditText {

    public ValidationEditText(Context context) {
        super(context);
    }

    public ValidationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidationEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @return true when the field holds nothing but white space
     */
    public boolean isEmpty() {
        return getValue().length() == 0;
    }

    /**
     * @return the trimmed text, "" when there is none
     */
    public String getValue() {
        Editable text = getText();
        return text == null ? "" : text.toString().trim();
    }
}
