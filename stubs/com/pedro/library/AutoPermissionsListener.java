// Stand-in for the AutoPermissions library's listener (not served by any registry here).
package com.pedro.library;

public interface AutoPermissionsListener {
    void onGranted(int requestCode, String[] permissions);

    void onDenied(int requestCode, String[] permissions);
}
