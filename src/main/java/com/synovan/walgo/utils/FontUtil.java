/*
 * Loads a typeface from the app's assets once into a static singleton and applies it to every
 * TextView in a view tree by a recursive walk. init must run before setFontAwesome or
 * getFontAwesome, which read the instance.
 */
package com.synovan.walgo.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class FontUtil {
    private static FontUtil instance;
    private Typeface font;

    private FontUtil(Context context) {
        this.font = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }

    public static void init(Context context) {
        // Later init calls keep the first typeface.
        if (instance == null) {
            instance = new FontUtil(context);
        }
    }

    public static void setFont(ViewGroup topView, Typeface font) {
        int count = topView.getChildCount();

        View v = null;

        for (int i = 0; i < count; ++i) {
            v = topView.getChildAt(i);
            // TextView subclasses such as Button and EditText match first and get the font; other
            // containers are searched recursively.
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(font);
            } else if (v instanceof ViewGroup) {
                setFont((ViewGroup) v, font);
            }
        }
    }

    public static void setFontAwesome(ViewGroup viewGroup) {
        setFont(viewGroup, instance.font);
    }

    public static Typeface getFontAwesome() {
        return instance.font;
    }
}
