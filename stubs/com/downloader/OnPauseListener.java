// Stand-in for the download library's listener of the same name (not served by any registry here).
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
