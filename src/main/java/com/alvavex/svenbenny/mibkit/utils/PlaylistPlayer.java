package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MediaPlayer wrapper that does the playlist handling.
 * This classes supports the following operations:
 * <ul>
 *     <li>Adding media to a playlist.</li>
 *     <li>Removing media from a playlist.</li>
 *     <li>Playing back a single mediafile.</li>
 *     <li>Moving to the next or previous item in a playlist.</li>
 *     <li>Enable/disable looping for individual items in the playlist.</li>
 * </ul>
 */
public class PlaylistPlayer extends AlvavexMediaPlayer {
	/**
	 * Log tag for this class.
	 */
	private static final String LOG_TAG = "PlaylistPlayer";

	/**
	 * Map used to keep track of PlaylistItem meta data etc. This map is keyed
	 * on URI.
	 */
	private Map<Uri, PlaylistItem> mPlaylistItems = new HashMap<Uri, PlaylistItem>();

	/**
	 * List of URIs that represent the actual playlist.
	 */
	private List<Uri> mPlaylist = new ArrayList<Uri>();

	/**
	 * Index of the playlist item currently being played.
	 */
	private int mCurrentItem = -1;

	/**
	 * The parent context.
	 */
	private Context mContext;

	/**
	 * Constructor.
	 * @param ctx Context in which this instance will be used.
	 * @param streamType Stream type to use for playback.
	 */
	public PlaylistPlayer(Context ctx, int streamType) {
		super(ctx, streamType);
		this.mContext = ctx;
	}

	/**
	 * Add a new item to the playlist.
	 * @param item Item to add.
	 */
	public void append(PlaylistItem item) {
		// If setDataSource fails, the error is only logged. The item is still added, with metadata
		// read from a retriever that has no source.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(this.mContext, item.mUri);
		}
		catch (IllegalArgumentException iae) {
			LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", iae);
		}
		catch (SecurityException se) {
			LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", se);
		}

