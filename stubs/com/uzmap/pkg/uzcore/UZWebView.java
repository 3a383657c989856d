// Stand-in for the APICloud engine's page view: a plain view that sits in the page's window.
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.view.View;

public class UZWebView extends View {

    public UZWebView(Context context) {
        super(context);
    }
}
