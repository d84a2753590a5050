/*
 * Finds the JSON config file in the app's assets and turns it into a PlotConfiguration.
 * readConfigBytes picks the file's location and reads it whole. loadConfiguration parses it,
 * requires publicToken, and fills defaults for the optional keys. getApiUrl also calls
 * readConfigBytes.
 */
package plot;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.calravik.retail.android.PlotConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlotConfigLoader {

    public static PlotConfiguration loadConfiguration(Context appContext) {
        JSONObject json;
        String publicToken;
        Boolean enableOnFirstRun;
        String notificationIcon;
        String notificationColor;
        int askPermissionAgainAfterDays;

        byte[] fileBytes;
        PlotConfiguration config;

        try {
            fileBytes = readConfigBytes(appContext);
            json = new JSONObject(new String(fileBytes, "UTF-8"));

            // getString throws JSONException when the key is missing, so a file without
            // publicToken yields null from this method.
            publicToken = json.getString("publicToken");

            if (json.has("enableOnFirstRun"))
                enableOnFirstRun = json.getBoolean("enableOnFirstRun");
            else
                enableOnFirstRun = false;

            if (json.has("notificationSmallIcon"))
                notificationIcon = json.getString("notificationSmallIcon");
            else notificationIcon = null;

            if (json.has("notificationAccentColor"))
                notificationColor = json.getString("notificationAccentColor");
            else notificationColor = null;

            // The wait before asking for permission again defaults to 1 day.
            if (json.has("askPermissionAgainAfterDays"))
                askPermissionAgainAfterDays = json.getInt("askPermissionAgainAfterDays");
            else askPermissionAgainAfterDays = 1;

        } catch (FileNotFoundException e) {
            Log.w("PLOT", "No configuration file found, please add a file named 'plotconfig.json' to your assets folder containing your configuration", e);
            return null;
        } catch (IOException e) {
            Log.e("PLOT", "Failed to read configuration file", e);
            return null;
        } catch (JSONException e) {
            Log.e("PLOT", "Invalid JSON format in configuration file", e);
            return null;
        }

        config = new PlotConfiguration(publicToken);
        config.setEnableOnFirstRun(enableOnFirstRun);
        config.setNotificationSmallIcon(notificationIcon);
        config.setNotificationAccentColor(notificationColor);
        config.setAskPermissionAgainAfterDays(askPermissionAgainAfterDays);

        return config;
    }

    /**
     * Matches only the exact name plotconfig.json among the entries listed for that directory.
     */
    public static boolean hasConfigFile(AssetManager assetManager, String f) throws IOException {
        for (String file: assetManager.list(f))
            if ("plotconfig.json".equals(file))
                return true;
        return false;
    }

    public static byte[] readConfigBytes(Context appContext) throws IOException {
        String configPath;
        byte[] buffer;
        ByteArrayOutputStream outputStream;
        InputStream inputStream;
        int length;

        AssetManager assetManager = appContext.getAssets();
        // Locations are checked in order: Resources, then www, then the assets root. The first
        // directory containing the file wins.
        if (hasConfigFile(assetManager, "Resources"))
            configPath = "Resources/plotconfig.json";
        else if (hasConfigFile(assetManager, "www"))
            configPath = "www/plotconfig.json";
        else
            configPath = "plotconfig.json";

        // When neither subdirectory has the file, the root path is opened anyway, and any failure
        // propagates to the caller.
        inputStream = assetManager.open(configPath);
        buffer = new byte[1024 / 2];
        outputStream = new ByteArrayOutputStream();

        // Copies the file in 512-byte chunks until read returns -1, so files of any size are read
        // in full.
        while ((length = inputStream.read(buffer)) >= 0)
            outputStream.write(buffer, 0, length);

        inputStream.close();

        return outputStream.toByteArray();
    }
}
