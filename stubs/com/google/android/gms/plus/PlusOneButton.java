// Stand-in for the Google+ +1 button, offline: a plain view that keeps the url it was initialized with.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlusOneButton extends View {
    private String url = null;

    public PlusOneButton(Context context) {
        super(context);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The request code is ignored; the real button uses it to start the +1 activity.
     */
    public void initialize(String url, int activityRequestCode) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
