/*
 * Static helpers for URL building and trimming, color parsing, density suffixes for image paths,
 * touch hit-testing and device or network checks. The class keeps no state beyond its compiled
 * patterns and one shared SecureRandom. thumbnailValidate relies on getCorrectImagePath and
 * sImageUri to insert density suffixes. parseARGBColor combines parseAlpha with parseRGBColor.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MIBUtils is a class with some methods to help in the project.
 */
public class MIBUtils {

    /**
     * Matches strings such as iPhone_1136x640_a or iPadRetina_2048x1536_a. Group 1 is the device
     * name and groups 2 and 3 are width and height, and at least one character must follow the
     * height. It is public and not final, so callers can replace it.
     */
    public static Pattern sAppleDevice = Pattern.compile("^(iPhone|iPad)+(?:Retina)?_(\\d+)x(\\d+).+$");

    private static final String OPEN_ID_OAUTH_LOGOUT_API = "/services/auth/idp/oidc/logout";

    /**
     * Group 1 is the path before the extension and group 2 is the extension with its dot (jpg,
     * jpeg, png or pdf); getCorrectImagePath inserts a suffix between them.
     */
    public static Pattern sImageUri = Pattern.compile("^(.+)(\\.(?:jpg|jpeg|png|pdf))+$");

    private final static String DATA_FOR_RANDOM_STRING = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final static String CHAR_LOWER = "abcdefghijklmnopqrstuvwxyz";
    private final static String CHAR_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final static String NUMBER = "0123456789";
    private final static SecureRandom random = new SecureRandom();

    /**
     * Appends each entry as key=value, starting with ? when the URL has no ? or ends with &, and
     * with & otherwise. Example: a/b?x=1 with {k=v, n=null} gives a/b?x=1&k=v&n=, in the map's
     * iteration order. Nothing is encoded, and an empty map returns the URL as is, even when it is
     * null.
     */
    public static String addPostEntriesToUrl(String url, Map<String, String> postEntries) {
        if (postEntries.isEmpty()) {
            // No entries - stop working
            return url;
        }

        if (url == null) {
            return null;
        }

        String charForConcat;

        if (!url.contains("?") || url.endsWith("&")) {
            charForConcat = "?";
        } else {
            charForConcat = "&";
        }

        for (Map.Entry<String, String> entry : postEntries.entrySet()) {
            // After the first entry the string normally ends with the previous value, so & is
            // added; the first entry follows the initial ? or & directly.
            if (!charForConcat.endsWith("&") && !charForConcat.endsWith("?")) {
                charForConcat += "&";
            }
            String value = entry.getValue() != null ? entry.getValue() : "";
            charForConcat += entry.getKey() + "=" + value;
        }
        return url + charForConcat;
    }

