/*
 * Dispatches action strings from a vertical to media, popups, block items and clickable areas.
 * handleMediaAction chooses by media type: inline videos are looked up under root, full screen and
 * popup media start MediaActivity, and audio goes either to the playlist over EventBus or to the
 * player passed in. handlePopupAction first closes the popup's radio-group siblings by calling
 * itself, then shows or hides the view and drives its media through handleMediaAction. Playback
 * starts are reported through sendVideoAnalytics, which posts on the same EventBus.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import de.greenrobot.event.EventBus;

/**
 * Carries out the actions of a vertical: media play/pause/stop (inline video, full screen video,
 * audio through a player or the playlist, sound effects), popup open/close/toggle, the action
 * that comes with a jump to a block (handed to its items), and trigger clickable areas. A null action toggles.
 */
public class VerticalActionHandler {
    private static final String LOG_TAG = "VerticalActionHandler";

    /** Gives a fresh player for each sound effect. */
    public interface SoundEffectPlayerCreator {
        AlvavexMediaPlayer createPlayer();
    }

    /**
     * Actions are "play", "pause", "stop", or null or any other string; for inline video and
     * player audio the last two toggle. Media without a URI is ignored.
     */
    public static void handleMediaAction(Context context, View root, AlvavexMediaPlayer player, MediaBlock media, String action,
                                         String verticalId, String issueGuid) {
        LogUtils.d(LOG_TAG, "media " + media.getId() + " " + action);
        if (media.getUri() == null) {
            return;
        }
        switch (media.getMediaType()) {
            case MediaBlock.MEDIA_TYPE_INLINE: {
                // Root may be null. Only an AlvaVexVideoView found under the media's view id is
                // driven; any other result ends the call.
                View view = root == null ? null : root.findViewById(media.getViewId());
                if (!(view instanceof AlvaVexVideoView)) {
                    return;
                }
                AlvaVexVideoView video = (AlvaVexVideoView) view;
                // "stop" pauses, then rewinds to 0. A null or unknown action pauses a playing
                // video and starts a paused one. For example, null while paused reaches the start
                // branch and reports state 1.
                if ("stop".equals(action)) {
                    video.pause();
                    video.seekTo(0);
                } else if ("pause".equals(action) || (!"play".equals(action) && video.isPlaying())) {
                    video.pause();
                } else {
                    video.setVisibility(View.VISIBLE);
                    video.start();
                    sendVideoAnalytics(issueGuid, verticalId, media.getId(), 1);
                }
                break;
            }
            case MediaBlock.MEDIA_TYPE_POPUP:
            case MediaBlock.MEDIA_TYPE_FULLSCREEN:
                // Only null or "play" opens the activity; "pause" and "stop" do nothing for these
                // two types.
                if (action == null || "play".equals(action)) {
                    Intent intent = new Intent(context, MediaActivity.class);
                    intent.putExtras(MediaActivity.createBundle(media.getUri().getPath()));
                    // NEW_TASK lets the context passed in be a non-activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    sendVideoAnalytics(issueGuid, verticalId, media.getId(), 1);
                }
                break;
            case MediaBlock.MEDIA_TYPE_AUDIO:
                // Playlist audio sends the raw action, which may be null, together with the loop
                // flag; the subscriber decides what the action means.
                if (media.isAddToPlayList()) {
                    AudioPlaylistEvent event = new AudioPlaylistEvent();
                    event.mUri = media.getUri();
                    event.mAction = action;
                    event.mLoop = media.isRepeatMediaAtEnd();
                    EventBus.getDefault().post(event);
                } else {
                    handlePlayerAction(player, media, action);
                }
                break;
            case MediaBlock.MEDIA_TYPE_SOUNDEFFECT:
                // A sound effect treats both "pause" and "stop" as stop. Anything else, null
                // included, initializes the player again, so each play starts over rather than
                // toggling.
                if ("pause".equals(action) || "stop".equals(action)) {
                    player.stop();
                } else {
                    player.initialize(media.getUri(), media.isRepeatMediaAtEnd(), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The player is shared between audio blocks. current tells whether it holds this block's URI,
     * so "stop" and "pause" never touch another block's audio. A toggle pauses this block's audio
     * while it plays ("play" leaves it playing) and resumes it when an inner player exists. Any
     * other case loads the block's URI: for example, null while the player holds another block's
     * URI initializes it with this block.
     */
    private static void handlePlayerAction(AlvavexMediaPlayer player, MediaBlock media, String action) {
        boolean current = media.getUri().equals(player.mUri);
        if ("stop".equals(action)) {
            if (current) player.stop();
        } else if ("pause".equals(action)) {
            if (current) player.pause();
        } else if (current && player.isPlaying()) {
            if (!"play".equals(action)) player.pause();
        } else if (current && player.mPlayer != null) {
            player.start();
        } else {
            player.initialize(media.getUri(), media.isRepeatMediaAtEnd(), true, media.isRestartOnToggle());
        }
    }

    /** The action of a jump link goes to the items of the block jumped to. */
    public static void handleJumpLinkAction(Block block, String action) {
        // A null or empty action is dropped; otherwise each item of the block receives the action
        // and decides what it means.
        if (action == null || action.isEmpty()) {
            return;
        }
        for (AbstractBlockItem item : block.getBlockItemList()) {
            item.handleAction(action);
        }
    }

    /** Fires every clickable area of the vertical whose id is the trigger id. */
    public static void handleTriggerAction(final Context context, Vertical vertical, final String triggerId) {
        if (vertical == null || triggerId == null) {
            return;
        }
        // Every block is visited, so all clickable areas with this id fire, not only the first.
        vertical.visitAllBlocks(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem blockItem) {
                if (blockItem instanceof ClickableAreaBlock && triggerId.equals(((ClickableAreaBlock) blockItem).getId())) {
                    ((ClickableAreaBlock) blockItem).trigger(context);
                }
            }
        });
    }

    /**
     * Opens ("open"/"show"), closes ("close"/"hide") or toggles the popup block popupId. Opening
     * closes the other popups of its radio group and starts its auto-start media; closing pauses
     * its media.
     */
    public static void handlePopupAction(FragmentManager fragmentManager, Context context, AlvavexMediaPlayer audioPlayer,
                                         SoundEffectPlayerCreator creator, View root, Vertical vertical, String popupId,
                                         String action, String issueGuid) {
        if (root == null || vertical == null || popupId == null) {
            return;
        }
        // Popups are found in the click reference map by id; a block without popup info is not
        // treated as a popup.
        Block block = vertical.getClickReferenceHashMap().get(popupId);
        if (block == null || block.getPopupInfo() == null) {
            return;
        }
        // The view is looked up under the id that RenderUtils.getValidHashIdFromString gives for
        // the block's popup id; a missing view ends the call.
        View popup = root.findViewById(RenderUtils.getValidHashIdFromString(block.getPopupId()));
        if (popup == null) {
            return;
        }
        boolean show;
        if ("open".equals(action) || "show".equals(action)) {
            show = true;
        } else if ("close".equals(action) || "hide".equals(action)) {
            show = false;
        } else {
            // A toggle decides from the current visibility: a visible popup hides, and an
            // invisible or gone one shows.
            show = popup.getVisibility() != View.VISIBLE;
        }
        String group = block.getPopupInfo().getRadioGroup();
        // Only showing closes the siblings. Each other popup of the same radio group gets "close"
        // through this method, which pauses its media. The recursion stops because "close" never
        // shows anything.
        if (show && group != null) {
            for (Block other : vertical.getClickReferenceHashMap().values()) {
                if (other != block && other.getPopupInfo() != null && group.equals(other.getPopupInfo().getRadioGroup())) {
                    handlePopupAction(fragmentManager, context, audioPlayer, creator, root, vertical, other.getId(), "close", issueGuid);
                }
            }
        }
        // Runs after the siblings are closed, so within one group only this popup is asked to
        // show.
        setPopupVisible(popup, show, block.getPopupInfo().getPopupTransitionType());
        for (AbstractBlockItem item : block.getBlockItemList()) {
            if (!(item instanceof MediaBlock)) {
                continue;
            }
            MediaBlock media = (MediaBlock) item;
            // Sound effects get their own player from creator and only start on show; hiding the
            // popup does not stop them.
            if (media.getMediaType() == MediaBlock.MEDIA_TYPE_SOUNDEFFECT) {
                if (show && media.getAutoStart() != MediaBlock.AUTOPLAY_NONE) {
                    handleMediaAction(context, root, creator.createPlayer(), media, "play", vertical.getVerticalId(), issueGuid);
                }
            } else if (show && media.getAutoStart() != MediaBlock.AUTOPLAY_NONE) {
                handleMediaAction(context, root, audioPlayer, media, "play", vertical.getVerticalId(), issueGuid);
            } else if (!show && media.getMediaType() != MediaBlock.MEDIA_TYPE_FULLSCREEN && media.getMediaType() != MediaBlock.MEDIA_TYPE_POPUP) {
                handleMediaAction(context, root, audioPlayer, media, "pause", vertical.getVerticalId(), issueGuid);
            }
        }
    }

    private static void setPopupVisible(final View popup, final boolean show, PopupInfo.PopupTransitionType transition) {
        // Cancelling first keeps the end action of an unfinished hide animation from running,
        // since that action runs only when an animation ends normally.
        popup.animate().cancel();
        // With no transition, or when the popup is already in the requested state, visibility is
        // set at once without animating. For example, hiding an invisible popup only sets
        // INVISIBLE again.
        if (transition == PopupInfo.PopupTransitionType.NONE || (show == (popup.getVisibility() == View.VISIBLE))) {
            popup.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        if (show) {
            // Showing starts from alpha 0, ZOOM from scale 0 and FLIP from -90 degrees, then
            // animates back to the normal values over 300 ms; other transition types only fade.
            popup.setAlpha(0f);
            popup.setScaleX(transition == PopupInfo.PopupTransitionType.ZOOM ? 0f : 1f);
            popup.setScaleY(transition == PopupInfo.PopupTransitionType.ZOOM ? 0f : 1f);
            popup.setRotationY(transition == PopupInfo.PopupTransitionType.FLIP ? -90f : 0f);
            popup.setVisibility(View.VISIBLE);
            popup.animate().alpha(1f).scaleX(1f).scaleY(1f).rotationY(0f).setDuration(300).start();
        } else {
            // Hiding animates toward the mirrored end state. The end action then makes the view
            // invisible and restores alpha, scale and rotation, so the next show, or a NONE
            // transition, starts from normal values.
            popup.animate().alpha(0f)
                    .scaleX(transition == PopupInfo.PopupTransitionType.ZOOM ? 0f : 1f)
                    .scaleY(transition == PopupInfo.PopupTransitionType.ZOOM ? 0f : 1f)
                    .rotationY(transition == PopupInfo.PopupTransitionType.FLIP ? 90f : 0f)
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            popup.setVisibility(View.INVISIBLE);
                            popup.setAlpha(1f);
                            popup.setScaleX(1f);
                            popup.setScaleY(1f);
                            popup.setRotationY(0f);
                        }
                    }).start();
        }
    }

    /** Reports a video state (1 started, 2 played to the end) of a media block. */
    public static void sendVideoAnalytics(String issueGuid, String verticalId, String mediaId, int state) {
        AnalyticsEvent event = new AnalyticsEvent();
        // Only state 2 reports "Video Completed"; every other value reports "Video Started". The
        // vertical id is sent as the "article" parameter.
        event.mEventDescription = state == 2 ? "Video Completed" : "Video Started";
        event.mParameters.put("issue", issueGuid);
        event.mParameters.put("article", verticalId);
        event.mParameters.put("media", mediaId);
        EventBus.getDefault().post(event);
    }
}
