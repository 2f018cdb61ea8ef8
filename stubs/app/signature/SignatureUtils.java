// Replacement of app.signature.SignatureUtils, handing on to the PackageManager.
package app.signature;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class SignatureUtils {
    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags);
    }
}
