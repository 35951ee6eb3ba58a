/*
 * Shows a long toast with a headline and detail on two lines; being a Runnable, it can be handed
 * to a looper or thread to show the toast later.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

public class ErrorReporter implements Runnable {

    private final Context context;
    private final String headline;
    private final String detail;

    public ErrorReporter(Context context, String headline, String detail) {
        this.context = context;
        this.headline = headline;
        this.detail = detail;
    }

    @Override
    public void run() {
        Toast.makeText(context, headline + "\n" + detail, Toast.LENGTH_LONG).show();
    }
}
