// Stand-in for the RxDownloader library (not served by any registry here). Megaris only creates
// one, so it holds nothing else.
package com.esafirm.rxdownloader;

import android.content.Context;

public class RxDownloader {
    public RxDownloader(Context context) {
    }
}
