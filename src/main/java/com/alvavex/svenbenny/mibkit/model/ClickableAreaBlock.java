/*
 * Represents one tappable rectangle on a page: it stores scaled and unscaled position and size, a
 * link Uri inherited from AbstractBlockItem, share targets and analytics ids, and carries most of
 * these through a Parcel. getView builds a plain view that, for the Tap trigger only, flashes a
 * highlight and calls trigger after a short delay. trigger picks one action from the Uri and the
 * share fields, such as opening a local or remote PDF, a web page, a share chooser, a download or
 * a preview screen, and then logs it through saveAnalyticsEvents or checkAnalyticsEvent and an
 * EventBus event. trigger reads the fields when it runs, so values set after getView still take
 * effect.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.activities.PDFViewActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton;
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState;
import com.alvavex.svenbenny.mibkit.utils.LinkUtil;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Parcelable through writeToParcel, readFromParcel and CREATOR; the write and read field lists
 * must stay in the same order.
 */
public class ClickableAreaBlock extends AbstractBlockItem {

	/**
	 * Parsed case-insensitively by getClickableAreaTriggerFromString; only Tap makes getView
	 * attach click and long-click listeners, and the other values leave the view inert.
	 */
	public enum ClickableAreaTrigger {
		None, Tap, Visible, Hidden
	}

	/**
	 * Chooses where trigger opens links: INTERNAL uses in-app activities, while EXTERNAL, and also
	 * a null type, fall through to ACTION_VIEW intents.
	 */
	public enum ClickableAreaType {
		INTERNAL, EXTERNAL
	}

	private String mId;
	/**
	 * Scaled and unscaled geometry are stored side by side; this class only stores and parcels
	 * them and never derives one from the other.
	 */
	private int mX;
	private int mY;
	private int mHeight;
	private int mWidth;
	private int mXWithoutScaling;
	private int mYWithoutScaling;
	private int mHeightWithoutScaling;
	private int mWidthWithoutScaling;
	/**
	 * Null after the default constructor, which gives a view with no listeners.
	 */
	private ClickableAreaTrigger mTrigger;
	private ClickableAreaType mClickableAreaType;
	/**
	 * Zero means no highlight: the click handler skips the colour animation when this is 0.
	 */
	private int mHighlightColor;
	/**
	 * Passed into WebViewActivity bundles; nothing else here reads it.
	 */
	private boolean mAllowExternalBrowser;
	/**
	 * Used only to derive the issue id for analytics rows. Like mVerticalId, mVerticalAssetPath
	 * and mShareFile, it is not written to the parcel, so it is null after a parcel round trip
	 * until set again.
	 */
	private String mMibPath;
	private String mVerticalId;
	/**
	 * Prefix joined to relative file names (mShareFile, mCustomSharePath) by plain string
	 * concatenation, so it needs its own trailing separator.
	 */
	private String mVerticalAssetPath;
	/**
	 * Share targets are read only when the Uri string is empty; a non-empty mShareUrl takes
	 * precedence over this file.
	 */
	private String mShareFile;
	private String mShareUrl;
	/**
	 * Switches share actions from system share choosers to in-app preview screens or downloads.
	 */
	private boolean mPreview;
	private String mIssueGuid;
	/**
	 * Read only when LinkUtil cannot handle the Uri and reports link type 12.
	 */
	private String mCustomSharePath;



	/**
	 * mTrigger, mIssueGuid and the path and share-file fields are left at null here.
	 */
	public ClickableAreaBlock() {
		this.mClickableAreaType = null;
		this.mAllowExternalBrowser = false;
		this.mPreview = false;
		this.mX = 0;
		this.mY = 0;
		this.mXWithoutScaling = 0;
		this.mYWithoutScaling = 0;
		this.mHeight = 0;
		this.mWidth = 0;
		this.mHeightWithoutScaling = 0;
		this.mWidthWithoutScaling = 0;
		this.mHighlightColor = 0;
		this.mId = null;
		this.mCustomSharePath = null;
		this.mShareUrl = null;
	}

