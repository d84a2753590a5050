/*
 * Maps a link URI to a type constant and handles the types the reader acts on itself. Jump,
 * internal, popup, media and trigger links become EventBus events, while mailto, sms, tel and
 * youtube links start an activity. handle returns false for every other type so the caller can
 * deal with it.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;

import de.greenrobot.event.EventBus;

/**
 * Classifies the url of a clickable area and runs the links the reader handles itself:
 * jump paths ("/vertical/block/action", no scheme), internal://target/action, popup:id[/action],
 * media:id[/action], trigger:id, mailto:, tel:, sms:, youtube:videoId. Web links (6 http, 7 https)
 * and share: (12) are left to the caller.
 */
public class LinkUtil {
    public static final int TYPE_UNKNOWN = 0, TYPE_JUMP = 1, TYPE_INTERNAL = 2, TYPE_MAILTO = 3, TYPE_TEL = 4,
            TYPE_SMS = 5, TYPE_HTTP = 6, TYPE_HTTPS = 7, TYPE_YOUTUBE = 8, TYPE_POPUP = 9, TYPE_MEDIA = 10,
            TYPE_TRIGGER = 11, TYPE_SHARE = 12;

    public static int getType(Uri uri) {
        String scheme = uri.getScheme();
        // A URI without a scheme is a jump only when it starts with "/", such as "/2/hero/play";
        // anything else is unknown.
        if (scheme == null) return uri.toString().startsWith("/") ? TYPE_JUMP : TYPE_UNKNOWN;
        // The scheme is lowercased, so "HTTPS:" and "https:" get the same type.
        switch (scheme.toLowerCase()) {
            case "internal": return TYPE_INTERNAL;
            case "mailto": return TYPE_MAILTO;
            case "tel": return TYPE_TEL;
            case "sms": return TYPE_SMS;
            case "http": return TYPE_HTTP;
            case "https": return TYPE_HTTPS;
            case "youtube": return TYPE_YOUTUBE;
            case "popup": return TYPE_POPUP;
            case "media": return TYPE_MEDIA;
            case "trigger": return TYPE_TRIGGER;
            case "share": return TYPE_SHARE;
            default: return TYPE_UNKNOWN;
        }
    }

    /** Returns true when the link was handled here. */
    public static boolean handle(Uri uri, Context context) {
        String rest = uri.getSchemeSpecificPart();
        String[] parts = rest == null ? new String[]{""} : rest.replaceFirst("^//", "").split("/", 2);
        switch (getType(uri)) {
            case TYPE_JUMP:
                JumpEvent jump = new JumpEvent();
                jump.mPath = uri.toString();
                EventBus.getDefault().post(jump);
                return true;
            case TYPE_INTERNAL:
                InternalLinkEvent internal = new InternalLinkEvent();
                internal.mDestination = rest.replaceFirst("^//", "");
                EventBus.getDefault().post(internal);
                return true;
            case TYPE_POPUP:
                PopupEvent popup = new PopupEvent();
                popup.mPopup = parts[0];
                popup.mAction = parts.length > 1 ? parts[1] : null;
                EventBus.getDefault().post(popup);
                return true;
            case TYPE_MEDIA:
                MediaEvent media = new MediaEvent();
                media.mMediaId = parts[0];
                media.mAction = parts.length > 1 ? parts[1] : null;
                EventBus.getDefault().post(media);
                return true;
            case TYPE_TRIGGER:
                TriggerEvent trigger = new TriggerEvent();
                // Anything after the first "/" of a trigger link is dropped.
                trigger.mTriggerId = parts[0];
                EventBus.getDefault().post(trigger);
                return true;
            case TYPE_MAILTO:
            case TYPE_SMS:
                return start(context, new Intent(Intent.ACTION_SENDTO, uri));
            case TYPE_TEL:
                return start(context, new Intent(Intent.ACTION_DIAL, uri));
            case TYPE_YOUTUBE:
                // The video id is the text up to the first "/", and it is opened as a youtube.com
                // watch page.
                return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + parts[0])));
            default:
                // http, https, share and unknown links return false.
                return false;
        }
    }

    private static boolean start(Context context, Intent intent) {
        // The new-task flag allows the activity to be started from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.w("LinkUtil", "no activity for " + intent.getData());
        }
        // True is returned even when no app can take the intent, so a failed mail or dial link is
        // never passed on to be treated as a web link.
        return true;
    }
}