    /**
     * A positive duration starts at color1 and animates each ARGB channel to color2; zero or a
     * negative duration sets color2 at once and creates no animator.
     */
    public static void animateBetweenColors(final View view, int color1, int color2, int duration) {
        final ColorDrawable colorDrawable = new ColorDrawable((duration > 0 ? color1 : color2));
        ViewCompat.setBackground(view, colorDrawable);

        if (duration > 0) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), color1, color2);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    colorDrawable.setColor((Integer) animator.getAnimatedValue());
                    ViewCompat.setBackground(view, colorDrawable);
                }
            });
            colorAnimation.setDuration(duration);
            colorAnimation.start();
        }
    }

    /**
     * Writes a flag byte and, only for a non-null value, the constant's name; a reader must
     * consume the byte first and read the name only when it is 1.
     */
    public static void checkAndWriteEnum(Enum<?> enumValue, Parcel parcel) {
        if (enumValue != null) {
            parcel.writeByte((byte) 1);
            parcel.writeString(enumValue.name());
        } else {
            parcel.writeByte((byte) 0);
        }
    }

    /**
     * Returns the visible viewClass instance under the raw touch point, or null. Children are
     * scanned from last to first, so the later-drawn child wins, and nested visible ViewGroups
     * that are not viewClass are searched too.
     */
    public static View checkTouchArea(ViewGroup viewGroup, MotionEvent event, Class<?> viewClass, int recursion) {
        if (viewGroup != null && viewGroup.getVisibility() == View.VISIBLE) {
            for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
                View view = viewGroup.getChildAt(i);
                if (view == null || view.getVisibility() != View.VISIBLE) {
                    // Don't process the view.
                } else if (viewClass.isInstance(view)) {
                    int[] xy = new int[2];
                    view.getLocationOnScreen(xy);

                    int left = xy[0];
                    int top = xy[1];

                    float hotX = event.getRawX();
                    float hotY = event.getRawY();

                    int right = xy[0] + view.getWidth();
                    int bottom = xy[1] + view.getHeight();

                    // Nested calls pass 0 and use exact bounds. With 1, each edge is moved to
                    // reach the touch point, with right and bottom 5 px past it, so contains
                    // succeeds for the first matching child.
                    if (recursion == 1) {
                        if (left < 0 || left > hotX) {
                            left = (int) hotX;
                        }
                        if (top < 0 || top > hotY) {
                            top = (int) hotY;
                        }
                        if (right < 0 || right <= hotX) {
                            right = (int) hotX + 5; // because there is no way
                            // we hit VERY exactly the
                            // edge point of the image
                        }
                        if (bottom < 0 || bottom <= hotY) {
                            bottom = (int) hotY + 5; // because there is no way
                            // we hit VERY exactly the
                            // edge point of the image
                        }
                    }

                    Rect rect = new Rect(left, top, right, bottom);

                    if (rect.contains((int) hotX, (int) hotY)) {
                        return view;
                    }
                } else if (ViewGroup.class.isInstance(view)) {
                    View target = checkTouchArea((ViewGroup) view, event, viewClass, 0);
                    if (target != null) {
                        return target;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Deletes depth first, so children go before their parent. The first child that cannot be
     * deleted stops the walk and returns false, leaving the rest on disk.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        LogUtils.d("DeleteDir", "DeleteDir: " + dir.toString());
        return dir.delete();
    }

    /**
     * Each character is drawn independently and uniformly from the 62 in DATA_FOR_RANDOM_STRING; a
     * length below 1 throws IllegalArgumentException.
     */
    public static String generateRandomString(int length) {

        if (length < 1) {
            throw new IllegalArgumentException();
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int rndCharAt = random.nextInt(DATA_FOR_RANDOM_STRING.length());
            char rndChar = DATA_FOR_RANDOM_STRING.charAt(rndCharAt);

            sb.append(rndChar);

        }
        return sb.toString();
    }

    public static String getAtX(String userAgent, String atX) {

        if (userAgent == null) {
            return null;
        }

        Matcher uaMatcher = sAppleDevice.matcher(userAgent);
        if (!uaMatcher.matches()) {
            return null;
        }

        String deviceName = uaMatcher.group(1);
        boolean isIphone = deviceName.equals("iPhone");

        int width = Integer.valueOf(uaMatcher.group(2));
        int height = Integer.valueOf(uaMatcher.group(3));
        if (!isIphone && width == 1024 && height == 768) {
            return null;
        }
        if (!isIphone && width == 2048 && height == 1536) {
            return "@2x";
        }

        if (isIphone && width == 2208 && height == 1242) {
            return "@3x";
        }

        if (atX != null && Double.valueOf(atX) <= 5.1 && isIphone && (width == 960 || width == 1136) && height == 640) {
            return null;
        }

        if (isIphone) {
            return "@2x";
        }

        return null;
    }

    /**
     * Method to get the swipe hotZone
     * @param event The motion event to calculate the coordinates
     * @param metrics The display metrics to get the screen width and height
     * @param swipeValue The value which set the hotZone
     * @param border The border with issue width and height
     * @param hasExtraBorder If the view is bigger than the magazine
     * @param side The side where the swipe features is meant to
     * @return The side where the swipe should work
     */
    public static int getHotZone(MotionEvent event, DisplayMetrics metrics, float swipeValue, IssueBorder border, boolean hasExtraBorder, String side) {
        // swipeValue is in dp, so 40 dp at density 2 gives an 80 px zone.
        float dPHotZone = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, swipeValue, metrics);

        int maxMagazineSize = Math.max(border.mIssueWidth, border.mIssueHeight);
        int maxBorderSize = Math.max(border.mBorderWidth, border.mBorderHeight);
        int landscapeHalf = border.mIssueWidth;
        // And we need to calculate the swipe only for the real landscape half.
        if (metrics.widthPixels > metrics.heightPixels) {
            landscapeHalf = border.mIssueHeight;
        }

        float eventX = event.getX();
        float eventY = event.getY();

        // Shifts x by the larger border size, either when the tested width is below the issue's
        // larger side with no extra border, or when the extra border is on side aLayer.
        if (landscapeHalf < maxMagazineSize && !hasExtraBorder) {
            eventX -= maxBorderSize;
        }

        if(hasExtraBorder && side.equals("aLayer")){
            eventX = eventX - maxBorderSize;
        }

        // Checks run left, right, then top, so a corner touch reports the side: 1 left, 4 right, 2
        // top, 0 none. Example with an 80 px zone and width 1000: x 50 gives 1, x 950 gives 4, and
        // x 500 with y 30 gives 2.
        if (eventX < dPHotZone) {
            return 1;
        }

        if (eventX > (landscapeHalf - dPHotZone)) {
            return 4;
        }

        if (eventY < dPHotZone) {
            return 2;
        }

        return 0;
    }

    public static String getUrlWithoutParameters(String
                                                         url) {
        // Keeps the part before the first ?; a null URL throws.
        if (url.contains("?")) {
            return url.split("\\?")[0];
        } else {
            return url;
        }
    }

    /**
     * Check if we have a connection.
     *
     * @param context The android context.
     * @return true if we have a connection other false.
     */
    public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only connected networks whose type name is WIFI or MOBILE, ignoring case, count;
        // connecting is not enough.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;

    }

    public static boolean isKindle() {
        // Model names starting with KF match whatever the manufacturer.
        return (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire")) || Build.MODEL.startsWith("KF");
    }

    public static boolean isTablet(Context context) {
        // Large and extra-large screen layouts count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static boolean isVersionLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Examples: a/b/c?x=1 gives c, a/b/?x=1 drops the trailing slash and gives b, a/b/c gives c,
     * and a/b/ with no query gives an empty string. Null gives an empty string.
     */
    public static String lastSegmentFromUrl(String url) {
        String newUrl = "";
        if (url != null) {
            if (url.indexOf("?") != -1) {
                newUrl = url.substring(0, url.indexOf("?"));
                if (newUrl.substring(newUrl.lastIndexOf("/") + 1).equals("")) {
                    newUrl = newUrl.substring(0, newUrl.length() - 1);
                    return newUrl.substring(newUrl.lastIndexOf("/") + 1);
                }
                return newUrl.substring(newUrl.lastIndexOf("/") + 1);
            } else {
                return url.substring(url.lastIndexOf("/") + 1);
            }
        }
        return newUrl;
    }

    public static boolean hasParameters(String url) {
        // Looks only for &, so a?x=1 gives false.
        return url.indexOf("&") != -1;
    }

    /**
     * Takes the first path segment of redirectUri, so a path of /tenant/home gives
     * domainName/tenant/services/auth/idp/oidc/logout. A null or malformed URI gives an empty
     * string.
     */
    public static String openIdOAuthLogOutUrl(String redirectUri, String domainName) {
        String url = "";

        if (redirectUri != null) {
            URL pageUrl = null;
            try {
                pageUrl = new URL(redirectUri);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return url;
            }

            // delete the first character "/"
            String urlSegments = pageUrl.getPath().substring(1);
            // first segment of the path
            String host = urlSegments.split("/")[0];

            url = domainName + "/" + host + OPEN_ID_OAUTH_LOGOUT_API;
        }

        return url;
    }

    public static int parseARGBColor(String alpha, String rgb) {
        // Color.rgb sets the top byte to FF, and the mask keeps all RGB bits with the parsed alpha
        // on top. Example: alpha 0.5 and rgb 255,0,0 give 0x7FFF0000; an empty rgb gives 0.
        return
                (parseAlpha(alpha) << 24 | 0xFFFFFF) & parseRGBColor(rgb);

    }

    /**
     * Alpha is a fraction scaled to 0–255 and truncated: 1 gives 255 and 0.5 gives 127. Null,
     * empty or non-numeric input gives 255, and values above 1 wrap, so 2 gives 254.
     */
    public static int parseAlpha(String alpha) {
        int parsedAlpha = 0xFF;
        if (alpha == null || alpha.isEmpty()) {
            return parsedAlpha;
        }

        float alphaFloat;
        try {
            alphaFloat = Float.valueOf(alpha);
            parsedAlpha = (int) (alphaFloat * 255) & 0xFF;
        } catch (NumberFormatException e) {
            // not a number - return default
        }

        return parsedAlpha;
    }

    public static int parseRGBColor(String rgb) {
        if (rgb == null || (rgb.isEmpty())) {
            return 0;
        }

        // Needs three comma-separated integers such as 255,128,0. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and spaces or non-numbers throw NumberFormatException.
        String[] rgbArray = rgb.split(",");
        int red = Integer.valueOf(rgbArray[0]);
        int green = Integer.valueOf(rgbArray[1]);
        int blue = Integer.valueOf(rgbArray[2]);

        int parsedRGB = Color.rgb(red, green, blue);
        return parsedRGB;
    }

    public static boolean renameFile(File oldFile, File newFile) {
        // Returns false without renaming unless the old file and its parent directory exist.
        return oldFile.getParentFile().exists() && oldFile.exists() && oldFile.renameTo(newFile);
    }

    /**
     * Look if the thumbnail exists.
     *
     * @param path the path to the thumbnail
     * @param i    which pixel density should be searched.
     * @return path if the thumbnail exists, otherwise the path without density suffix.
     */
    public static String thumbnailValidate(String path, int i) {
        File file = new File(path);

        if (!file.exists()) {
            String suffix = "";
            // Takes the last 8 characters for jpeg and 7 otherwise; if they contain @ or x, the
            // three characters before the last dot are removed.
            suffix = path.substring(path.lastIndexOf(".") + 1).equals("jpeg")
                    ? path.substring(path.length() - 8, path.length())
                    : path.substring(path.length() - 7, path.length());
            if (suffix.matches(".*[@x].*")) {
                path = path.replace(path.substring(path.lastIndexOf(".") - 3, path.lastIndexOf(".")), "");
            }
            if (i == 0) {
                return getCorrectImagePath(path, null);
            } else {
                return thumbnailValidate(getCorrectImagePath(path, "@" + i + "x"), --i);
            }
        } else {
            return path;
        }
    }

    /**
     * Check if touch was inside a bitmap and the pixel was transparent
     *
     * @param imageView
     * @return false if the touched pixel is fully transparent, otherwise true.
     */
    public static boolean touchOnOpaque(ImageView imageView, MotionEvent event) {
        // OK - let's find out if our point is in a transparent part
        Drawable d = imageView.getDrawable();
        // A null drawable, a non-bitmap drawable or a bitmap without alpha all count as opaque.
        if (BitmapDrawable.class.isInstance(d)) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();

            if (b != null && b.hasAlpha()) {
                int[] xy = new int[2];
                imageView.getLocationOnScreen(xy);

                float x = event.getRawX() - xy[0];
                float y = event.getRawY() - xy[1];

                // The width ratio scales both axes, and the pixel is clamped inside the bitmap.
                // Example: a 200 px view showing a 100 px bitmap gives scale 2, so a touch 50 px
                // in reads column 25.
                float scale = ((float) imageView.getWidth()) / b.getWidth();

                int pixel = b.getPixel(Math.min(b.getWidth() - 1, Math.max(0, Math.round(x / scale))),
                        Math.min(b.getHeight() - 1, Math.max(0, Math.round(y / scale))));

                if (Color.alpha(pixel) == 0) {
                    // Ooopsi - we touched a drawable with alpha channel with an
                    // alpha value of 0 - let's mute that event
                    return false;
                }
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void close(Closeable stream) {
        // A null stream is ignored and an IOException on close is swallowed.
        if (null != stream) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
    }

    /**
     *
     * @param imageUri The normal Uri to an image
     * @param suffix The replacement suffix (asset set)
     * @return If suffix is not null the replaced Uri.
     */
    public static String getCorrectImagePath(String imageUri, String suffix) {
        if (suffix == null) {
            return imageUri;
        }
        Matcher matcher = sImageUri.matcher(imageUri);

        String path = matcher.replaceFirst("$1" + suffix + "$2");

        return path;
    }
}
