// Stand-in for the AutoPermissions library (not served by any registry here). The library is a
// Kotlin object, so Java reaches its members through AutoPermissions.Companion.
package com.pedro.library;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AutoPermissions {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /** Asks for the permissions that the manifest requests and that are not granted yet. */
        public void loadActivityPermissions(Activity activity, int requestCode) {
            String[] requested;
            try {
                requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            List<String> missing = sort(activity, requested, false);
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
            }
        }

        /** Reports which of the permissions are granted now and which are not. */
        public void parsePermissions(Activity activity, int requestCode, String[] permissions,
                                     AutoPermissionsListener listener) {
            List<String> granted = sort(activity, permissions, true);
            List<String> denied = sort(activity, permissions, false);
            if (!granted.isEmpty()) {
                listener.onGranted(requestCode, granted.toArray(new String[0]));
            }
            if (!denied.isEmpty()) {
                listener.onDenied(requestCode, denied.toArray(new String[0]));
            }
        }

        private static List<String> sort(Activity activity, String[] permissions, boolean granted) {
            List<String> found = new ArrayList<>();
            for (String permission : permissions) {
                boolean isGranted = ContextCompat.checkSelfPermission(activity, permission)
                        == PackageManager.PERMISSION_GRANTED;
                if (isGranted == granted) {
                    found.add(permission);
                }
            }
            return found;
        }
    }
}
