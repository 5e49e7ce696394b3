// Stand-in for the SpinKit library's view (not served by any registry here). Megaris only names it.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.view.View;

public class SpinKitView extends View {
    public SpinKitView(Context context) {
        super(context);
    }
}
