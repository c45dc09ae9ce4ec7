/*
 * Tells whether the host app holds phone-state or external-storage permission at the moment of the
 * call.
 */
package base.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {
    /**
     * Nothing is cached, so a permission granted later is seen on the next call, as DeviceInfoTest
     * relies on.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
