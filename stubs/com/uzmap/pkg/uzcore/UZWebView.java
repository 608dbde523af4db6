// Stand-in for the APICloud engine's SDK: the page's window, which holds the views that a module inserts.
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.widget.RelativeLayout;

public class UZWebView extends RelativeLayout {

    public UZWebView(Context context) {
        super(context);
    }
}
