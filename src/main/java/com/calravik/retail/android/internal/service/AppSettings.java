/*
 * Wraps one SharedPreferences file with typed getters and setters. The private string, integer,
 * number and bool helpers return Absent for a missing key, so a stored 0 or false stays distinct
 * from unset. put stores by the runtime type of the value and removes the key when given Absent,
 * and every write calls commit, which writes synchronously. Several public names are aliases that
 * read the same key, and each clear method removes a fixed group of keys. Segmentation properties
 * are staged in memory and written only by commitProperties.
 */
package com.calravik.retail.android.internal.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.model.UserLocation;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Settings and sync state of the SDK, kept in the shared preferences "_plotSettings". A value that
 * was never set reads as Absent.
 */
public final class AppSettings implements DeviceInfoProvider {
    /**
     * Key prefix that keeps segmentation properties apart from other settings; a property named
     * color is stored as property.color.
     */
    private static final String PROPERTY = "property.";
    private final SharedPreferences prefs;
    /**
     * Properties set but not yet written, guarded by this object's lock through the synchronized
     * methods.
     */
    private final Map<String, String> pendingProperties = new HashMap<String, String>();

    public AppSettings(Context context) {
        this.prefs = context.getSharedPreferences("_plotSettings", Context.MODE_PRIVATE);
    }

    private Optional<String> string(String key) {
        // contains is checked first because getString's default cannot be told apart from a stored
        // value. Reading a key stored with another type throws ClassCastException.
        return prefs.contains(key) ? new Present<String>(prefs.getString(key, "")) : Absent.<String>instance();
    }

    private Optional<Integer> integer(String key) {
        return prefs.contains(key) ? new Present<Integer>(prefs.getInt(key, 0)) : Absent.<Integer>instance();
    }

    private Optional<Long> number(String key) {
        return prefs.contains(key) ? new Present<Long>(prefs.getLong(key, 0)) : Absent.<Long>instance();
    }

    private Optional<Boolean> bool(String key) {
        return prefs.contains(key) ? new Present<Boolean>(prefs.getBoolean(key, false)) : Absent.<Boolean>instance();
    }

    private void remove(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // A single commit for all keys, so a group of keys is removed together.
        editor.commit();
    }

    private void put(String key, Optional<?> value) {
        // Absent removes the key, so setters that take an Optional can clear a value.
        if (value.isEmpty()) {
            remove(key);
        } else if (value.get() instanceof Integer) {
            // Branches on the runtime type: Integer, Long and Boolean keep their types, and
            // anything else is stored as its toString.
            prefs.edit().putInt(key, (Integer) value.get()).commit();
        } else if (value.get() instanceof Long) {
            prefs.edit().putLong(key, (Long) value.get()).commit();
        } else if (value.get() instanceof Boolean) {
            prefs.edit().putBoolean(key, (Boolean) value.get()).commit();
        } else {
            prefs.edit().putString(key, value.get().toString()).commit();
        }
    }

    /** The device id sent with every upload, made once. */
    @Override
    public synchronized String getDeviceInfo() {
        // synchronized makes the check and the creation one step within this instance, so two
        // threads cannot store two different ids.
        if (!prefs.contains("device_id")) {
            prefs.edit().putString("device_id", UUID.randomUUID().toString()).commit();
        }
        return prefs.getString("device_id", "");
    }

    public Optional<Boolean> getEnabled() { return bool("enabled"); }
    public void setEnabled(boolean enabled) { put("enabled", new Present<Boolean>(enabled)); }

    public Optional<String> getPublicToken() { return string("public_token"); }
    public void setPublicToken(String token) { put("public_token", new Present<String>(token)); }
    /** The token the server knows this app by; a response is applied only for the token it was asked with. */
    public Optional<String> getEtag() { return getPublicToken(); }