		item.mMetaData = new MediaMetaData();
		item.mMetaData.setData(retriever);
		// The list and the map are keyed by the same Uri. Appending a Uri twice adds a second list
		// entry, but the map keeps only the newest item for that Uri.
		this.mPlaylist.add(item.mUri);
		this.mPlaylistItems.put(item.mUri, item);
	}

	/**
	 * Clears the playlist.
	 * @param restartPlayback If set to true, this function also stops playback
	 *                        and resets the current item index.
	 */
	public void clearPlaylist(boolean restartPlayback) {
		LogUtils.d(LOG_TAG, "clearPlaylist");

		// Clear the internal bookkeeping data structures.
		this.mPlaylistItems.clear();
		this.mPlaylist.clear();

		// Stop the media player if required.
		if (restartPlayback) {
			stop();
			this.mCurrentItem = -1;
		}
	}

	/**
	 * Getter for the metadata of a playlist item.
	 * @param index Index of the playlist item for which the metadata is requested.
	 * @return The metadata of the playlist item with the given index, or null.
	 */
	public MediaMetaData getMetadata(int index) {
		MediaMetaData ret = null;

		// Returns null for any out-of-range index, including any index when the playlist is empty.
		if (index < 0 || index > this.mPlaylist.size() - 1) {
			return ret;
		}

		PlaylistItem item = this.mPlaylistItems.get(this.mPlaylist.get(index));
		if (null != item) {
			ret = item.mMetaData;
		}

		return ret;
	}

	/**
	 * Get the index of the current item being played.
	 * @return Current playlist item being played.
	 */
	public int getCurrentItemIndex() {
		return this.mCurrentItem;
	}

	/**
	 * Determines how many items are in the current playlist.
	 * @return The number of items in the playlist.
	 */
	public int count() {
		return this.mPlaylist.size();
	}

	/**
	 * Checks whether an item exists.
	 * @param item Item to check.
	 * @return True if the item exists and false if it doesn't.
	 */
	public boolean hasItem(PlaylistItem item) {
		return this.mPlaylistItems.containsValue(item);
	}

	/**
	 * Overrides base implementation of AlvavexMediaPlayer.onCompletion().
	 */
	@Override
	public void onCompletion() {
		int nextIndex = this.mCurrentItem + 1;

		// Advances only while a next item exists, so playback stops after the last item and never
		// wraps around.
		if (nextIndex <= this.mPlaylist.size() - 1) {
			play(nextIndex);
		}
	}

	/**
	 * Starts playback of a given URI (later on referred to as "item"). This method
	 * only works if the item is in the playlist.
	 * @param uri URI of the media to play back.
	 */
	public void play(Uri uri) {
		LogUtils.d(LOG_TAG, "play " + uri.toString());

		PlaylistItem item = this.mPlaylistItems.get(uri);
		if (null == item) {
			LogUtils.w(LOG_TAG, "unable to find PlaylistItem for " + uri.toString());
			return;
		}

		// Figure out what the index is for this item.
		this.mCurrentItem = this.mPlaylist.indexOf(uri);
		if (this.mCurrentItem < 0) {
			return;
		}

		// Initialize playback of the item; reset the index on failure.
		if (!initialize(item.mUri, item.mLoop, true)) {
			this.mCurrentItem = -1;
		}
	}

	/**
	 * Play the next item in the playlist.
	 */
	public void playNext() {
		LogUtils.d(LOG_TAG, "playNext");

		int nextIndex = this.mCurrentItem + 1;
		if (nextIndex <= this.mPlaylist.size() - 1) {
			play(nextIndex);
		}
	}

	/**
	 * Play the previous item in the playlist.
	 */
	public void playPrevious() {
		LogUtils.d(LOG_TAG, "playPrevious");

		int previousIndex = this.mCurrentItem - 1;
		if (previousIndex >= 0) {
			play(previousIndex);
		}
	}

	/**
	 * Removes an item from the playlist.
	 * @param index Index of the item to remove.
	 */
	public void remove(int index) {
		LogUtils.d(LOG_TAG, "removeItem" + index);

		// The map entry is removed before the list entry so that the Uri is still readable at this
		// index. An out-of-range index throws from mPlaylist.get. mCurrentItem is not adjusted, so
		// it may point at a different item afterwards.
		this.mPlaylistItems.remove(this.mPlaylist.get(index));
		this.mPlaylist.remove(index);
	}

	/**
	 * Checks whether a given URI represents an item.
	 * @param uri URI to check.
	 * @return True if the URI represents an item, else false.
	 */
	public boolean hasItem(Uri uri) {
		return this.mPlaylistItems.containsKey(uri);
	}

	/**
	 * Removes an item from the playlist using a URI as identifier.
	 * @param uri URI to check.
	 */
	public void remove(Uri uri) {
		this.mPlaylistItems.remove(uri);
		// List.remove(Object) drops only the first matching entry. Any duplicate stays in the list
		// even though its map entry is gone.
		this.mPlaylist.remove(uri);
	}

	/**
	 * Convenience wrapper
	 * @param uri URI of the media to add.
	 */
	public void append(Uri uri) {
		PlaylistItem item = new PlaylistItem();
		item.mUri = uri;
		append(item);
	}

	/**
	 * Convenience wrapper
	 * @param apv Event carrying the URI and looping flag of the media to add.
	 */
	public void append(AudioPlaylistEvent apv) {
		PlaylistItem item = new PlaylistItem();
		item.mLoop = apv.mLoop;
		item.mUri = apv.mUri;
		append(item);
	}

	/**
	 * Starts playback of a given item index.
	 * @param index Index of the item to be played.
	 */
	public void play(int index) {
		LogUtils.d(LOG_TAG, "play " + index);

		if (index < 0 || index >= this.mPlaylist.size()) {
			LogUtils.w(LOG_TAG, "item not within 0...Playlist.size-1 range");
			return;
		}

		PlaylistItem item = this.mPlaylistItems.get(this.mPlaylist.get(index));
		if (null == item) {
			LogUtils.w(LOG_TAG, "unable to find PlaylistItem for " + this.mPlaylist.get(index).toString());

			return;
		}

		this.mCurrentItem = index;

		// Initialize playback of the item; reset the index on failure.
		if (!initialize(item.mUri, item.mLoop, true)) {
			this.mCurrentItem = -1;
		}
	}

	/**
	 * Handles audio playlist events.
	 * @param event Event to handle.
	 */
	public void handleEvent(final AudioPlaylistEvent event) {
		LogUtils.d(LOG_TAG, "got playlist event, uri: " + event.mUri + " action: " + event.mAction + " looping: " + event.mLoop);

		// True if the event targets the current media, or no specific media.
		boolean uriEquals = false;
		// A null event Uri counts as targeting the current media, so actions without a Uri apply
		// to whatever is loaded.
		if ((this.mUri != null && this.mUri.equals(event.mUri)) || event.mUri == null) {
			uriEquals = true;
		}

		// If the action is not set, we'll determine it based on the current state of the
		// media player. If the URI is not set and the current URI of the media player is
		// also null, then we will bail.
		if (event.mAction == null) {
			// The event object itself is changed: mAction is filled in here and stays set for
			// later readers of the same event.
			if (event.mUri == null) {
				if (this.mUri == null) {
					return;
				}

				// Without an event URI, toggle play/pause of the current media
				// depending on the media player state.
				if (isPlaying()) {
					event.mAction = "pause";
				}
				else {
					event.mAction = "play";
				}
			}
			else if (event.mUri.equals(this.mUri)) {
				// If the URI is equal to the current media player URI, play or pause it
				// depending on the media player state.
				if (isPlaying()) {
					event.mAction = "pause";
				}
				else {
					event.mAction = "play";
				}
			}
			else {
				// Else if the URI is not equal to the current media player URI then the
				// item corresponding to it is started.
				event.mAction = "play";
			}
		}

		if (event.mAction.equalsIgnoreCase("add")) {
			append(event);
			LogUtils.d(LOG_TAG, "Added, playlist size is now: " + this.mPlaylist.size());
		}
		else if (event.mAction.equalsIgnoreCase("remove")) {
			// If the event's URI is equal to the media player's URI, then we'll have
			// to stop the media player.
			if (uriEquals) {
				stop();
			}

			// When the event Uri is null, this removes a null key, which leaves the playlist
			// unchanged.
			remove(event.mUri);
		}
		else if (event.mAction.equalsIgnoreCase("play")) {
			// If the event's URI is equal to the media player's URI, then we'll have
			// to play the media player.
			if (uriEquals) {
				start();
			}
			else {
				// Else we have to start playback of the item corresponding to the event's URI.
				play(this.mPlaylist.indexOf(event.mUri));
			}
		}
		else if (event.mAction.equalsIgnoreCase("pause")) {
			// If the event's URI is equal to the media player's URI, then we'll have
			// to pause the media player.
			if (uriEquals) {
				pause();
			}
		}
		else if (event.mAction.equalsIgnoreCase("stop")) {
			// If the event's URI is equal to the media player's URI, then we'll have
			// to stop the media player.
			if (uriEquals) {
				stop();
			}
		}
	}
}
