/*
 * Re-registers the device for push messages when a project changes. refreshToken first checks that
 * Play Services is usable and reads the sender id from the google-services.json asset. It then
 * drops the stored token from the stored project's topic, requests a new token, subscribes it to
 * the given project's topic, and saves it. Any failure is logged and ends the refresh. The stored
 * token is replaced only after every earlier step has succeeded, so a failed refresh leaves the
 * old token in place.
 */
package com.calravik.retail.android.internal.service.gcm;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

// GcmPubSub is used to unsubscribe the old GCM token from its topic and to subscribe the new one.
// InstanceID is used to get the new token, using the sender id read from google-services.json.
// The new token is then stored in the app settings.
public class GcmTokenRefresher implements TokenListener {
  private final Context context;
  /**
   * Supplies the previous token and project id, and receives the new token; the project id is only
   * read here, never written.
   */
  private AppSettings store;

  public GcmTokenRefresher(Context context, AppSettings store) {
    this.context = context;
    this.store = store;
  }

  /**
   * Skips the call unless both the old token and the old project id are present, as on a first
   * run. Topic names follow "/topics/<projectId>_android", so project "abc" maps to
   * "/topics/abc_android".
   */
  private void unsubscribeFromTopic(
    Optional<String> oldToken,
    Optional<String> projectId
  ) throws IOException {
    GcmPubSub pubSub = GcmPubSub.getInstance(context);

    if (!oldToken.isEmpty() && !projectId.isEmpty()) {
      pubSub.unsubscribe(oldToken.get(), "/topics/" + projectId.get() + "_android");
    }
  }

  /**
   * Uses the same topic naming as unsubscribeFromTopic so a later refresh can find and remove this
   * subscription; no extra options are passed.
   */
  private void subscribeToTopic(
    String registrationToken,
    String projectId
  ) throws IOException {
    GcmPubSub pubSub = GcmPubSub.getInstance(context);
    pubSub.subscribe(registrationToken, "/topics/" + projectId + "_android", null);
  }

  /**
   * Any result other than SUCCESS, including an update being required, counts as unavailable and
   * is logged.
   */
  private boolean isPlayServicesAvailable() {
    int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    if (code != ConnectionResult.SUCCESS) {
      Logger.log(context, "Plot/Gcm", "Unable to find Google Play Services, make sure you are using the latest version. Quicksync is now disabled.");
      return false;
    }
    return true;
  }

  /**
   * Copies the whole asset into memory in 512-byte chunks until read returns -1. An error while
   * closing the stream is ignored so it cannot hide the data already read.
   */
  private static byte[] readGoogleServicesConfig(AssetManager manager) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    InputStream inputStream = manager.open("google-services.json");
    try {
      byte[] buffer = new byte[512];
      int length;
      while((length = inputStream.read(buffer)) >= 0)
        outputStream.write(buffer, 0, length);
    } finally {
      try { inputStream.close(); } catch(IOException e) { }
    }
    return outputStream.toByteArray();
  }

  /**
   * Returns project_info.project_number from the asset, or null after logging when the file is
   * missing, unreadable or lacks those keys.
   */
  private String getSenderId() {
    AssetManager assetManager = context.getAssets();

    try {
      byte[] data = readGoogleServicesConfig(assetManager);
      String jsonContent = new String(data, "UTF-8");
      JSONObject jsonObject = new JSONObject(jsonContent);
      JSONObject projectInfo = jsonObject.getJSONObject("project_info");
      return projectInfo.getString("project_number");
    } catch (FileNotFoundException e) {
      Logger.log(context, "Plot/Gcm", "No config file found for GCM. QuickSync disabled");
    } catch (JSONException e) {
      Logger.log(context, "Plot/Gcm", "Invalid JSON format in google services config file.", e);
    } catch (IOException e) {
      Logger.log(context, "Plot/Gcm", "Failed to read google services config file.", e);
    } catch (Exception e) {
      Logger.log(context, "Plot/Gcm", "Unhandled exception in getting sender id for quicksync.", e);
    }

    return null;
  }

  @Override
  public final void refreshToken(String projectId) {
    if (isPlayServicesAvailable()) {
      // Old values are read before anything changes so the previous topic can still be
      // unsubscribed.
      Optional<String> oldProjectId = store.getProjectId();
      Optional<String> oldToken = store.getGcmToken();

      try {
        String senderId = getSenderId();
        // Returning here leaves subscriptions and the stored token unchanged; the cause was
        // already logged by getSenderId.
        if (senderId == null) {
          return;
        }

        // unsubscribe from any old topic:
        unsubscribeFromTopic(oldToken, oldProjectId);

        // get new instance id and corresponding token:
        InstanceID instanceID = InstanceID.getInstance(context);
        String newToken = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        // Subscribes under the projectId argument, not the stored one, so the new token follows
        // the new project.
        subscribeToTopic(newToken, projectId);

        // store new token to app settings:
        store.setGcmToken(newToken);
      } catch (Exception e) {
        // Failures from unsubscribe, token fetch or subscribe all end here before setGcmToken, so
        // the old token stays stored.
        Logger.log(context, "Plot/Gcm", "Failed to complete gcm token refresh.", e);
      }
    }
  }
}
