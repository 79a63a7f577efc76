package com.melritix.android.si.enus;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The card note field: an EditText that takes at most MAX_LENGTH characters.
 */
public class LimitedEditText extends EditText {

    static final int MAX_LENGTH = 200;

    public LimitedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
    }
}
