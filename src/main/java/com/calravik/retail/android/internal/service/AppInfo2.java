/*
 * Reads app and device facts from the Context, the PackageManager and Build, and finds the app's
 * extension services by scanning the services its manifest declares. The has checks call
 * findComponent, which queries the package manager on every call and caches nothing.
 */
package com.calravik.retail.android.internal.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

/** Facts about the app the SDK runs in, and the SDK extensions (services) it declares. */
public final class AppInfo2 {
    private final Context context;

    public AppInfo2(Context context) {
        this.context = context;
    }

    /** The first service the app's manifest declares that is a subclass of type. */
    @SuppressWarnings("unchecked")
    public <T> Optional<Class<T>> findComponent(Class<T> type) {
        try {
            // Without GET_SERVICES, info.services is null, which is why the null check follows.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    try {
                        // Loading a class runs its static initialisers, and names that fail to
                        // load are skipped by the catch below.
                        Class<?> cls = Class.forName(service.name);
                        if (type.isAssignableFrom(cls)) {
                            // The isAssignableFrom test makes the cast to Class<T> hold, which is
                            // why the unchecked warning is suppressed.
                            return new Present<Class<T>>((Class<T>) cls);
                        }
                    } catch (ClassNotFoundException e) {
                        // A declared service that is not in the app cannot be an extension.
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not reachable for the app's own package.
        }
        // Absent when no declared service fits, when none are declared, or when the package lookup
        // fails.
        return Absent.instance();
    }

    public String getAppName() {
        // String.valueOf turns the CharSequence label into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be resolved gives an empty version instead of an exception.
            return "";
        }
    }

    public String getPlatform() {
        return "Android";
    }

    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getFramework() {
        return "native";
    }

    public String getFrameworkVersion() {
        // Returns the OS release, the same value as getPlatformVersion.
        return Build.VERSION.RELEASE;
    }

    public String getHardwareManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getHardwareModel() {
        return Build.MODEL;
    }

    public boolean hasNotificationFilter() {
        return !findComponent(NotificationFilter.class).isEmpty();
    }

    public boolean hasCustomNotificationHandler() {
        // Counts receivers for the open-notification action through ActionNames instead of
        // scanning services.
        return ActionNames.countOpenNotificationReceivers(context) > 0;
    }

    public boolean hasCustomGeotriggerHandler() {
        return !findComponent(GeotriggerHandler.class).isEmpty();
    }
}
