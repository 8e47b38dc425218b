/*
 * Posts an unread-count badge update as a broadcast that names this app's package and its launcher
 * activity. setBadgeCount first resolves that activity through getLauncherClassName.
 */
package com.ralmenex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BadgeUtil {

    /**
     * Sends the launcher badge broadcast with the count, the package and the launcher activity.
     */
    public static void setBadgeCount(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        // With no launch intent or no component, nothing is broadcast and the caller gets no sign
        // of it.
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    private static String getLauncherClassName(Context context) {
        // Looked up through the package manager on every call; nothing is cached.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return null;
        }
        ComponentName component = launchIntent.getComponent();
        return component == null ? null : component.getClassName();
    }
}
