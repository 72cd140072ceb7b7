/*
 * An EditText whose every constructor, whether called from code or by XML inflation, installs a
 * DefaultEditorActionListener. Pressing Enter then moves focus to the next field below or closes
 * the keyboard, and each construction is logged at debug level.
 */
package com.synovan.walgo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

public class DefaultEditText extends EditText {

    private static final String LOGTAG = "DefaultEditText";

    public DefaultEditText(Context context)
    {
        super(context);
        Log.d(LOGTAG, "DefaultEditText 1");

        setOnEditorActionListener(new DefaultEditorActionListener());
    }

    public DefaultEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Log.d(LOGTAG, "DefaultEditText 2");

        setOnEditorActionListener(new DefaultEditorActionListener());
    }

    public DefaultEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.d(LOGTAG, "DefaultEditText 3");

        setOnEditorActionListener(new DefaultEditorActionListener());
    }

}
