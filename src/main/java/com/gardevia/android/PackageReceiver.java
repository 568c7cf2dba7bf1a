/*
 * Reacts to package removal or replacement broadcasts by checking whether the affected package is
 * this app and, if so, passing that to AppConfig; it also exposes AppConfig's enabled state.
 */
package com.gardevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Only removal and replacement are handled, and both lead to the same call below; other
        // actions do nothing.
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED) || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            String actionDataString = intent.getDataString();
            String myPackageName;
            try {
                PackageManager pManager = context.getPackageManager();
                ApplicationInfo appInfo = pManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                myPackageName = appInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            
            // The data string is a package URI such as "package:com.example.app", so the suffix
            // check compares it with this app's own name.
            if (actionDataString.endsWith(myPackageName)) {
            	AppConfig.onPackageRemoved(context, true);
            }
        }
    }


    static boolean isReportingEnabled(Context context) {
        return AppConfig.isEnabled(context);
    }
}