    public Optional<Integer> getCooldownPeriod() { return integer("cooldown_period"); }
    public void setCooldownPeriod(int seconds) { put("cooldown_period", new Present<Integer>(seconds)); }
    /** Cooldown override sent by the server. */
    public void setTop(Optional<Integer> seconds) { put("cooldown_override", seconds); }
    /**
     * Reads the key that setTop writes.
     */
    public Optional<Integer> getGlobalCooldown() { return integer("cooldown_override"); }
    public Optional<Integer> getDefaultCooldown() { return getCooldownPeriod(); }
    /** App level cooldown: the server's override, else the app's own cooldown period. */
    public Optional<Integer> getAppCooldown() { return getGlobalCooldown().isEmpty() ? getCooldownPeriod() : getGlobalCooldown(); }
    /**
     * Same value as getAppCooldown: an override of 600 with a period of 300 gives 600, and no
     * override gives 300.
     */
    public Optional<Integer> getLastNotification() { return getAppCooldown(); }
    public Optional<Long> getLastSentTime() { return number("last_sent_time"); }
    public void setLastSentTime(long time) { put("last_sent_time", new Present<Long>(time)); }

    public Optional<Integer> getSmallIcon() { return integer("small_icon"); }
    public void setSmallIcon(int icon) { put("small_icon", new Present<Integer>(icon)); }
    public Optional<Integer> getAccentColor() { return integer("accent_color"); }
    public void setAccentColor(int color) { put("accent_color", new Present<Integer>(color)); }

    public Optional<String> getAdvertiserId() { return string("advertiser_id"); }
    public void setAdvertiserId(String id) { put("advertiser_id", new Present<String>(id)); }
    /**
     * Reads advertiser_id, the same key as getAdvertiserId.
     */
    public Optional<String> getSid() { return getAdvertiserId(); }
    public Optional<Boolean> getAdvertiserOptOut() { return bool("advertiser_opt_out"); }
    public void setAdvertiserOptOut(Boolean optOut) { put("advertiser_opt_out", new Present<Boolean>(optOut)); }
    /**
     * Returns the advertiser opt-out value.
     */
    public Optional<Boolean> getSi() { return getAdvertiserOptOut(); }
    /** The server's storeEvents flag. */
    public void setSi(Optional<Boolean> storeEvents) { put("store_events", storeEvents); }