	/**
	 * Runs one ArgbEvaluator animation between the two colours, reusing a single ColorDrawable and
	 * setting it as the view background on each frame. A negative duration keeps the animator's
	 * default duration; getView calls this with the highlight colour fading to fully transparent
	 * over 2000 ms.
	 */
	public static void animateBetweenColors(View view, int colorFrom,
	                                        int colorTo, int duration) {
		ValueAnimator valueAnimator = ValueAnimator.ofObject(
				new ArgbEvaluator(), colorFrom, colorTo);
		final ColorDrawable colorDrawable = new ColorDrawable(colorFrom);
		valueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						// ofObject delivers the animated value as a boxed Integer, hence the cast.
						colorDrawable.setColor((int) animator
								.getAnimatedValue());
						view.setBackgroundDrawable(colorDrawable);
					}
				});

		if (duration >= 0) {
			valueAnimator.setDuration(duration);
		}

		valueAnimator.start();
	}

	/**
	 * Case-insensitive, so "TAP" and "tap" both give Tap; null or any other word returns null
	 * rather than throwing.
	 */
	public static ClickableAreaTrigger getClickableAreaTriggerFromString(String triggerString) {
		if (triggerString != null) {
			if (triggerString.equalsIgnoreCase("none")) {
				return ClickableAreaTrigger.None;
			} else if (triggerString.equalsIgnoreCase("tap")) {
				return ClickableAreaTrigger.Tap;
			} else if (triggerString.equalsIgnoreCase("visible")) {
				return ClickableAreaTrigger.Visible;
			} else if (triggerString.equalsIgnoreCase("hidden")) {
				return ClickableAreaTrigger.Hidden;
			}
		}
		return null;
	}

	/**
	 * Parses the string as an integer: "0" yields INTERNAL and any other number, such as "1" or
	 * "-3", yields EXTERNAL. Null returns null, while a non-numeric string makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public static ClickableAreaType getClickableAreaTypeFromString(String typeString) {
		if (typeString != null) {
			if (Integer.valueOf(typeString) == 0) {
				return ClickableAreaType.INTERNAL;
			} else {
				return ClickableAreaType.EXTERNAL;
			}
		}
		return null;
	}

	/**
	 * Records at most one VerticalEvents row, chosen by Uri scheme: "internal" logs the internal
	 * event id, the six listed communication schemes log the external one, and any other scheme,
	 * such as http, records nothing here.
	 */
	private void checkAnalyticsEvent(Context context) {
		if ((mUri != null) && (mUri.getScheme() != null)) {
			if (mUri.getScheme().equalsIgnoreCase("internal")) {
				VerticalEvents verticalEvents = new VerticalEvents();

				AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();
				verticalEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Internal clickable area"));
				// The URL column is filled from mShareUrl, not from the Uri, and stays unset when
				// no share URL exists.
				if(getShareUrl() != null) {
					verticalEvents.setUrl(mShareUrl);
				}
				verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(getMibPath()));
				verticalEvents.setVertical_id(getVerticalId());
				PushEventInDB.getInstance().insertInDB(context, verticalEvents);

			} else if (mUri.getScheme().equalsIgnoreCase("mailto")
					|| mUri.getScheme().equalsIgnoreCase("youtube")
					|| mUri.getScheme().equalsIgnoreCase("tel")
					|| mUri.getScheme().equalsIgnoreCase("sms")
					|| mUri.getScheme().equalsIgnoreCase("share")
					|| mUri.getScheme().equalsIgnoreCase("trigger")) {
				VerticalEvents verticalEvents = new VerticalEvents();

				AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();
				verticalEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("External clickable area"));

				if(getShareUrl() != null) {
					verticalEvents.setUrl(mShareUrl);
				}

				verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(getMibPath()));
				verticalEvents.setVertical_id(getVerticalId());
				PushEventInDB.getInstance().insertInDB(context, verticalEvents);
			}
		}
	}



	/**
	 * Builds a new view on each call; no position, size or layout params are applied here, so the
	 * caller lays it out from the getters.
	 */
	@Override
	public View getView(final Context context) {

		final ClickableAreaView clickableAreaView = new ClickableAreaView(context);

		// When LogUtils.LOG is on, areas are tinted so their bounds show on screen.
		if (LogUtils.LOG) {
			clickableAreaView.setBackgroundColor(0x22ff0000); // translucent red
		}



		// Only Tap areas react to touch; Visible, Hidden, None and null leave the view without
		// listeners.
		if (mTrigger == ClickableAreaTrigger.Tap) {
			clickableAreaView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The highlight fades from the configured colour to transparent over 2000 ms.
					if (getHighlightColor() != 0) {
						animateBetweenColors(v, getHighlightColor(),
								0x00000000, 2000);
					}

					// trigger runs 200 ms later on the thread that created the Handler, the UI
					// thread for click callbacks, so the highlight animation starts before trigger
					// launches any activity.
					final Handler handler2 = new Handler();
					handler2.postDelayed(() -> trigger(context), 200);
				}
			});

			clickableAreaView
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// Returning true consumes the long press, so the click listener does
							// not fire as well; the press is only announced on the EventBus.
							EventBus.getDefault().post(new LongPressEvent());
							return true;
						}

					});
		}

		return clickableAreaView;
	}

	private Uri getFileUri(Context context, Uri uri, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context, context.getPackageName()
					+ ".provider", file);
		} else {
			return uri;
		}
	}

	/**
	 * Wraps the intent in a system chooser titled iTitle; setFlags replaces the chooser's flags
	 * with NEW_TASK so it can be started from a Context that is not an activity.
	 */
	private Intent intentInfo(Intent intent, String iTitle) {
		Intent intentItem = Intent.createChooser(intent, iTitle);
		intentItem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intentItem;
	}

	/**
	 * Must read in exactly the order writeToParcel writes: the Uri, the two enums as a presence
	 * byte followed by the constant name, two booleans as bytes, eight ints, the id, the colour,
	 * then three strings. If an enum constant is renamed, valueOf throws on parcels that hold the
	 * old name.
	 */
	private void readFromParcel(Parcel in) {
		mUri = in.readParcelable(Uri.class.getClassLoader());
		mClickableAreaType = (in.readByte() > 0 ? ClickableAreaType
				.valueOf(in.readString()) : null);
		mTrigger = (in.readByte() > 0 ? ClickableAreaTrigger.valueOf(in
				.readString()) : null);
		mAllowExternalBrowser = in.readByte() > 0;
		mPreview = in.readByte() > 0;
		mX = in.readInt();
		mY = in.readInt();
		mXWithoutScaling = in.readInt();
		mYWithoutScaling = in.readInt();
		mHeight = in.readInt();
		mWidth = in.readInt();
		mHeightWithoutScaling = in.readInt();
		mWidthWithoutScaling = in.readInt();
		mId = in.readString();
		mHighlightColor = in.readInt();
		mIssueGuid = in.readString();
		mCustomSharePath = in.readString();
		mShareUrl = in.readString();
	}

	/**
	 * Inserts one VerticalEvents row; linkType selects the external event id and mediaType the
	 * internal one. With both true the internal id wins because it is set last, and with both
	 * false the row is inserted with no event id; the calls in trigger pass exactly one true.
	 */
	private void saveAnalyticsEvents(Context context, boolean linkType, boolean mediaType) {
		VerticalEvents verticalEvents = new VerticalEvents();

		AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();
		if(linkType) {
			verticalEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("External clickable area"));
		}
		if(mediaType) {
			verticalEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Internal clickable area"));
		}
		if(getShareUrl() != null) {
			verticalEvents.setUrl(getShareUrl());
		}

		verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(getMibPath()));
		verticalEvents.setVertical_id(getVerticalId());
		PushEventInDB.getInstance().insertInDB(context, verticalEvents);
	}

	private void shareFile(Context context, String filePath) {
		File file = new File(filePath);
		Uri path = Uri.fromFile(file);

		String mimeType = URLConnection.guessContentTypeFromName(filePath);
		boolean isImage = (mimeType != null && mimeType.startsWith("image"));
		boolean isVideo = (mimeType != null && mimeType.startsWith("video"));
		boolean isAudio = (mimeType != null && mimeType.startsWith("audio"));
		// PDF is matched by suffix and tested first, so a PDF never reaches the other branches.
		boolean isPdf = (mimeType != null && mimeType.endsWith("pdf"));
		// Emails, Bluetooth, and others
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Read permission lets the receiving app open the FileProvider Uri; NEW_TASK is set
		// because the Context may not be an activity.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (isPdf) {
			intent.setType("application/pdf");
			// Add the attachment by specifying a reference to our custom
			// ContentProvider and the specific file of interest
			intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Content");
			intent.putExtra(Intent.EXTRA_STREAM,
					getFileUri(context, path, file));
			context.startActivity(intentInfo(intent, "Share Pdf using..."));
		} else if (isVideo) {
			intent.setType("video/*");
			intent.putExtra(Intent.EXTRA_STREAM,
					getFileUri(context, path, file));
			context.startActivity(intentInfo(intent, "Share Video using..."));
		} else if (isAudio) {
			intent.setType("audio/*");
			intent.putExtra(Intent.EXTRA_STREAM,
					getFileUri(context, path, file));
			context.startActivity(intentInfo(intent, "Share Audio using..."));
		} else if (isImage) {
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM,
					getFileUri(context, path, file));
			context.startActivity(intentInfo(intent, "Share Image using..."));
		} else {
			intent.setType("file/*");
			intent.putExtra(Intent.EXTRA_STREAM,
					getFileUri(context, path, file));
			context.startActivity(intentInfo(intent, "Share File using..."));
		}
	}

	/**
	 * Text logged by trigger; a null type prints as "external" because only INTERNAL is tested.
	 */
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(""
				+ "["
				+ "type: "
				+ (mClickableAreaType == ClickableAreaType.INTERNAL ? "internal], "
				: "external], "));
		stringBuilder.append(""
				+ "allowExternalBrowser: "
				+ mAllowExternalBrowser
				+ ", "
				+ "preview: "
				+ mPreview
				+ ", "
				+ "shareUrl: "
				+ mShareUrl
				+ ", "
				+ "x: "
				+ mX
				+ ", "
				+ "y: "
				+ mY
				+ ", "
				+ "height: "
				+ mHeight
				+ ", "
				+ "width: "
				+ mWidth
				+ ", "
				+ "xWithoutScaling: "
				+ mXWithoutScaling
				+ ", "
				+ "yWithoutScaling: "
				+ mYWithoutScaling
				+ ", "
				+ "heightWithoutScaling: "
				+ mHeightWithoutScaling
				+ ", "
				+ "widthWithoutScaling: "
				+ mWidthWithoutScaling
				+ ", "
				+ "uri: "
				+ mUri
				+ ", "
				+ "trigger: "
				+ mTrigger
				+ ", "
				+ "highlightColor: "
				+ mHighlightColor);

		return stringBuilder.toString();
	}

	/**
	 * Performs the area's action. It first checks the shared trigger-action state and may stop
	 * there. It then dispatches on the inherited Uri: mailto links, existing local PDFs, an empty
	 * Uri meaning share mShareUrl or mShareFile, and everything else through LinkUtil with
	 * fallbacks by link type. Most branches record an analytics row and several also post an
	 * AnalyticsEvent on the EventBus.
	 */
	public void trigger(Context context) {
		LogUtils.d("ClickableArea", "I was triggered! " + this.toString());

		// The returned instance is discarded; the static getters below are read afterwards.
		ClickableAreaTriggerActionState.getInstance(context);
		// Returns with no action when the stored name and value are both non-empty and differ, the
		// read value is not 1 and the help state is not 1; if any one of these fails, the click
		// goes ahead.
		if (ClickableAreaTriggerActionState.getName() != null && !TextUtils.isEmpty(ClickableAreaTriggerActionState.getName()) && ClickableAreaTriggerActionState.getName().length() > 0 &&
				ClickableAreaTriggerActionState.getValue() != null && !TextUtils.isEmpty(ClickableAreaTriggerActionState.getValue()) && ClickableAreaTriggerActionState.getValue().length() > 0 &&
				!ClickableAreaTriggerActionState.getName().equals(ClickableAreaTriggerActionState.getValue()) &&
				ClickableAreaTriggerActionState.getReadValue() != 1 && CheckHelpMibStateSingleton.Instance().getState() != 1) {
			return;
		}
		
		if(mUri != null) {
			// mailto links go straight to LinkUtil and are logged by scheme, skipping all file and
			// share handling.
			if(mUri.toString().startsWith("mailto")) {
				LinkUtil.handle(mUri, context);
				checkAnalyticsEvent(context);
			} else {
				File file;
				// Opaque Uris have no path, so file stays null and the local-PDF branch below is
				// skipped.
				if(mUri.getPath() != null) {
					file = new File(mUri.getPath());
				} else {
					file = null;
				}

				// Opens an existing local PDF through a chooser; because of the exists check, a
				// missing file falls through to the later branches.
				if (MIBUtils.getUrlWithoutParameters(mUri.toString()).endsWith(".pdf")
						&& (!mUri.toString().startsWith("http") || !mUri.toString().startsWith("https"))
						&& file != null && file.exists()) {

					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// getFileUri turns the file into a FileProvider Uri on Android N and
						// later.
						intent.setDataAndType(getFileUri(context, Uri.fromFile(file), file), "application/pdf");
						intent.addFlags(0x01000000);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Intent intent1 = Intent.createChooser(intent, "Open File");
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent1);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "Please install PDF reader.", Toast.LENGTH_LONG).show();
					}

				} else if (TextUtils.isEmpty(mUri.toString())) {
						/** start share content **/

					if(getShareUrl() != null && !TextUtils.isEmpty(getShareUrl()) && getShareUrl().length() > 0) {
						if(URLUtil.isValidUrl(getShareUrl())) {
							// The extension is the text after the last dot of the string returned
							// by getUrlWithoutParameters; with no dot, lastIndexOf gives -1, so
							// the substring starts at 0 and the whole string is used.
							String extension = MIBUtils.getUrlWithoutParameters(getShareUrl()).substring(MIBUtils.getUrlWithoutParameters(getShareUrl()).lastIndexOf(".") + 1);
							if(extension.equals("pdf")) {
								// Outside preview the PDF link itself is shared as plain text; in
								// preview the file is downloaded instead.
								if (!isPreview() && !mUri.toString().startsWith("http") && !mUri.toString().startsWith("https")) {
									Intent share = new Intent(android.content.Intent.ACTION_SEND);
									share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									share.setType("text/plain");
									share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
									share.putExtra(android.content.Intent.EXTRA_TEXT, mShareUrl);
									Intent intentItem = Intent.createChooser(share, "Share URL using...");
									intentItem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intentItem);
									saveAnalyticsEvents(context, true, false);
								} else {
									// The file name is the text after the last slash of the raw
									// share URL, including any query string.
									String fileName = getShareUrl().substring(getShareUrl().lastIndexOf('/') + 1, getShareUrl().length());
									String targetPath;

									// Downloads go to the app's external Downloads directory,
									// under share_pdf.
									targetPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/" + fileName;


									File targetFile = new File(targetPath);
									// If the file already exists, its whole parent directory
									// (share_pdf) is deleted, which removes every earlier download
									// before the new one starts; a failed delete is only logged.
									if (targetFile.exists()) {
										String path = FilenameUtils.getPath(targetFile.getPath());
										File checkTargetPathDirExists = new File(path);

										if (checkTargetPathDirExists.exists()) {


											try {
												FileUtils.deleteDirectory(checkTargetPathDirExists);
											} catch (IOException e) {
												e.printStackTrace();
												LogUtils.e("ClickableArea", e.getMessage());
											}
										}
									}


									// The downloader is started with startActivity and gets the
									// target path and source URL in its bundle.
									Intent downloadFileService = new Intent(context, AlvaVexDownloadFile.class);
									// Only the target path goes through getUrlWithoutParameters;
									// the source keeps the full URL.
									String target = MIBUtils.getUrlWithoutParameters(targetFile.getPath());
									String source = getShareUrl();
									downloadFileService.putExtras(AlvaVexDownloadFile.createBundle(target, source));
									downloadFileService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									context.startActivity(downloadFileService);
									saveAnalyticsEvents(context, false, true);
								}

							} else {
								// Non-PDF share URLs open in WebViewActivity during preview;
								// otherwise they are offered as plain text through a chooser.
								if(isPreview())	{
									Intent i = new Intent(context, WebViewActivity.class);
									i.putExtras(WebViewActivity.createBundle(getShareUrl(), mAllowExternalBrowser, true));
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(i);

									saveAnalyticsEvents(context, false, true);
								} else {
									Intent share = new Intent(android.content.Intent.ACTION_SEND);
									share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									share.setType("text/plain");
									share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing Link");
									share.putExtra(android.content.Intent.EXTRA_TEXT, mShareUrl);
									Intent intentItem = Intent.createChooser(share, "Share URL using...");
									intentItem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intentItem);
									saveAnalyticsEvents(context, true, false);
								}
							}
						}

						// Posted for any non-empty share URL, even one URLUtil rejects, after the
						// share action above.
						AnalyticsEvent event = new AnalyticsEvent();
						event.mEventDescription = "Link Area";
						event.mParameters.put("issue", mIssueGuid);
						event.mParameters.put("link", getShareUrl());
						EventBus.getDefault().post(event);

					} else {
						// Used only when no share URL is set; the path is the vertical asset path
						// with the share file name appended.
						if(getShareFile() != null && !TextUtils.isEmpty(getShareFile()) && getShareFile().length() > 0) {
							String sharingFile = getPathToVerticalAssets() + getShareFile();
							if(isPreview())	{
								Intent i = new Intent(context, AlvaVexSharePreviewActivity.class);
								i.putExtras(AlvaVexSharePreviewActivity.createBundle(sharingFile, null));
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(i);

								saveAnalyticsEvents(context, false, true);
							} else {
								// shareFile picks the MIME type and wraps the path in a
								// FileProvider Uri.
								shareFile(context, sharingFile);
								saveAnalyticsEvents(context, true, false);
							}
						}
					}
				} else {
					// LinkUtil gets the first try; scheme analytics are recorded whether or not it
					// handled the link.
					boolean usedClickableAreaLink = LinkUtil.handle(mUri, context);
					checkAnalyticsEvent(context);

					if (!usedClickableAreaLink) {
						// LinkUtil could not handle the link itself
						int linkType = LinkUtil.getType(mUri);
						if(linkType == 6 || linkType == 7) {
							// Remote PDFs: INTERNAL areas use PDFViewActivity with the asset path,
							// other areas an ACTION_VIEW intent aimed at a particular viewer.
							if (MIBUtils.getUrlWithoutParameters(mUri.toString()).endsWith(".pdf") && (
									mUri.toString().startsWith("http") || mUri.toString().startsWith("https"))) {

								Intent i;
								String packageName = null;


								if (mClickableAreaType == ClickableAreaType.INTERNAL) {
									i = new Intent(context, PDFViewActivity.class);
									i.putExtras(PDFViewActivity.createBundle(mUri.toString(), getPathToVerticalAssets()));
									saveAnalyticsEvents(context, false, true);
								} else {
									i = new Intent(Intent.ACTION_VIEW, mUri);

										// For type 6 the intent is pinned to a fixed viewer
										// component only when isAppInstalled finds its package;
										// otherwise any app may take it.
										if (linkType == 6) {
											if(isAppInstalled(context, "com.google.android.apps.docs")) {
												i.setComponent(ComponentName.unflattenFromString("com.google.android.apps.docs/com.google.android.apps.viewer.PdfViewerActivity"));
											}
											i.addFlags(0x01000000);
											saveAnalyticsEvents(context, true, false);
										} else {

											// Type 7 pins a fixed browser package and records it
											// in packageName so the launch below can retry.
											i = new Intent(Intent.ACTION_VIEW, mUri);
											packageName = "com.android.chrome";

											i.setPackage("com.android.chrome");
											i.addFlags(0x01000000);
											saveAnalyticsEvents(context, true, false);
										}

								}

								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								// Only a pinned package gets a retry: on ActivityNotFoundException
								// the package is swapped for another one when MIBUtils.isKindle()
								// is true, or cleared so the system picks any handler.
								if (packageName != null) {
									try {
										context.startActivity(i);
									} catch (ActivityNotFoundException e) {
										if (MIBUtils.isKindle()) {
											i.setPackage("com.amazon.cloud9");
											context.startActivity(i);
										} else {
											i.setPackage(null);
											context.startActivity(i);
										}
									}
								} else {
									context.startActivity(i);
								}

							} else {
								// Other links of type 6 or 7: INTERNAL areas stay in the app, with
								// PDFs in PDFViewActivity and anything else in WebViewActivity
								// using mAllowExternalBrowser; other areas hand the Uri to the
								// system with ACTION_VIEW.
								Intent i;

								if (mClickableAreaType == ClickableAreaType.INTERNAL) {


									if (MIBUtils.getUrlWithoutParameters(mUri.toString()).endsWith(".pdf")) {
										i = new Intent(context, PDFViewActivity.class);
										if(mUri.toString().startsWith("http") && mUri.toString().startsWith("https")) {
											i.putExtras(PDFViewActivity.createBundle(mUri.toString(), true));
										} else {
											i.putExtras(PDFViewActivity.createBundle(mUri.toString()));
										}

									} else {
										i = new Intent(context, WebViewActivity.class);
										i.putExtras(WebViewActivity.createBundle(mUri.toString(), mAllowExternalBrowser, false));
									}

									saveAnalyticsEvents(context, false, true);
								} else {
									i = new Intent(Intent.ACTION_VIEW, mUri);

									i.addFlags(0x01000000);

									saveAnalyticsEvents(context, true, false);
								}

								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(i);
							}
						}

						// Type 12 with a custom share path: a valid URL ending in pdf is
						// downloaded into share_pdf the same way as in the share-URL case, while a
						// relative path ending in pdf opens the preview screen from the vertical
						// assets. Non-PDF paths do nothing.
						if(linkType == 12 && mCustomSharePath != null && !TextUtils.isEmpty(mCustomSharePath) && mCustomSharePath.length() > 0) {
							if(URLUtil.isValidUrl(mCustomSharePath)) {
								// For example, ".../files/doc.pdf" gives the file name "doc.pdf"
								// and the extension "pdf".
								String fileName = mCustomSharePath.substring(mCustomSharePath.lastIndexOf('/') + 1, mCustomSharePath.length());
								String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
								String newTargetPath;
								if (extension.equals("pdf")) {
									newTargetPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/" + fileName;


									File targetFile = new File(newTargetPath);
									if (targetFile.exists()) {
										String path = FilenameUtils.getPath(targetFile.getPath());
										File checkTargetPathDirExists = new File(path);

										if (checkTargetPathDirExists.exists()) {


											try {
												FileUtils.deleteDirectory(checkTargetPathDirExists);
											} catch (IOException e) {
												e.printStackTrace();
												LogUtils.e("ClickableArea", e.getMessage());
											}
										}
									}

									Intent downloadFileService = new Intent(context, AlvaVexDownloadFile.class);
									// Unlike the share-URL case, the target path is passed on as
									// is.
									String target = targetFile.getPath();
									String source = mCustomSharePath;
									downloadFileService.putExtras(AlvaVexDownloadFile.createBundle(target, source));
									downloadFileService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									context.startActivity(downloadFileService);
									saveAnalyticsEvents(context, false, true);
								}
							} else {
								String extension = mCustomSharePath.substring(mCustomSharePath.lastIndexOf(".") + 1);
								if(extension.equals("pdf")) {
									Intent activity = new Intent(context, AlvaVexSharePreviewActivity.class);
									activity.putExtras(AlvaVexSharePreviewActivity.createBundle(getPathToVerticalAssets() + mCustomSharePath, null));
									activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(activity);

									saveAnalyticsEvents(context, false , true);
								}
							}
						}
					} else if (MIBUtils.getUrlWithoutParameters(mUri.toString()).endsWith(".html") || MIBUtils.getUrlWithoutParameters(mUri.toString()).endsWith(".htm")) {
						Intent i = new Intent(context, WebViewActivity.class) ;
						i.putExtras(WebViewActivity.createBundle(mUri.toString(), false, false, true));
						i.addFlags(0x10000000);
						context.startActivity(i);

						saveAnalyticsEvents(context, false, true);
					}

					// Every Uri that reaches this branch is reported as a Link Area event with the
					// issue guid and the Uri text.
					AnalyticsEvent event = new AnalyticsEvent();
					event.mEventDescription = "Link Area";
					event.mParameters.put("issue", mIssueGuid);
					event.mParameters.put("link", mUri.toString());
					EventBus.getDefault().post(event);
				}
			}
		}
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public ClickableAreaType getClickableAreaType() {
		return mClickableAreaType;
	}

	public String getCustomSharePath() {
		return mCustomSharePath;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getHeightWithoutScaling() {
		return mHeightWithoutScaling;
	}

	public int getHighlightColor() {
		return mHighlightColor;
	}

	public String getId() {
		return mId;
	}

	public String getMibPath(){
		return mMibPath;
	}

	public String getPathToVerticalAssets() {
		return mVerticalAssetPath;
	}

	public String getShareFile() {
		return mShareFile;
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	public ClickableAreaTrigger getTrigger() {
		return mTrigger;
	}

	public String getVerticalId(){
		return mVerticalId;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getWidthWithoutScaling() {
		return mWidthWithoutScaling;
	}

	public int getX() {
		return mX;
	}

	public int getXWithoutScaling() {
		return mXWithoutScaling;
	}

	public int getY() {
		return mY;
	}

	public int getYWithoutScaling() {
		return mYWithoutScaling;
	}

	public boolean isAllowExternalBrowser() {
		return mAllowExternalBrowser;
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an unknown package, which becomes false;
	 * on Android 11 and later, packages hidden by package visibility rules also report false.
	 */
	public boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public boolean isPreview() {
		return mPreview;
	}

	public void setAllowExternalBrowser(boolean mAllowExternalBrowser) {
		this.mAllowExternalBrowser = mAllowExternalBrowser;
	}

	public void setClickableAreaType(ClickableAreaType mClickableAreaType) {
		this.mClickableAreaType = mClickableAreaType;
	}

	public void setCustomSharePath(String mCustomSharePath) {
		this.mCustomSharePath = mCustomSharePath;
	}

	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	public void setHeightWithoutScaling(int mHeightWithoutScaling) {
		this.mHeightWithoutScaling = mHeightWithoutScaling;
	}

	public void setHighlightColor(int mHighlightColor) {
		this.mHighlightColor = mHighlightColor;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public void setIssueGuid(String mIssueGuid) {
		this.mIssueGuid = mIssueGuid;
	}

	public void setMibPath(String mMibPath) {
		this.mMibPath = mMibPath;
	}

	public void setPathToVerticalAssets(String mVerticalAssetPath) {
		this.mVerticalAssetPath = mVerticalAssetPath;
	}

	public void setPreview(boolean mPreview) {
		this.mPreview = mPreview;
	}

	public void setShareFile(String mShareFile) {
		this.mShareFile = mShareFile;
	}

	public void setShareUrl(String mShareUrl) {
		this.mShareUrl = mShareUrl;
	}

	public void setTrigger(ClickableAreaTrigger mTrigger) {
		this.mTrigger = mTrigger;
	}

	public void setVerticalId(String mVerticalId) {
		this.mVerticalId = mVerticalId;
	}

	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	public void setWidthWithoutScaling(int mWidthWithoutScaling) {
		this.mWidthWithoutScaling = mWidthWithoutScaling;
	}

	public void setX(int mX) {
		this.mX = mX;
	}

	public void setXWithoutScaling(int mXWithoutScaling) {
		this.mXWithoutScaling = mXWithoutScaling;
	}

	public void setY(int mY) {
		this.mY = mY;
	}

	public void setYWithoutScaling(int mYWithoutScaling) {
		this.mYWithoutScaling = mYWithoutScaling;
	}

	/**
	 * Writes fields in exactly the order readFromParcel reads them; MIBUtils.checkAndWriteEnum has
	 * to produce the presence byte and constant name that readFromParcel expects.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUri, flags);
		MIBUtils.checkAndWriteEnum(mClickableAreaType, dest);
		MIBUtils.checkAndWriteEnum(mTrigger, dest);
		dest.writeByte((byte) (mAllowExternalBrowser ? 1 : 0));
		dest.writeByte((byte) (mPreview ? 1 : 0));
		dest.writeInt(mX);
		dest.writeInt(mY);
		dest.writeInt(mXWithoutScaling);
		dest.writeInt(mYWithoutScaling);
		dest.writeInt(mHeight);
		dest.writeInt(mWidth);
		dest.writeInt(mHeightWithoutScaling);
		dest.writeInt(mWidthWithoutScaling);
		dest.writeString(mId);
		dest.writeInt(mHighlightColor);
		dest.writeString(mIssueGuid);
		dest.writeString(mCustomSharePath);
		dest.writeString(mShareUrl);
	}

	/**
	 * Inner, non-static class, so each view holds a reference to its enclosing block. The public
	 * context field is separate from View.getContext and no constructor sets it, so getViewContext
	 * returns null until setContext is called.
	 */
	public class ClickableAreaView extends View {
		public Context context;

		public Context getViewContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public ClickableAreaView(Context context) {
			this(context, null, 0);
		}

		public ClickableAreaView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		/**
		 * All constructors lead here; getView uses the one-argument form with no attributes.
		 */
		public ClickableAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		/**
		 * Delegates to View.callOnClick, which runs the Tap listener synchronously when one is
		 * set, so the highlight and delayed trigger follow as for a real tap.
		 */
		@Override
		public boolean callOnClick() {
			return super.callOnClick();
		}
	}

	/**
	 * Rebuilds blocks through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<ClickableAreaBlock> CREATOR = new Parcelable.Creator<ClickableAreaBlock>() {
		@Override
		public ClickableAreaBlock createFromParcel(Parcel source) {
			return new ClickableAreaBlock(source);
		}

		@Override
		public ClickableAreaBlock[] newArray(int size) {
			return new ClickableAreaBlock[size];
		}
	};

	/**
	 * Bypasses the public constructor's defaults; each parcelled field is read back, and the rest
	 * stay null or zero.
	 */
	private ClickableAreaBlock(Parcel in) {
		readFromParcel(in);
	}
}
