/*
 * Mutable settings holder with a fixed token. The optional settings default to off or null, and a
 * null icon or colour makes Plot.init leave out that extra.
 */
package com.calravik.retail.android;

/** The settings of plotconfig.json, passed to {@link Plot#init(android.content.Context, PlotConfiguration)}. */
public final class PlotConfiguration {
    private final String publicToken;
    private boolean enableOnFirstRun;
    private String notificationSmallIcon;
    private String notificationAccentColor;
    /**
     * Stays at one day unless setAskPermissionAgainAfterDays is called.
     */
    private int askPermissionAgainAfterDays = 1;

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public String getPublicToken() { return publicToken; }
    public boolean getEnableOnFirstRun() { return enableOnFirstRun; }
    public void setEnableOnFirstRun(boolean enableOnFirstRun) { this.enableOnFirstRun = enableOnFirstRun; }
    /** Name of a drawable of the app. */
    public String getNotificationSmallIcon() { return notificationSmallIcon; }
    /**
     * Plot.init resolves this as a drawable resource name, e.g. "ic_notify", not as a path or an
     * id.
     */
    public void setNotificationSmallIcon(String icon) { this.notificationSmallIcon = icon; }
    /** A colour as Color.parseColor reads it, e.g. "#FF0000". */
    public String getNotificationAccentColor() { return notificationAccentColor; }
    public void setNotificationAccentColor(String color) { this.notificationAccentColor = color; }
    public void setAskPermissionAgainAfterDays(int days) { this.askPermissionAgainAfterDays = days; }
}
