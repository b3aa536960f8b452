/*
 * AppCompatEditText with only the two-argument constructor, so it can be inflated from layout XML
 * but not built from a context alone.
 */
package com.jt.ticker.newsfeeder.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The app's text field (article search box, feed finder and add-feed fields); callers tint and
 * read it as a plain EditText.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
