/*
 * Span that starts mIntent from mContext when its text is tapped; it holds on to that context for
 * as long as the span lives.
 */
package com.sohu.health.util;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable text that starts the given intent.
 */
public class MyClickableSpan extends ClickableSpan {

    private Context mContext;
    private Intent mIntent;

    public MyClickableSpan(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    @Override
    public void onClick(View widget) {
        mContext.startActivity(mIntent);
    }
}
