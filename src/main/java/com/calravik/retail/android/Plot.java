/*
 * Static facade over PlotBackgroundService. Every call builds an intent for the service, with an
 * action name from ActionNames, and starts it. init stores the application context; until it has
 * run, enable, disable and intent building throw IllegalStateException, while isEnabled returns
 * false. init turns the configuration into extras: the token, the first-run flag, a resolved
 * drawable id and a parsed colour.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Logger;

import plot.PlotConfigLoader;

/**
 * The public entry of the location SDK. {@link #init(Context)} reads assets/plotconfig.json and
 * hands its settings to PlotBackgroundService; enable and disable start and stop the service's
 * location matching.
 */
public final class Plot {
    private static final String VERSION = "1.15.1";
    /**
     * Holds the application context, so keeping it in a static field does not keep an activity
     * alive.
     */
    private static Context context;

    public static void init(Context appContext) {
        PlotConfiguration configuration = PlotConfigLoader.loadConfiguration(appContext);
        // When no configuration is returned, init does nothing, and later enable or disable calls
        // throw.
        if (configuration != null) {
            init(appContext, configuration);
        }
    }

    public static void init(Context appContext, PlotConfiguration configuration) {
        context = appContext.getApplicationContext();
        Intent intent = intent("plot.internal.init_service");
        intent.putExtra("public_token", configuration.getPublicToken());
        intent.putExtra("enable_on_first_run", configuration.getEnableOnFirstRun());
        if (configuration.getNotificationSmallIcon() != null) {
            int icon = context.getResources().getIdentifier(configuration.getNotificationSmallIcon(), "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name. In that case the extra is
            // left out and a warning is logged instead.
            if (icon != 0) {
                intent.putExtra("small_icon", icon);
            } else {
                Logger.warn(context, "Plot", "Notification icon %s not found", configuration.getNotificationSmallIcon());
            }
        }
        if (configuration.getNotificationAccentColor() != null) {
            // Color.parseColor throws IllegalArgumentException for text it cannot read, e.g.
            // "red-ish".
            intent.putExtra("accent_color", Color.parseColor(configuration.getNotificationAccentColor()));
        }
        context.startService(intent);
    }

    public static void enable() {
        context.startService(intent("plot.internal.start_service"));
    }

    public static void disable() {
        context.startService(intent("plot.internal.stop_service"));
    }

    public static boolean isEnabled() {
        // Reads the stored setting directly instead of asking the service. Before init it is
        // false.
        return context != null && new AppSettings(context).getEnabled().getOrElse(false);
    }

    public static String getVersion() {
        return VERSION;
    }

    private static Intent intent(String action) {
        if (context == null) {
            throw new IllegalStateException("Call Plot.init first");
        }
        return new Intent(ActionNames.get(context, action), null, context, PlotBackgroundService.class);
    }
}