    /** Segmentation properties, including those set but not yet committed. */
    public synchronized Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<String, String>();
        // Scans all stored keys for the prefix and strips it; String.valueOf turns any stored
        // value into text.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(PROPERTY)) {
                properties.put(entry.getKey().substring(PROPERTY.length()), String.valueOf(entry.getValue()));
            }
        }
        // Pending values are added last, so they override committed ones with the same key: a
        // stored color=red with a pending color=blue gives blue.
        properties.putAll(pendingProperties);
        // A new map is built on each call, so changes the caller makes to it do not reach the
        // settings.
        return properties;
    }
    public Map<String, String> getCustomTags() { return getProperties(); }
    /**
     * Only stages the value; nothing is persisted until commitProperties runs.
     */
    public synchronized void setProperty(String key, String value) { pendingProperties.put(key, value); }
    public synchronized void commitProperties() {
        SharedPreferences.Editor editor = prefs.edit();
        // All pending values go into one editor and one commit.
        for (Map.Entry<String, String> entry : pendingProperties.entrySet()) {
            editor.putString(PROPERTY + entry.getKey(), entry.getValue());
        }
        editor.commit();
        // Cleared only after the commit call and still under the lock, so getProperties never sees
        // a property missing from both places.
        pendingProperties.clear();
    }
    public void setPropertiesChanged(boolean changed) { put("properties_changed", new Present<Boolean>(changed)); }

    /** Notification search distance of the server (m): moving 3/4 of it asks for new notifications. */
    public Optional<Integer> getNotificationsReturnedLimit() { return integer("search_distance"); }
    public void setNotificationsReturnedLimit(int metres) { put("search_distance", new Present<Integer>(metres)); }
    /**
     * Also reads search_distance.
     */
    public Optional<Integer> getUpdateDistance() { return getNotificationsReturnedLimit(); }
    /** Suspend interval of the server (s): the least time between two syncs. */
    public Optional<Integer> getNotificationsDelayLimit() { return integer("suspend_interval"); }
    public void setNotificationsDelayLimit(Optional<Integer> seconds) { put("suspend_interval", seconds); }
    /**
     * Returns the suspend interval, which LocationProvider uses as a lower bound on its default
     * delay.
     */
    public Optional<Integer> getMinUpdateInterval() { return getNotificationsDelayLimit(); }

    /**
     * Absent until set, in which case LocationProvider uses 600.
     */
    public Optional<Integer> getUpdateInterval() { return integer("update_interval"); }
    public void setUpdateInterval(int seconds) { put("update_interval", new Present<Integer>(seconds)); }
    public Optional<Long> getLastUpdateTime() { return number("last_update_time"); }
    public void setLastUpdateTime(long time) { put("last_update_time", new Present<Long>(time)); }
    public Optional<Long> getLastNotificationUpdate() { return number("last_notification_update"); }
    /**
     * Absent removes the stored version.
     */
    public void setLastNotificationUpdate(Optional<Long> version) { put("last_notification_update", version); }
    public Optional<Boolean> getSigmonEnabled() { return bool("sigmon_enabled"); }
    public void setSigmonEnabled(boolean enabled) { put("sigmon_enabled", new Present<Boolean>(enabled)); }

    public Optional<UserLocation> getLastLocation() {
        Optional<String> value = string("last_location");
        if (value.isEmpty()) {
            return Absent.instance();
        }
        // Expects the latitude,longitude,accuracy text that setLastLocation writes. Double and
        // Float toString never produce a comma, so split gives three parts, for example
        // 52.37,4.89,15.0.
        String[] parts = value.get().split(",");
        return new Present<UserLocation>(new UserLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Float.parseFloat(parts[2])));
    }
    /**
     * Concatenation uses Double.toString and Float.toString, which do not depend on locale, so the
     * parse methods above read the text back.
     */
    public void setLastLocation(UserLocation l) { put("last_location", new Present<String>(l.getLatitude() + "," + l.getLongitude() + "," + l.getAccuracy())); }

    /** Beacon UUID sent by the server; beacons are ranged only when there is one. */
    public void setSettingsId(Optional<String> uuid) { put("beacon_uuid", uuid); }
    /**
     * Reads the beacon_uuid key.
     */
    public Optional<String> getLastRequest() { return string("beacon_uuid"); }
    public void setLastRequestTime(long time) { put("last_location_request", new Present<Long>(time)); }
    /**
     * Reads the time that setLastRequestTime writes.
     */
    public Optional<Long> getLastLocationUpdateTime() { return number("last_location_request"); }

    public Optional<String> getReportedVersion() { return string("reported_version"); }
    public void setReportedVersion(String version) { put("reported_version", new Present<String>(version)); }

    public Optional<String> getGcmToken() { return string("gcm_token"); }
    public void setGcmToken(String token) { put("gcm_token", new Present<String>(token)); }
    public Optional<String> getProjectId() { return string("gcm_project_id"); }

    /** Forgets when a notification was last sent, which ends the app level cooldown. */
    public void init() { remove("last_sent_time"); }
    /**
     * Each clear method removes its keys in one commit, after which their getters return Absent.
     */
    public void clearSyncState() { remove("last_notification_update", "beacon_uuid", "cooldown_override"); }
    /**
     * After this, getUpdateInterval is Absent and LocationProvider falls back to 600.
     */
    public void clearLocationState() { remove("last_location", "last_update_time", "update_interval"); }
    public void clearNotificationLimits() { remove("search_distance", "suspend_interval"); }
    public void clearSessionState() { remove("store_events", "properties_changed"); }
    /**
     * Removes the same key as init.
     */
    public void clearCooldownState() { remove("last_sent_time"); }
}
