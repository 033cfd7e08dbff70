package app.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public final class AppMetadata {

    public static final AppMetadata instance = new AppMetadata();

    @SuppressWarnings("deprecation")
    public final String getPlatform(Context context) {
        if (context == null) return null;
        ApplicationInfo appInfo;
        try {
            // API 33 and later take the flags as ApplicationInfoFlags. The int overload below is
            // deprecated there, which is why the warning is suppressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)
                );
            } else {
                appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA
                );
            }
            Bundle bundle = appInfo == null ? null : appInfo.metaData;
            // Returns null when the manifest declares no meta-data or lacks the platform key.
            return bundle == null ? null : bundle.getString("app.renlera.sdk.PLATFORM");
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is logged and swallowed, so callers get null.
            Logger.instance.log("Command", "error while calling getPlatform", e);
        }
        return null;
    }

}
