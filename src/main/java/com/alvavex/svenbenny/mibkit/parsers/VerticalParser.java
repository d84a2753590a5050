/*
 * Builds a Vertical model from a vertical XML file using Android's android.sax element listeners.
 * preParseVertical does a light first pass: it resets the block map and the overlay map for the
 * current help state, then returns a VerticalInfo holding the id, the taller of the summed tower
 * and deck heights, and the playlist media. parse resets the per-element pointers, sets the scale
 * factor and asset base paths, and scans the file text to detect a dual layout. It then wires one
 * listener tree per layout through prepareVertical and runs the SAX pass. During that pass each
 * start listener builds a model object into a static sCurrent* field, and the matching end
 * listener attaches it to the enclosing block, slideshow, slide, tower or deck.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.net.Uri;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Pair;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;
import com.alvavex.svenbenny.mibkit.utils.ViewIdGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * All parser state lives in static fields shared by every listener, and parse overwrites the
 * paths, scale and current-item fields on each call, so calls into this class must not overlap.
 * The sCurrent* fields only mean something while a SAX pass is running.
 */
public class VerticalParser {

	/**
	 * Tag passed to LogUtils.d, for example when parse reports a dual-layout vertical.
	 */
	public static final String LOG_TAG = "VerticalParser";

	/**
	 * sVerticalPath is the directory holding the vertical file and is the base for non-shared
	 * assets; sMibPath is the base for shared assets. sAtNx is derived from the vertical's device
	 * and mib version when the root element starts, and it is handed to
	 * MIBUtils.getCorrectImagePath for tower and deck images and PDFs. sIssueGuid is copied into
	 * every clickable-area and media item.
	 */
	public static String sVerticalPath, sAtNx, sIssueGuid, sMibPath;
	
	/**
	 * Multiplier that getScaledIntegerFromString applies to layout numbers. parse sets it to the
	 * caller's factor when scaled is true and to 1.0 otherwise; preParseVertical leaves it alone
	 * and reads heights unscaled.
	 */
	public static float sScaleFactor;

	/**
	 * Set when a tower transition element starts. It is cleared once a tower block with a hang
	 * offset of -1 ends and takes sCurrentTransition, so the transition goes to the first such
	 * block that ends after it, not necessarily the next block.
	 */
	public static boolean sTransitionFound;

	/**
	 * Block whose child items are being parsed. Every item end listener appends to its item list,
	 * and getActualBlockSize reads its size, margins and pinning, so a block start listener must
	 * set it before any child item ends.
	 */
	public static Block sCurrentBlock;
	/**
	 * Each of these holds the item built by the matching start listener until the end listener
	 * attaches it to sCurrentBlock, or to a slideshow for images.
	 */
	public static ImageBlock sCurrentImageBlock;
	public static PdfBlock sCurrentPdfBlock;
	public static ClickableAreaBlock sCurrentClickableAreaInfo;
	public static MediaBlock sCurrentMediaBlock;
	public static HtmlBlock sCurrentHtmlBlock;
	public static HtmlTextBlock sCurrentHtmlTextBlock;
	public static PopupInfo sCurrentPopupInfo;

	/**
	 * Slide being parsed. Deck block end listeners append to its block list, and the slide end
	 * listener adds it to the deck chosen by layout.
	 */
	public static Slide sCurrentSlide;
	/**
	 * Last transition read under a tower; it is only used while sTransitionFound is true.
	 */
	public static Transition sCurrentTransition;
	/**
	 * Slideshow that nested slideshow blocks are added to. It is set when a slideshow element
	 * starts and read by the nested block listener and by the slideshow's own end listener.
	 */
	public static SlideShowBlock sCurrentSlideShowBlock;
	
	/**
	 * Collects image paths from panorama img children between the panorama's start and end.
	 */
	public static PanoramaBlock sCurrentPanoramaBlock;
	
	/**
	 * Collects image paths from imagesequence img children between the sequence's start and end.
	 */
	public static ImageSequenceBlock sCurrentImageSequenceBlock;
	
	/**
	 * Built at ad start and appended to sCurrentBlock at ad end.
	 */
	public static AdBlock sCurrentAdBlock;
	
	/**
	 * Map from vertical id to the deck blocks seen under that vertical. Each preParseVertical call
	 * replaces it with an empty map, and deck block start listeners fill it during parse, so
	 * preParseVertical must run before parse reaches a deck block and before getOverlayBlocks is
	 * called with a non-null id.
	 */
	private static HashMap<String,ArrayList<Block>> mVerticalBlocks;
	/**
	 * Vertical id to overlay flag, one map for each CheckHelpMibStateSingleton state: 0 writes the
	 * main map and 1 writes the help map. preParseVertical replaces only the map of the current
	 * state, and handleVerticalAttributes writes to it only when it exists.
	 */
	private static HashMap<String, Boolean> mHasVerticalOverlays;
	private static HashMap<String, Boolean> mHasHelpVerticalOverlays;

	/**
	 * With File.separator "/" these are "/assets/", "/shared_assets/" and "/verticals/".
	 * getLocalAssetUri puts them between a base directory and a relative asset path, e.g.
	 * sVerticalPath + "/assets/" + "img/a.png".
	 */
	public static final String ASSETS_SEPARATOR = File.separator + "assets" + File.separator;
	public static final String SHEARED_ASSETS_SEPARATOR = File.separator + "shared_assets" + File.separator;
	public static final String VERTICALS_SEPARATOR = File.separator + "verticals" + File.separator;

	// Root
	public static final String VERTICAL = "vertical";
	/**
	 * Attribute names on the root vertical element, read by handleVerticalAttributes.
	 */
	public static final String VERTICAL_ID = "vertical-id";
	public static final String ARTICLE_ID = "article-id";
	public static final String ARTICLE_PART = "article-part";
	public static final String INCLUDE_ISSUE_PREVIEW = "include-in-issue-preview";
	public static final String PLUGIN_VERSION = "plugin-version";
	public static final String MIB_VERSION = "mib-version";
	public static final String BOOKMARK_DISABLED = "bookmark-disabled";
	public static final String ORIENTATION = "orientation";
	public static final String SHARING = "sharing";
	public static final String SHARING_URL = "sharing-url";
	public static final String TOC = "toc";
	/**
	 * Despite its place among the root names, this is read from clickable_area elements as a
	 * fallback when their url attribute is absent.
	 */
	public static final String CA_HTML_WINDOW_URL = "html-window-url";
  //check if vertical has overlay
  public static final String OVERLAY = "overlay";

	// Device
	public static final String DEVICE = "device";
	/**
	 * When true, handleVerticalAttributes turns double-tap off for the vertical.
	 */
	public static final String TOWER_AND_DECK = "tower-and-deck";
  /**
   * Stored on the vertical through getBooleanFromString, so "1" or "yes" count as true as well.
   */
  public static final String TOWER_FOLLOWS_DECK = "tower-follows-deck";

	// Vertical Style
	public static final String BACKGROUND_COLOR = "background-color-rgb";
	/**
	 * The vertical counts as having a knockback only when both the color and the alpha are
	 * present.
	 */
	public static final String KNOCKBACK_COLOR = "knockback-color-rgb";
	public static final String KNOCKBACK_ALPHA = "knockback-alpha";

	// Child of Vertical
	public static final String DECK = "deck";
	/**
	 * The tower is a list of blocks with optional transitions; the deck is a list of slides, each
	 * with its own blocks.
	 */
	public static final String TOWER = "tower";
	/**
	 * Child names for the two layouts of a dual-layout vertical. isDualLayout also searches the
	 * raw file text for these two strings.
	 */
	public static final String VERTICAL_H = "vertical_h";
	public static final String VERTICAL_V = "vertical_v";

	// Deck
	public static final String SLIDE = "slide";

	// Deck Slide
	public static final String SLIDE_ID = "slide-id";
	/**
	 * Slide attributes share names with block attributes ("height", "background-color-rgb",
	 * "background-alpha"); the element they are read from decides which setter gets them.
	 */
	public static final String SLIDE_HEIGHT = "height";
	public static final String SLIDE_BACKGROUND_COLOR = "background-color-rgb";
	public static final String SLIDE_BACKGROUND_ALPHA = "background-alpha";
	public static final String SLIDE_SYNC_ID = "sync-slide-id";
	
	// Transition
	public static final String TRANSITION = "transition";
	public static final String TRANSITION_TO_SLIDE = "to-slide";
	public static final String TRANSITION_EFFECT = "effect";
	public static final String TRANSITION_EASING = "easing";
	
	// Block
	public static final String BLOCK = "block";
	/**
	 * Height, width, hang, margins, content and initial sizes and slideshow offsets are scaled by
	 * sScaleFactor; max-zoom and the slideshow slide index are taken as written.
	 */
	public static final String BLOCK_ID = "id";
	public static final String BLOCK_TYPE = "type";
	public static final String BLOCK_HEIGHT = "height";
	public static final String BLOCK_WIDTH = "width";
	public static final String BLOCK_HANG  = "hang";
	public static final String BLOCK_MARGIN_LEFT = "margin-left";
	public static final String BLOCK_MARGIN_TOP = "margin-top";
	public static final String BLOCK_MARGIN_RIGHT = "margin-right";
	public static final String BLOCK_MARGIN_BOTTOM = "margin-bottom";
	public static final String BLOCK_SNAP = "snap";
	public static final String BLOCK_PIN_TO = "pin-to";
	public static final String BLOCK_VPIN_TO = "vpin-to";
	public static final String BLOCK_PINNING_EDGE = "pinning-edge";
	public static final String BLOCK_VPINNING_EDGE = "vpinning-edge";
	public static final String BLOCK_CONTENT_WIDTH = "content-width";
	public static final String BLOCK_CONTENT_HEIGHT = "content-height";
	public static final String BLOCK_INITIAL_X = "initial-x";
	public static final String BLOCK_INITIAL_Y = "initial-y";
	public static final String BLOCK_INITIAL_WIDTH = "initial-width";
	public static final String BLOCK_INITIAL_HEIGHT = "initial-height";
	public static final String BLOCK_PAGED_CONTENT = "paged-content";
	public static final String BLOCK_BACKGROUND_COLOR = "background-color-rgb";
	public static final String BLOCK_BACKGROUND_ALPHA = "background-alpha";
	public static final String BLOCK_SLIDESHOW_OFFSET_X = "slideshow-offset-x";
	public static final String BLOCK_SLIDESHOW_OFFSET_Y = "slideshow-offset-y";
	public static final String BLOCK_SLIDESHOW_SLIDE_INDEX = "slideshow-slide-index";
	public static final String BLOCK_MAX_ZOOM = "max-zoom";
	public static final String BLOCK_BACKGROUND_IMAGE = "background-image";
	public static final String BLOCK_MARGIN = "margin";
  public static final String BLOCK_HIDE_SCROLLBAR = "hide-scrollbar";
  public static final String BLOCK_PADDING = "padding";
  public static final String BLOCK_PADDING_BOTTOM = "padding-bottom";
  public static final String BLOCK_PADDING_LEFT = "padding-left";
  public static final String BLOCK_PADDING_RIGHT = "padding-right";
  public static final String BLOCK_PADDING_TOP = "padding-top";

	// Block name-space
	public static final String BLOCK_IMAGE = "img";
	public static final String BLOCK_CLICK_AREA = "clickable_area";
	public static final String BLOCK_MEDIA = "media";
	public static final String BLOCK_HTML = "html";
	public static final String BLOCK_POPUP = "popup";
	public static final String BLOCK_SLIDESHOW = "slideshow";
	public static final String BLOCK_HTMLTEXT = "htmltext";
	public static final String BLOCK_PANORAMA = "panorama";
	public static final String BLOCK_IMAGESEQUENCE = "imagesequence";
	public static final String BLOCK_AD = "ad";
	
	// Media
	public static final String MEDIA_SRC = "src";
	/**
	 * Every *_SHARED_ASSET constant is "shared-asset". When it parses true, the asset path is
	 * resolved under the mib's shared assets instead of the vertical's own assets.
	 */
	public static final String MEDIA_SHARED_ASSET = "shared-asset";
	public static final String MEDIA_TYPE = "mediatype";
	public static final String MEDIA_ID = "mediaid";
	public static final String MEDIA_AUTO_START = "auto-start";
	public static final String MEDIA_HIDE_AT_END = "hide-media-at-end";
	public static final String MEDIA_REPEAT_AT_END = "repeat-media-at-end";
	public static final String MEDIA_ADD_TO_PLAYLIST = "add-to-playlist";
	public static final String MEDIA_WIDTH = "width";
	public static final String MEDIA_HEIGHT = "height";
	public static final String MEDIA_X = "x";
	public static final String MEDIA_Y = "y";
	public static final String MEDIA_PREVIEW_SRC = "previewsrc";
	public static final String MEDIA_RESTART_ON_TOGGLE = "restart-on-toggle";
	
	// ClickableArea BlockItem
	public static final String CA_ID = "id";
	public static final String CA_X = "x";
	public static final String CA_Y = "y";
	public static final String CA_WIDTH = "width";	
	public static final String CA_HEIGHT = "height";
	public static final String CA_SHARE_FILE = "share-file";
	public static final String CA_SHARE_URL = "share-url";
	public static final String CA_TYPE = "type";
	public static final String CA_URL = "url";
	public static final String CA_TRIGGER = "trigger";
	public static final String CA_PREVIEW = "preview";
	public static final String CA_ALLOW_EXT = "allow-external-browser";
	public static final String CA_HIGHLIGHT_COLOR_RGB = "highlight-color-rgb";
	public static final String CA_HIGHLIGHT_ALPHA = "highlight-alpha";
	public static final String CA_HIGHLIGHT_COLOR = "highlight-color"; // Not used.
	
	// Image BlockItem
	public static final String IMG_X = "x";
	public static final String IMG_Y = "y";
	public static final String IMG_WIDTH = "width";
	public static final String IMG_HEIGHT = "height";
	public static final String IMG_SHARED_ASSET = "shared-asset";
	public static final String IMG_TYPE = "type";
	public static final String IMG_SRC = "src";
	public static final String IMG_ANIMATION_COUNT = "animation-count";
	
	 //PDF BlockItem
	public static final String PDF_PAGE_NUMBER = "pdf-page-number";
	
	// Html BlockItem
	public static final String HTML_SCALE = "scales-page-to-fit";
	public static final String HTML_RESIZE = "resize-on-rotate";
	public static final String HTML_SHARED_ASSET = "shared-asset";
	public static final String HTML_SRC = "src";
	public static final String HTML_TRANSPARENT = "transparent";
	public static final String HTML_ALLOW_ADDITIONAL_PARAMETERS = "allow-additional-parameters";
	
	// Popup BlockItem
	public static final String POPUP_TYPE = "type";
	public static final String POPUP_TRANSITION = "transition";
	public static final String POPUP_CENTER = "center";
	public static final String POPUP_CLOSEBOX = "close-box";
	public static final String POPUP_INITIALLY_VISIBLE = "initially-visible";
	public static final String POPUP_RADIO_GROUP = "radio-group";
	public static final String POPUP_SHADING = "shading";
	
	// Slide Show BlockItem
	public static final String SLIDESHOW_AUTOPLAY = "auto-play";
	public static final String SLIDESHOW_AUTOPLAY_INTERVAL = "auto-play-interval";
	public static final String SLIDESHOW_USER_SCROLLABLE = "user-scrollable";
	public static final String SLIDESHOW_SHOW_PAGE_INDICATOR = "show-page-indicator";
	public static final String SLIDESHOW_TRANSITION = "transition";
	public static final String SLIDESHOW_LOOPING = "looping";
	public static final String SLIDESHOW_TRANSITION_DURATION = "transition-duration";
	public static final String SLIDESHOW_INDICATOR_COLOR_RGB = "indicator-color-rgb";
	public static final String SLIDESHOW_INDICATOR_ALPHA = "indicator-alpha";
	public static final String SLIDESHOW_CURRENT_INDICATOR_COLOR_RGB = "current-indicator-color-rgb";
	public static final String SLIDESHOW_CURRENT_INDICATOR_ALPHA = "current-indicator-alpha";

	// HtmlText
	public static final String HTMLTEXT_SRC = "src";
	public static final String HTMLTEXT_SHARED_ASSET = "shared-asset";
  
	// panorama
	public static final String PANORAMA_NUM_ASSETS = "num-assets";
	public static final String PANORAMA_TAP_TO_ACTIVITATE = "tap-to-activate-inline";
	public static final String PANORAMA_USE_GYRO = "use-gyro";
	public static final String PANORAMA_DOWN_LIMIT = "down-limit";
	public static final String PANORAMA_UP_LIMIT = "up-limit";
	public static final String PANORAMA_LEFT_LIMIT = "left-limit";
	public static final String PANORAMA_RIGHT_LIMIT = "right-limit";
	public static final String PANORAMA_MIN_FOV = "minimum-fov";
	public static final String PANORAMA_MAX_FOV = "maximum-fov";
	public static final String PANORAMA_INITIAL_FOV = "initial-fov";
	public static final String PANORAMA_ROTATE_X = "rotate-x";
	public static final String PANORAMA_ROTATE_Y = "rotate-y";
	public static final String PANORAMA_FULLSCREEN = "full-screen";

	//imagesequence
	public static final String IMAGESEQUENCE_NUM_ASSETS = "num-assets";
	public static final String IMAGESEQUENCE_TAP_ENABLED = "tap-enabled";
	public static final String IMAGESEQUENCE_SWIPE_ENABLED = "swipe-enabled";
	public static final String IMAGESEQUENCE_SWIPE_STOP_AT_FIRST_LAST = "swipe-stop-at-first-and-last-image";
	public static final String IMAGESEQUENCE_AUTO_PLAY = "auto-play";
	public static final String IMAGESEQUENCE_AUTO_PLAY_DELAY = "auto-play-delay";
	public static final String IMAGESEQUENCE_AUTO_PLAY_STOP_AT_LAST = "auto-play-stop-at-last";
	public static final String IMAGESEQUENCE_FPS = "frames-per-second";
	public static final String IMAGESEQUENCE_LOOP_COUNT = "loop-count";
	public static final String IMAGESEQUENCE_REVERSE_IMAGE_ORDER = "reverse-image-order";
	public static final String IMAGESEQUENCE_LOOP_ENABLED = "loop-enabled";
	
	//AD block
	public static final String AD_TYPE = "type";
	/**
	 * All three ad attributes are kept as raw strings.
	 */
	public static final String AD_KEY = "ad-key";
	public static final String AD_PARAMETERS = "parameters";

	/**
	 * Appends block to the list for verticalId, creating the list when the id is new or maps to
	 * null, then puts the list back. Repeated calls keep document order, and a null id is a valid
	 * key in HashMap. mVerticalBlocks must already exist.
	 */
	private static void addBlocksToVertical(String verticalId, Block block) {
		ArrayList<Block> blocks;
		if (mVerticalBlocks.containsKey(verticalId)) {
			blocks = mVerticalBlocks.get(verticalId);
			if (blocks == null)
				blocks = new ArrayList<Block> ();
			blocks.add(block);
		}
		else {
			blocks = new ArrayList<Block> ();
			blocks.add(block);
		}
		mVerticalBlocks.put(verticalId, blocks);
	}

	/**
	 * Missing ad attributes stay null on the AdBlock; nothing is parsed or checked here.
	 */
	private static AdBlock createAdBlock(Attributes attributes) {
		AdBlock ab = new AdBlock();
		ab.setType(attributes.getValue(AD_TYPE));
		ab.setAdKey(attributes.getValue(AD_KEY));
		ab.setParameters(attributes.getValue(AD_PARAMETERS));
		return ab;
	}


	/**
	 * Turns a block element's attributes into a Block, scaling every layout number through
	 * getScaledIntegerFromString. Missing numeric attributes become 0 before any derived size is
	 * computed, and the unused vertical parameter does not affect the result.
	 */
	private static Block createBlock(Vertical vertical, Attributes attributes) {
		Block block = new Block();
	
		// A missing or empty id gets a generated one, so the id used as a clickReferenceBlocks key
		// by the popup end listener is never null.
		if (attributes.getValue(BLOCK_ID) != null && !attributes.getValue(BLOCK_ID).equals("")) {
			String id = attributes.getValue(BLOCK_ID);
			block.setId(id);
		} else
			block.setId(ViewIdGenerator.randomIdGenerator());
		block.setType(Block.getBlockTypeFromString(attributes.getValue(BLOCK_TYPE)));
		block.setHeight(getScaledIntegerFromString(attributes.getValue(BLOCK_HEIGHT)));
		block.setWidth(getScaledIntegerFromString(attributes.getValue(BLOCK_WIDTH)));
		// Hang offset is set only when the attribute exists, so blocks without it keep Block's
		// default. The tower end listener attaches a pending transition only to blocks whose
		// offset is -1.
		if (attributes.getValue(BLOCK_HANG) != null)
			block.setHangOffset(getScaledIntegerFromString(attributes.getValue(BLOCK_HANG)));
		block.setMargins(
				getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_LEFT)), 
				getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_TOP)), 
				getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_RIGHT)), 
				getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_BOTTOM)));
		block.setSnapType(Block.getSnapTypeFromString(attributes.getValue(BLOCK_SNAP)));
		block.setPinning(Block.getPinningFromString(attributes.getValue(BLOCK_PIN_TO)));
		block.setVerticalPinning(Block.getPinningFromString(attributes.getValue(BLOCK_VPIN_TO)));
		block.setPinningEdge(Block.getPinningEdgeFromString(attributes.getValue(BLOCK_PINNING_EDGE)));
		block.setVerticalPinningEdge(Block.getPinningEdgeFromString(attributes.getValue(BLOCK_VPINNING_EDGE)));
		// This color is replaced further down: the later override uses ARGB when both
		// background-color-rgb and background-alpha are present and plain RGB otherwise, so only
		// that later assignment decides the result.
		block.setBackgroundColor(MIBUtils.parseRGBColor(attributes.getValue(BLOCK_BACKGROUND_COLOR)));
		
		// max zoom
		float maxZoom = 1.0f;
		// A missing max-zoom gives 1.0; a non-numeric value makes Float.parseFloat throw
		// NumberFormatException out of the parse.
		if (attributes.getValue(BLOCK_MAX_ZOOM) != null)
		maxZoom = Float.parseFloat(attributes.getValue(BLOCK_MAX_ZOOM));
		block.setMaxZoom(maxZoom);

		// paged content
		block.setPagedContent(getBooleanFromString(attributes.getValue(BLOCK_PAGED_CONTENT)));
		
		// content sizes
		int contentWidth = block.getWidth() - (block.getMarginLeft() + block.getMarginRight());
		// Content width defaults to the block width minus the left and right margins, e.g. width
		// 300 with margins 10 and 20 gives 270. An explicit content-width, scaled, replaces it.
		if (attributes.getValue(BLOCK_CONTENT_WIDTH) != null) {
			contentWidth = getScaledIntegerFromString(attributes.getValue(BLOCK_CONTENT_WIDTH));
		}
		block.setContentWidth(contentWidth);

		// Same rule for height with the top and bottom margins, e.g. height 500 with margins 0 and
		// 40 gives 460.
		int contentHeight = block.getHeight() - (block.getMarginTop() + block.getMarginBottom());
		if (attributes.getValue(BLOCK_CONTENT_HEIGHT) != null) {
			contentHeight = getScaledIntegerFromString(attributes.getValue(BLOCK_CONTENT_HEIGHT));
		}
		block.setContentHeight(contentHeight);
	
		//initial position
		block.setInitialX(getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_X)));
		block.setInitialY(getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_Y)));

		// set initial w/h
		int initialWidth = block.getWidth() - (block.getMarginLeft() + block.getMarginRight());
		int initialHeight = block.getHeight() - (block.getMarginTop() + block.getMarginBottom());

		// Initial size defaults to the inner size computed above. Only zoomable blocks, with
		// max-zoom above 1, read initial-width and initial-height, and those become 0 when absent.
		if (block.getMaxZoom() > 1.0f) {
			initialWidth = getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_WIDTH));
			initialHeight = getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_HEIGHT));
		}

		block.setInitialWidth(initialWidth);
		block.setInitialHeight(initialHeight);

		// override background color / alpha
		if ( (attributes.getValue(BLOCK_BACKGROUND_COLOR) != null) && (attributes.getValue(BLOCK_BACKGROUND_ALPHA) != null) )
			block.setBackgroundColor(MIBUtils.parseARGBColor(attributes.getValue(BLOCK_BACKGROUND_ALPHA), attributes.getValue(BLOCK_BACKGROUND_COLOR)));
		else
			block.setBackgroundColor(MIBUtils.parseRGBColor(attributes.getValue(BLOCK_BACKGROUND_COLOR)));
		
		// slideshow offset values
		if ( attributes.getValue(BLOCK_SLIDESHOW_OFFSET_X) != null)
			block.setSlideShowOffsetX(getScaledIntegerFromString(attributes.getValue(BLOCK_SLIDESHOW_OFFSET_X)));
		// The slideshow offsets keep Block's defaults unless the attribute is present.
		if ( attributes.getValue(BLOCK_SLIDESHOW_OFFSET_Y) != null)
			block.setSlideShowOffsetY(getScaledIntegerFromString(attributes.getValue(BLOCK_SLIDESHOW_OFFSET_Y)));

		// The slide index is stored as the raw string, null when absent.
		block.setSlideIndex(attributes.getValue(BLOCK_SLIDESHOW_SLIDE_INDEX));
    // Hide-scrollbar uses getBooleanFromString, so an absent attribute gives false.
    block.setHideScrollbar(getBooleanFromString(attributes.getValue(BLOCK_HIDE_SCROLLBAR)));
    
		return block;
	}


	/**
	 * Builds a clickable area: geometry scaled and unscaled, issue, vertical and path context, a
	 * share path, a target URI, a trigger and an optional highlight color. The target URI comes
	 * either from url or from a file search driven by html-window-url.
	 */
	private static ClickableAreaBlock createClickableAreaBlock(Vertical vertical, Attributes attributes) {
		ClickableAreaBlock clickableAreaInfo = new ClickableAreaBlock();

		clickableAreaInfo.setX(getScaledIntegerFromString(attributes.getValue(CA_X)));
		clickableAreaInfo.setY(getScaledIntegerFromString(attributes.getValue(CA_Y)));
		
		// The same attributes are stored unscaled as well, e.g. x "100" at scale 1.5 gives 150
		// scaled and 100 unscaled.
		clickableAreaInfo.setXWithoutScaling(getIntegerFromString(attributes.getValue(CA_X)));
		clickableAreaInfo.setYWithoutScaling(getIntegerFromString(attributes.getValue(CA_Y)));

		clickableAreaInfo.setHeight(getScaledIntegerFromString(attributes.getValue(CA_HEIGHT)));
		clickableAreaInfo.setWidth(getScaledIntegerFromString(attributes.getValue(CA_WIDTH)));
		
		clickableAreaInfo.setHeightWithoutScaling(getIntegerFromString(attributes.getValue(CA_HEIGHT)));
		clickableAreaInfo.setWidthWithoutScaling(getIntegerFromString(attributes.getValue(CA_WIDTH)));

		clickableAreaInfo.setIssueGuid(sIssueGuid);
		clickableAreaInfo.setVerticalId(vertical.getVerticalId());
		
		clickableAreaInfo.setMibPath(sMibPath);
		clickableAreaInfo.setPreview(getBooleanFromString(attributes.getValue(CA_PREVIEW)));
		clickableAreaInfo.setShareUrl(attributes.getValue(CA_SHARE_URL));
		// Base path ends with the separator, for example the vertical directory followed by
		// "/assets/".
		clickableAreaInfo.setPathToVerticalAssets(sVerticalPath + ASSETS_SEPARATOR);
		
		clickableAreaInfo.setShareFile(attributes.getValue(CA_SHARE_FILE));
		
		// A share path taken from the vertical's absolute sharing URL wins. Otherwise a relative
		// custom sharing URL is used only when that file exists under the vertical's assets; if
		// neither applies, no custom share path is set.
		if (vertical.getSharingURL() != null && vertical.getSharingURL().toString().length() > 0) {
			clickableAreaInfo.setCustomSharePath(vertical.getSharingURL().toString());
		} // vertical sharing custom URL
		else if (!TextUtils.isEmpty(vertical.getCustomSharingURL()) && vertical.getCustomSharingURL().length() > 0) {

			Uri uri = Uri.parse("file://" + sVerticalPath + ASSETS_SEPARATOR + vertical.getCustomSharingURL());
			File file = new File(uri.getPath());
			if (file.exists()) {
				clickableAreaInfo.setCustomSharePath(file.toString());
			}
		}
		
		// An explicit url attribute is used as given, whatever its scheme, and html-window-url is
		// then ignored.
		String url = attributes.getValue(CA_URL);
		if (url != null) {
			Uri uri = Uri.parse(url);
			clickableAreaInfo.setUri(uri);
		}
		else {
			String htmlWindowUrl = attributes.getValue(CA_HTML_WINDOW_URL);
			// When neither url nor html-window-url is present, getValue returns null and no
			// uri is set.
			if (htmlWindowUrl != null && htmlWindowUrl.length() > 0) {
				// Only the last path segment is matched, e.g. "pages/info/index.html" gives
				// "index.html". The search goes one directory level below assets and takes the
				// first file whose full path contains that segment; files directly in assets are
				// not candidates, and File.listFiles gives no ordering guarantee.
				String [] parts = htmlWindowUrl.split("/");
				int last = parts.length - 1;
				Uri uri = Uri.parse("file://" + sVerticalPath + ASSETS_SEPARATOR);
				File file = new File (uri.getPath());
				if (file.exists()) {
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						if (f.isDirectory()) {
							File inDir = new File(f.toString());
							if (inDir.exists()) {
								File[] inDirFiles = inDir.listFiles();
								for (int j = 0; j < inDirFiles.length; j++) {
									File g = inDirFiles[j];
									String locString = g.toString();
									if (locString.contains(parts[last])) {
										Uri locationUri = Uri.parse(locString);
										clickableAreaInfo.setUri(locationUri);
										// Setting both loop indexes to their limits ends both
										// loops right after the first match.
										i = files.length;
										j = inDirFiles.length;
									}
								}
							}
						}
					}
				}
			}
		}
		
		clickableAreaInfo.setAllowExternalBrowser(getBooleanFromString(attributes.getValue(CA_ALLOW_EXT)));
		clickableAreaInfo.setClickableAreaType(ClickableAreaBlock.getClickableAreaTypeFromString(attributes.getValue(CA_TYPE)));
		
		// An unknown or missing trigger becomes Tap.
		ClickableAreaBlock.ClickableAreaTrigger trigger = ClickableAreaBlock.getClickableAreaTriggerFromString(attributes.getValue(CA_TRIGGER));
		if (trigger == null)
			trigger = ClickableAreaBlock.ClickableAreaTrigger.Tap;
		clickableAreaInfo.setTrigger(trigger);

		// The clickable area id is copied raw and may be null.
		clickableAreaInfo.setId(attributes.getValue(CA_ID));

		// highlight parsing
		if (attributes.getValue(CA_HIGHLIGHT_COLOR_RGB) != null && attributes.getValue(CA_HIGHLIGHT_ALPHA) != null) {
			int color = MIBUtils.parseARGBColor(attributes.getValue(CA_HIGHLIGHT_ALPHA), attributes.getValue(CA_HIGHLIGHT_COLOR_RGB));
			clickableAreaInfo.setHighlightColor(color);
		}
		else if (attributes.getValue(CA_HIGHLIGHT_COLOR_RGB) != null) {
			int color = MIBUtils.parseRGBColor(attributes.getValue(CA_HIGHLIGHT_COLOR_RGB));
			clickableAreaInfo.setHighlightColor(color);
		}
		return clickableAreaInfo;
	}

	/**
	 * An http or https src is kept as a remote URI. Anything else, including other schemes, is
	 * treated as a path relative to the vertical's assets or the shared assets.
	 */
	private static HtmlBlock createHtmlBlock(Vertical vertical, Attributes attributes) {
        HtmlBlock htmlBlock = new HtmlBlock();
        
        String src = attributes.getValue(HTML_SRC);
		Uri htmlUri = Uri.parse(src);
		
        // Remote or local asset?
		String scheme = htmlUri.getScheme();
    	if (scheme !=  null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) ) {
    		// remote
    		htmlBlock.setUri(htmlUri);
    	}
    	else {
    		// local
			htmlBlock.setUri(getLocalAssetUri(src, getBooleanFromString(attributes.getValue(HTML_SHARED_ASSET))));
    	}
        
    	// Resize-on-rotate and scales-page-to-fit follow getBooleanFromString, so an empty value
    	// counts as true.
    	htmlBlock.setResizeOnRotate(getBooleanFromString(attributes.getValue(HTML_RESIZE)));
        
        Boolean scalesPageToFit = getBooleanFromString(attributes.getValue(HTML_SCALE));
        htmlBlock.setScalePageToFit(scalesPageToFit);
		
		// Read as an integer, so "true" gives 0 and only numeric text sets a flag value.
		htmlBlock.setTransparencyFlag(getIntegerFromString(attributes.getValue(HTML_TRANSPARENT)));
		
		htmlBlock.setAllowAdditionalParameters(getIntegerFromString(attributes.getValue(HTML_ALLOW_ADDITIONAL_PARAMETERS)));
		
        return htmlBlock;
	}
	
	/**
	 * HTML text src is always resolved as a local asset; HTML_SRC and HTMLTEXT_SRC are the same
	 * "src" name.
	 */
	private static HtmlTextBlock createHtmlTextBlock(Attributes attributes) {
		HtmlTextBlock block = new HtmlTextBlock();
		block.setUri(getLocalAssetUri(attributes.getValue(HTML_SRC), getBooleanFromString(attributes.getValue(HTMLTEXT_SHARED_ASSET))));
		return block;
	}

	private static ImageBlock createImageBlock(Vertical vertical, Attributes attributes) {
		ImageBlock imageBlock = new ImageBlock();
		
		// sAtNx, set when the root element starts, lets MIBUtils pick the image path variant for
		// the device.
		String path = MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), sAtNx);
		Uri imgUri = Uri.parse(path);
		String scheme = imgUri.getScheme();
		// if scheme is null, then this points to a local file
    if (scheme == null) {
      // Unlike the HTML and media builders, any non-null scheme, for example http or file, is kept
      // unchanged here; only scheme-less paths are resolved against an asset directory.
      imgUri = getLocalAssetUri(imgUri, getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET)));
      File file = new File(imgUri.getPath());
      // missing file: fall back to the validated thumbnail path
      if (!file.exists()) {
        imgUri = Uri.parse("file://" + MIBUtils.thumbnailValidate(imgUri.getPath(), 4));
      }
    }
    
		imageBlock.setUri(imgUri);
		imageBlock.setType(ImageBlock.getTypeFromString(attributes.getValue(IMG_TYPE)));
		// Missing or non-numeric animation-count gives 0.
		imageBlock.setAnimationCount(getIntegerFromString(attributes.getValue(IMG_ANIMATION_COUNT)));
		imageBlock.setX(getScaledIntegerFromString(attributes.getValue(IMG_X)));
		imageBlock.setY(getScaledIntegerFromString(attributes.getValue(IMG_Y)));
		imageBlock.setHeight(getScaledIntegerFromString(attributes.getValue(IMG_HEIGHT)));
		imageBlock.setWidth(getScaledIntegerFromString(attributes.getValue(IMG_WIDTH)));
    
		return imageBlock;
	}

  /**
   * Copies only flags and counts. The frame paths arrive later from img children through
   * imageSequenceImgListener, which appends to sCurrentImageSequenceBlock.
   */
  private static ImageSequenceBlock createImageSequenceBlock(Attributes attributes) {
    ImageSequenceBlock imageSequenceBlock = new ImageSequenceBlock();
    
    imageSequenceBlock.setNumOfAssets(getIntegerFromString(attributes.getValue(IMAGESEQUENCE_NUM_ASSETS)));
    imageSequenceBlock.setTapEnabled(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_TAP_ENABLED)));
    imageSequenceBlock.setSwipeEnabled(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_SWIPE_ENABLED)));
    imageSequenceBlock.setSwipeStopAtFirstLastImage(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_SWIPE_STOP_AT_FIRST_LAST)));
    imageSequenceBlock.setAutoplay(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_AUTO_PLAY)));
    imageSequenceBlock.setAutoplayDelay(getIntegerFromString(attributes.getValue(IMAGESEQUENCE_AUTO_PLAY_DELAY)));
    imageSequenceBlock.setAutoplayStopAtLast(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_AUTO_PLAY_STOP_AT_LAST)));
    imageSequenceBlock.setFps(getIntegerFromString(attributes.getValue(IMAGESEQUENCE_FPS)));
    imageSequenceBlock.setLoopCount(getIntegerFromString(attributes.getValue(IMAGESEQUENCE_LOOP_COUNT)));
    imageSequenceBlock.setReverseImageOrder(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_REVERSE_IMAGE_ORDER)));
    imageSequenceBlock.setLoopEnabled(getBooleanFromString(attributes.getValue(IMAGESEQUENCE_LOOP_ENABLED)));
    

    return imageSequenceBlock;
  }

	private static MediaBlock createMediaBlock(Vertical vertical, Attributes attributes) {
		String src = attributes.getValue(MEDIA_SRC);
		Uri mediaUri = Uri.parse(src);
		
        // Remote or local asset?
    	String scheme = mediaUri.getScheme();
    	// The remote branch keeps the parsed URI as it is. Every other case, including a scheme
    	// such as file, gets the asset directory put in front of the raw src.
    	if (scheme !=  null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) ) {
    		// Remote
    	}
    	else {
    		// Local			
			mediaUri = getLocalAssetUri(src, getBooleanFromString(attributes.getValue(MEDIA_SHARED_ASSET)));
    	}
		
    	MediaBlock mediaBlock = new MediaBlock();
    	
    	mediaBlock.setUri(mediaUri);
		mediaBlock.setMediaType(MediaBlock.getMediaTypeFromString(attributes.getValue(MEDIA_TYPE)));
		
		// Media id becomes the key of mediaReferenceBlocks when the media element ends.
		mediaBlock.setId(attributes.getValue(MEDIA_ID));
		// auto-start is an integer; missing or non-numeric values give 0.
		mediaBlock.setAutoStart(getIntegerFromString(attributes.getValue(MEDIA_AUTO_START)));
		mediaBlock.setHideMediaAtEnd(getBooleanFromString(attributes.getValue(MEDIA_HIDE_AT_END)));
		mediaBlock.setRepeatMediaAtEnd(getBooleanFromString(attributes.getValue(MEDIA_REPEAT_AT_END)));
		mediaBlock.setAddToPlayList(getBooleanFromString(attributes.getValue(MEDIA_ADD_TO_PLAYLIST)));
		mediaBlock.setRestartOnToggle(getBooleanFromString(attributes.getValue(MEDIA_RESTART_ON_TOGGLE)));
		
		mediaBlock.setX(getScaledIntegerFromString(attributes.getValue(MEDIA_X)));
		mediaBlock.setY(getScaledIntegerFromString(attributes.getValue(MEDIA_Y)));
		
		mediaBlock.setWidth(getScaledIntegerFromString(attributes.getValue(MEDIA_WIDTH)));
		mediaBlock.setHeight(getScaledIntegerFromString(attributes.getValue(MEDIA_HEIGHT)));
	
		// Issue guid and vertical id tie the media item to its issue and vertical, like clickable
		// areas.
		mediaBlock.setIssueGuid(sIssueGuid);
		mediaBlock.setVerticalId(vertical.getVerticalId());

		return mediaBlock;
	}

	/**
	 * Copies panorama settings; image paths come later from img children through
	 * panoramaImgListener.
	 */
	private static PanoramaBlock createPanoramaBlock( Attributes attributes) {
		PanoramaBlock panoramaBlock = new PanoramaBlock();
		
		panoramaBlock.setNumOfAssets( getIntegerFromString(attributes.getValue(PANORAMA_NUM_ASSETS)));
		panoramaBlock.setInitialFovPercentage( getIntegerFromString(attributes.getValue(PANORAMA_INITIAL_FOV)));
		panoramaBlock.setMinimumFovPercentage( getIntegerFromString(attributes.getValue(PANORAMA_MIN_FOV)));
		panoramaBlock.setMaximumFovPercentage( getIntegerFromString(attributes.getValue(PANORAMA_MAX_FOV)));
		panoramaBlock.setRotateX( getIntegerFromString(attributes.getValue(PANORAMA_ROTATE_X)));
		panoramaBlock.setRotateY( getIntegerFromString(attributes.getValue(PANORAMA_ROTATE_Y)));
		panoramaBlock.setDownLimit( getIntegerFromString(attributes.getValue(PANORAMA_DOWN_LIMIT)));
		panoramaBlock.setUpLimit( getIntegerFromString(attributes.getValue(PANORAMA_UP_LIMIT)));
		panoramaBlock.setLeftLimit( getIntegerFromString(attributes.getValue(PANORAMA_LEFT_LIMIT)));
		panoramaBlock.setRightLimit( getIntegerFromString(attributes.getValue(PANORAMA_RIGHT_LIMIT)));
		// The full-screen attribute is read as an integer and stored as the panorama type.
		panoramaBlock.setPanormaType( getIntegerFromString(attributes.getValue(PANORAMA_FULLSCREEN)));
		panoramaBlock.setTapToActivateInline( getBooleanFromString(attributes.getValue(PANORAMA_TAP_TO_ACTIVITATE)));
		panoramaBlock.setUseGyro( getBooleanFromString(attributes.getValue(PANORAMA_USE_GYRO)));

		
		return panoramaBlock;
	}

  /**
   * Builds a PDF item from an img element. It resolves the path like createImageBlock, reads
   * geometry from the img attributes, and reads pdf-page-number as the page.
   */
  private static PdfBlock createPdfBlock(Vertical vertical, Attributes attributes) {
    int pageNumber = 0;

    PdfBlock pdfBlock = new PdfBlock();

    String path = MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), sAtNx);
    Uri pdfUri = Uri.parse(path);

    if (attributes.getValue(PDF_PAGE_NUMBER) != null) {
      // A missing page number gives 0; a non-numeric one makes Integer.parseInt throw
      // NumberFormatException out of the parse.
      pageNumber = Integer.parseInt(attributes.getValue(PDF_PAGE_NUMBER));
    }
    
    String scheme = pdfUri.getScheme();
    // if scheme is null, then this points to a local file
    if (scheme == null) {
      pdfUri = getLocalAssetUri(pdfUri, getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET)));
      File file = new File(pdfUri.getPath());
      // missing file: fall back to the validated thumbnail path
      if (!file.exists()) {
        pdfUri = Uri.parse("file://" + MIBUtils.thumbnailValidate(pdfUri.getPath(), 4));
      }
    }

    pdfBlock.setUri(pdfUri);
    pdfBlock.setPageNumber(pageNumber);
    // PdfBlock has its own type lookup for the img type attribute.
    pdfBlock.setType(PdfBlock.getTypeFromString(attributes.getValue(IMG_TYPE)));
    pdfBlock.setAnimationCount(getIntegerFromString(attributes.getValue(IMG_ANIMATION_COUNT)));
    pdfBlock.setX(getScaledIntegerFromString(attributes.getValue(IMG_X)));
    pdfBlock.setY(getScaledIntegerFromString(attributes.getValue(IMG_Y)));
    pdfBlock.setHeight(getScaledIntegerFromString(attributes.getValue(IMG_HEIGHT)));
    pdfBlock.setWidth(getScaledIntegerFromString(attributes.getValue(IMG_WIDTH)));

    // Uses SharedAssetVerticalId for vertical id also
    pdfBlock.setSharedAssetVerticalId(vertical.getVerticalId());
    // HTML_SHARED_ASSET is the same "shared-asset" name as IMG_SHARED_ASSET used for the path
    // above, so the flag matches how the path was resolved.
    pdfBlock.setSharedAsset(getBooleanFromString(attributes.getValue(HTML_SHARED_ASSET)));

    return pdfBlock;
  }

	/**
	 * Popup type and transition come from lookup methods on PopupInfo; the image path is filled in
	 * later by the popup end listener.
	 */
	private static PopupInfo createPopupInfo(Block b, Attributes attributes) {
		PopupInfo popupInfo = new PopupInfo();
		
		popupInfo.setPopupType(PopupInfo.getPopupTypeFromString(attributes.getValue(POPUP_TYPE)));
		popupInfo.setPopupTransitionType(PopupInfo.getPopupTransitionTypeFromString(attributes.getValue(POPUP_TRANSITION)));
		
		popupInfo.setCentered(getBooleanFromString(attributes.getValue(POPUP_CENTER)));
		popupInfo.setCloseBoxEnabled(getBooleanFromString(attributes.getValue(POPUP_CLOSEBOX)));
		popupInfo.setInitiallyVisible(getBooleanFromString(attributes.getValue(POPUP_INITIALLY_VISIBLE)));
		
		// Radio group is a raw string, null when absent.
		popupInfo.setRadioGroup(attributes.getValue(POPUP_RADIO_GROUP));
		
		return popupInfo;
	}

	/**
	 * Builds a slide with its id, scaled height, background color and sync slide id; its blocks
	 * are added by deck block end listeners.
	 */
	private static Slide createSlideBlock(Attributes attributes) {
		Slide slide = new Slide();
		slide.setId(attributes.getValue(SLIDE_ID));
		slide.setHeight(getScaledIntegerFromString(attributes.getValue(SLIDE_HEIGHT)));
		
		// ARGB when both color and alpha are present, otherwise RGB from the color alone.
		if ((attributes.getValue(SLIDE_BACKGROUND_COLOR) != null) && (attributes.getValue(SLIDE_BACKGROUND_ALPHA) !=  null))
			slide.setBackgroundColor(MIBUtils.parseARGBColor(attributes.getValue(SLIDE_BACKGROUND_ALPHA), attributes.getValue(SLIDE_BACKGROUND_COLOR)));
		else
			slide.setBackgroundColor(MIBUtils.parseRGBColor(attributes.getValue(SLIDE_BACKGROUND_COLOR)));
		
		// The sync slide id is kept raw and may be null.
		slide.setSyncSlideId(attributes.getValue(SLIDE_SYNC_ID));
		
		return slide;
	}

	/**
	 * Copies slideshow options; the slide blocks are added later by the nested block listener and
	 * by the slideshow end listener.
	 */
	private static SlideShowBlock createSlideShowBlock(Attributes attributes) {
		SlideShowBlock slideShow = new SlideShowBlock();
		
		slideShow.setShowPageIndicator(getBooleanFromString(attributes.getValue(SLIDESHOW_SHOW_PAGE_INDICATOR)));
		slideShow.setUserScrollable(getBooleanFromString(attributes.getValue(SLIDESHOW_USER_SCROLLABLE)));
		slideShow.setAutoPlay(getBooleanFromString(attributes.getValue(SLIDESHOW_AUTOPLAY)));
		slideShow.setAutoPlayInterval(getIntegerFromString(attributes.getValue(SLIDESHOW_AUTOPLAY_INTERVAL)));
		slideShow.setTransitionType(SlideShowBlock.getTransitionTypeFromString(attributes.getValue(SLIDESHOW_TRANSITION)));
		slideShow.setLooping(getBooleanFromString(attributes.getValue(SLIDESHOW_LOOPING)));
		slideShow.setTransitionDuration(getIntegerFromString(attributes.getValue(SLIDESHOW_TRANSITION_DURATION)));
		
		String pageIndicatorAlpha = attributes.getValue(SLIDESHOW_INDICATOR_ALPHA);
		String pageIndicatorColor = attributes.getValue(SLIDESHOW_INDICATOR_COLOR_RGB);
		// TextUtils.isEmpty treats null and "" alike, so an indicator color is set only when both
		// alpha and color are non-empty; otherwise SlideShowBlock's default stays.
		if (!TextUtils.isEmpty(pageIndicatorAlpha) && !TextUtils.isEmpty(pageIndicatorColor))
			slideShow.setIndicatorColor(MIBUtils.parseARGBColor(pageIndicatorAlpha, pageIndicatorColor));
		
		String currentPageIndicatorAlpha = attributes.getValue(SLIDESHOW_CURRENT_INDICATOR_ALPHA);
		String currentPageIndicatorColor = attributes.getValue(SLIDESHOW_CURRENT_INDICATOR_COLOR_RGB);
		if (!TextUtils.isEmpty(currentPageIndicatorAlpha) && !TextUtils.isEmpty(currentPageIndicatorColor))
			slideShow.setCurrentIndicatorColor(MIBUtils.parseARGBColor(currentPageIndicatorAlpha, currentPageIndicatorColor));
		
		return slideShow;
	}

  // Helpers
  private static Pair<Integer, Integer> getActualBlockSize() {
    // Computes the size of sCurrentBlock without the margin on its pinned side, for the wrapper
    // blocks that carry slideshow images. It reads sCurrentBlock, so it only works while a block
    // is being parsed.
    int width = 0, height = 0;
    // pinning values as returned by Block.getPinningFromString; unknown values keep a size of 0
    switch (sCurrentBlock.getPinning()) {
      case 0:
		  width = sCurrentBlock.getWidth();
		  break;
      // E.g. width 400, margin-left 20 and pinning 1 or 2 give 380; pinning 3 with margin-right 15
      // gives 385.
      case 1:
      case 2:
		  width = sCurrentBlock.getWidth() - sCurrentBlock.getMarginLeft();
		  break;
      case 3:
		  width = sCurrentBlock.getWidth() - sCurrentBlock.getMarginRight();
		  break;
      default:
		  break;
    }
    // Same rule vertically: height 300 with margin-top 10 and pinning 5 or 6 gives 290; pinning 7
    // with margin-bottom 12 gives 288.
    switch (sCurrentBlock.getVerticalPinning()) {
      case 0:
		  height = sCurrentBlock.getHeight();
		  break;
      case 5:
      case 6:
		  height = sCurrentBlock.getHeight() - sCurrentBlock.getMarginTop();
		  break;
      case 7:
		  height = sCurrentBlock.getHeight() - sCurrentBlock.getMarginBottom();
		  break;
      default:
		  break;
    }
    return new Pair<Integer, Integer>(width, height);
  }

  /**
   * "true" and "false" in any case, null gives false, and "0" gives false. Every other non-null
   * value gives true, including "", "1", "yes" and "no".
   */
  private static boolean getBooleanFromString(String string) {
    if ("true".equalsIgnoreCase(string))
      return true;
    else if ("false".equalsIgnoreCase(string))
      return false;
    else if (string == null)
      return false;
    else
      return !"0".equalsIgnoreCase(string);
  }

  /**
   * The Uri overload builds the same string through the Uri's toString, so a scheme-less relative
   * Uri gives the same result as its text.
   */
  private static Uri getLocalAssetUri(Uri path, boolean isSharedAsset) {
    if (isSharedAsset)
      return Uri.parse("file://" + sMibPath + SHEARED_ASSETS_SEPARATOR + path);
    else
      return Uri.parse("file://" + sVerticalPath + ASSETS_SEPARATOR + path);
  }

  /**
   * Shared assets are resolved under sMibPath, others under sVerticalPath, so both must be set
   * before this is called.
   */
  private static Uri getLocalAssetUri(String path, boolean isSharedAsset) {
    if (isSharedAsset)
      return Uri.parse("file://" + sMibPath + SHEARED_ASSETS_SEPARATOR + path);
    else
      return Uri.parse("file://" + sVerticalPath + ASSETS_SEPARATOR + path);
  }
        
  /**
   * Returns a new list holding the same Block objects registered for verticalId. A null or unknown
   * id gives an empty list.
   */
  public static ArrayList<Block> getOverlayBlocks(String verticalId) {
    ArrayList<Block> blocks = new ArrayList<Block>();
    if (verticalId != null) {
      ArrayList<Block> blocksFromOverlay =  mVerticalBlocks.get(verticalId);
      if (blocksFromOverlay != null) {
	for (Block block : blocksFromOverlay) {
	  blocks.add(block);
	}
      }
    }
    return blocks;
  }

  /**
   * Returns the live map, not a copy; callers see later updates and can change it.
   */
  public static HashMap<String, Boolean> getHasVerticalOverlays() {
    return mHasVerticalOverlays;
  }

  /**
   * Null or non-numeric text gives 0, e.g. "12.5" and " 7" both give 0, because Integer.valueOf
   * takes neither decimals nor spaces.
   */
  private static int getIntegerFromString(String value) {
    int val = 0;
    if (value != null) {
      try {
	val = Integer.valueOf(value);
      } catch (NumberFormatException e) {
      } 
    }
    return val;
  }

  /**
   * Math.round on a float rounds halves up, e.g. 1.5 × 7 = 10.5 gives 11.
   */
  public static int getScaledInteger(int rawValue) {
    return Math.round(sScaleFactor * rawValue);
  }

  /**
   * At a factor of exactly 1.0 the raw integer is returned without rounding.
   */
  public static int getScaledIntegerFromString(String value) {
    if (sScaleFactor == 1.0)
      return getIntegerFromString(value);
    else
      return getScaledInteger(getIntegerFromString(value));
  }

  /**
   * Returns the live map from vertical id to deck blocks.
   */
  public static HashMap<String, ArrayList<Block>> getVerticalBlocks() {
    return mVerticalBlocks;
  }

  /**
   * Copies root attributes onto the vertical and records its overlay flag. Boolean.valueOf gives
   * true only for "true" in any case, so "1" counts as false for these flags, unlike
   * getBooleanFromString. A true tower-and-deck turns double-tap off.
   */
  private static void handleVerticalAttributes(Vertical vertical, Attributes attributes) {
    // vertical id, may not exist
    vertical.setVerticalId(attributes.getValue(VERTICAL_ID));

    // article id, may not exist
    vertical.setArticleId(attributes.getValue(ARTICLE_ID));

    // article part, may not exist
    vertical.setArticlePart(attributes.getValue(ARTICLE_PART));

    //include in issue preview
    vertical.setIncludedInIssuePreview(Boolean.valueOf(attributes.getValue(INCLUDE_ISSUE_PREVIEW)));

    // mib version, may be null
    vertical.setMibVersion(attributes.getValue(MIB_VERSION));

    // plugin version, may not exist
    vertical.setPluginVersion(attributes.getValue(PLUGIN_VERSION));

    // bookmarking, may not exist
    vertical.setBookmarkDisabled(Boolean.valueOf(attributes.getValue(BOOKMARK_DISABLED)));

    // vertical is overlay
    vertical.setOverlay(Boolean.valueOf(attributes.getValue(OVERLAY)));

    // orientation: 0 = auto, 1 = portrait, 2 = landscape; unknown values leave it unchanged
    String orientation = attributes.getValue(ORIENTATION);
    // An absent orientation gives 0.
    if (orientation != null) {
      if (orientation.equalsIgnoreCase("auto")) {
	vertical.setOrientation(0);
      } else if (orientation.equalsIgnoreCase("landscape")) {
	vertical.setOrientation(2);	
      } else if (orientation.equalsIgnoreCase("portrait")) {
	vertical.setOrientation(1);
      }
    } else
      vertical.setOrientation(0);

    // sharing, may not exist
    vertical.setSharingEnabled(Boolean.valueOf(attributes.getValue(SHARING)));

    // sharing url, may not exist
    try {
      // An absolute URL is stored as the sharing URL; a relative name such as "share.html" makes
      // the URL constructor throw MalformedURLException and goes to the catch.
      vertical.setSharingURL(new URL(attributes.getValue(SHARING_URL)));
    } catch (MalformedURLException e) {
      // In the catch, a non-empty value is kept as the custom sharing URL only when sharing is
      // "true". The vertical-level file path is set only if that file exists under the vertical's
      // assets. With sharing not true, the sharing URL is set to null.
      if (Boolean.valueOf(attributes.getValue(SHARING))) {
	if (!TextUtils.isEmpty(attributes.getValue(SHARING_URL)) && attributes.getValue(SHARING_URL).length() > 0) {
	  vertical.setCustomSharingURL(attributes.getValue(SHARING_URL));
	  
	  Uri uri = Uri.parse("file://" + sVerticalPath + ASSETS_SEPARATOR + attributes.getValue(SHARING_URL));
	  File file = new File(uri.getPath());
	  if (file.exists()) {
	    vertical.setVerticalCustomSharingURL(file.toString());
	  }
	}
      } else
	vertical.setSharingURL(null);
    }

    // toc, may not exist
    vertical.setTOC(Boolean.valueOf(attributes.getValue(TOC)));

    // device tablet or phone
    vertical.setDevice(attributes.getValue(DEVICE));

    // double-tap to zoom

    if (getBooleanFromString(attributes.getValue(TOWER_AND_DECK)))
      vertical.setDoubleTapEnabled(false);
    else
      vertical.setDoubleTapEnabled(true);

    // tower-follows-deck flag
    vertical.setTowerFollowsDeck(getBooleanFromString(attributes.getValue(TOWER_FOLLOWS_DECK)));

    // background-color-rgb
    vertical.setBackgroundColor(MIBUtils.parseRGBColor(attributes.getValue(BACKGROUND_COLOR)));

    // knockback
    vertical.setKnockbackColor(MIBUtils.parseRGBColor(attributes.getValue(KNOCKBACK_COLOR)));
    // Missing alpha gives 0.0; non-numeric alpha makes Float.parseFloat throw
    // NumberFormatException out of the parse.
    String alpha = attributes.getValue(KNOCKBACK_ALPHA);
    if (alpha != null)
      vertical.setKnockbackAlpha(Float.parseFloat(attributes.getValue(KNOCKBACK_ALPHA)));
    else
      vertical.setKnockbackAlpha(0.0f);
    // Knockback needs both attributes present, whatever their values.
    if (alpha != null && attributes.getValue(KNOCKBACK_COLOR) != null)
      vertical.setHasKnockBack(true);
    else
      vertical.setHasKnockBack(false);
    
    //get all overlay flags (state 0: main MIB, state 1: help MIB)
    if (mHasVerticalOverlays != null && CheckHelpMibStateSingleton.Instance().getState() == 0) {
      // The key is the raw vertical-id, which may be null; HashMap accepts a null key.
      mHasVerticalOverlays.put(attributes.getValue(VERTICAL_ID), Boolean.valueOf(attributes.getValue(OVERLAY)));
    } else if (mHasHelpVerticalOverlays != null && CheckHelpMibStateSingleton.Instance().getState() == 1) {
      mHasHelpVerticalOverlays.put(attributes.getValue(VERTICAL_ID), Boolean.valueOf(attributes.getValue(OVERLAY)));
    }
  }

  /**
   * Reads the whole file as raw bytes and searches the text for both layout names. It returns true
   * only when both "vertical_h" and "vertical_v" are found; an IOException is printed, and the
   * scan keeps whatever it had found.
   */
  private static boolean isDualLayout(String verticalPath) {
    boolean isDualLayout = false;
    boolean hasVH = false, hasVV = false;
    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(verticalPath));
      StringBuffer contents = new StringBuffer();
      byte[] data = new byte[8192];
      // Each chunk is decoded with the platform default charset and appended to one buffer.
      while ((is.read(data)) != -1) {
        contents.append(new String(data));
      }
      // A plain text search, so the names count anywhere in the file, including in attribute
      // values or text.
      int i = contents.indexOf(VERTICAL_H);
      if (i > 0) hasVH = true;
      int j = contents.indexOf(VERTICAL_V);
      if (j > 0) hasVV = true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (hasVH && hasVV) isDualLayout = true;
    
    return isDualLayout;
  }

  /**
   * Looks up verticalId in the overlay map for the current help state by scanning its entries. A
   * state other than 0 or 1, or an id that is not listed, gives false.
   */
  public static boolean isMainVerticalHasOverlay(String verticalId) {
    boolean ret = false;
    // true only when the vertical is listed with an overlay flag of false
    if (CheckHelpMibStateSingleton.Instance().getState() == 0) {
      for (Map.Entry<String, Boolean> value : mHasVerticalOverlays.entrySet()) {
	String key = value.getKey();
	if (verticalId.equals(key)) {
	  if (!value.getValue()) {
	    ret = true;
	  }
	  break;
	}
      }
    } else if (CheckHelpMibStateSingleton.Instance().getState() == 1) {
      for (Map.Entry<String, Boolean> value : mHasHelpVerticalOverlays.entrySet()) {
	String key = value.getKey();
	if (verticalId.equals(key)) {
	  if (!value.getValue()) {
	    ret = true;
	  }
	  break;
	}
      }
    }
    return ret;
  }

  /**
   * Parses the vertical file into a Vertical and returns null on an IOException; a SAXException
   * propagates. The block and overlay maps must already exist, which preParseVertical ensures.
   */
  public static Vertical parse(final String verticalPath, final int orientation, final boolean scaled, final float scaleFactor, final String mibPath, final String issueGuid) throws SAXException {
    // Clears the pointers so nothing left over from an earlier parse is attached to this vertical.
    sCurrentBlock = null;
    sCurrentImageBlock = null;
    sCurrentPdfBlock = null;
    sCurrentClickableAreaInfo = null;
    sCurrentMediaBlock = null;
    sCurrentHtmlBlock = null;
    sCurrentPopupInfo = null;
    sCurrentSlide = null;
    sCurrentSlideShowBlock = null;
    sCurrentTransition = null;
    sCurrentPanoramaBlock = null;
    sCurrentImageSequenceBlock = null;
    sCurrentAdBlock = null;

    // With scaled false the factor is 1.0, so all layout numbers stay as written.
    sScaleFactor = (scaled) ? scaleFactor : 1.0f;
    sMibPath = mibPath;
    // Strips the file name, e.g. "/x/v1/vertical.xml" gives "/x/v1". A path without '/' makes
    // lastIndexOf return -1 and substring throw.
    sVerticalPath = verticalPath.substring(0, verticalPath.lastIndexOf('/'));
    sIssueGuid = issueGuid;

    final Vertical vertical = new Vertical();

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(verticalPath);
      // clickReferenceBlocks maps a block id to the block that carries a popup;
      // mediaReferenceBlocks maps a media id to the block that contains it. Both are filled by
      // listeners during the pass and stored on the vertical afterwards.
      final HashMap<String, Block> clickReferenceBlocks = new HashMap<String, Block>();
      final HashMap<String, Block> mediaReferenceBlocks = new HashMap<String, Block>();

      RootElement root = new RootElement(VERTICAL);

      // getAtX needs the device and mib version, so it runs after handleVerticalAttributes. The
      // root start fires before any child element, so the image listeners already see sAtNx.
      root.setStartElementListener(new StartElementListener() {
          @Override
          public void start(Attributes attributes) {
            handleVerticalAttributes(vertical, attributes);
            sAtNx = MIBUtils.getAtX(vertical.getDevice(), vertical.getMibVersion());
          }
        });

      // Dual layout is detected by a plain text scan of the whole file before SAX parsing starts,
      // because the element tree has to be wired to either the root or to the vertical_v /
      // vertical_h children before parseXml runs.
      boolean isDualLayout = isDualLayout(verticalPath);

      vertical.setDualLayout(isDualLayout);

      // The caller's orientation is stored as given and does not choose a layout here; both
      // layouts are parsed.
      vertical.setLayoutOrientation(orientation);

      Element verticalChild = null, verticalChild2 = null;
      // Layout numbers: 0 for a single layout, 1 for vertical_v and 2 for vertical_h. The tower
      // and slide listeners send layout 2 to the alt tower and alt deck, and everything else to
      // the main ones.
      int layout = 0, layout2 = 1;
      if (isDualLayout) {
        LogUtils.d(LOG_TAG, "Vertical is dual layout");
        verticalChild = root.getChild(VERTICAL_V);
        verticalChild2 = root.getChild(VERTICAL_H);
        layout = 1;
        layout2 = 2;
      } else {
        verticalChild = root;
      }
      
      prepareVertical(vertical, verticalChild, clickReferenceBlocks, mediaReferenceBlocks, layout);
      if (isDualLayout) {
	prepareVertical(vertical, verticalChild2, clickReferenceBlocks, mediaReferenceBlocks, layout2);

      }

      // All listeners fire during this call; a SAXException leaves this method, and an IOException
      // makes it return null.
      IssueParser.parseXml(fis, root.getContentHandler());
    
      vertical.setClickReferenceHashMap(clickReferenceBlocks);
      vertical.setMediaReferenceHashMap(mediaReferenceBlocks);
    } catch (IOException e) {
    
      return null;
    } finally {
      MIBUtils.close(fis);
    }
    // Reached only after a successful pass; the IOException path returns before this line.
    sAtNx = null;
    
    return vertical;
  }

  /**
   * Parse a small subset where we are only interested in a few data of the vertical
   * 
   */
  public static VerticalInfo preParseVertical(final String verticalPath, final int orientation, final String mibPath) throws SAXException {
    // Raw, unscaled heights of non-hanging tower blocks and of deck slides, summed after parsing.
    final ArrayList<Float> towerBlocks = new ArrayList<Float>();
    final ArrayList<Float> deckSlides = new ArrayList<Float>();
    final VerticalInfo verticalInfo = new VerticalInfo();
    // Starts a fresh block map and a fresh overlay map for the current help state, dropping
    // entries from earlier verticals.
    mVerticalBlocks = new HashMap<String, ArrayList<Block>>();
    if (CheckHelpMibStateSingleton.Instance().getState() == 0) { 
      mHasVerticalOverlays = new HashMap<String, Boolean>();
    } else if (CheckHelpMibStateSingleton.Instance().getState() == 1) {
      mHasHelpVerticalOverlays = new HashMap<String, Boolean>();
    }
    
    final Vertical vertical = new Vertical();

    RootElement root = new RootElement(VERTICAL);
    
    root.setStartElementListener(new StartElementListener() {

        @Override
        public void start(Attributes attributes) {
          handleVerticalAttributes(vertical, attributes);
          // The id is copied as soon as the root starts, so it is set even if no child elements
          // follow.
          verticalInfo.mVerticalId = vertical.getVerticalId();
        }

      });

    Element verticalChild = null;
    boolean isDualLayout = isDualLayout(verticalPath);

    // Orientation 2 selects vertical_h and any other value selects vertical_v, matching the layout
    // numbers parse gives the alt and main tower and deck.
    if (isDualLayout) {
      // We have a horizontal and vertical layout. Add considered layout, others we don't care about
      if (orientation == 2)
        verticalChild = root.getChild(VERTICAL_H);
      else
        verticalChild = root.getChild(VERTICAL_V);
    } else {
      verticalChild = root;
    }

    // A local copy of the directory, since this pass does not set sVerticalPath; e.g.
    // "/x/v1/vertical.xml" gives "/x/v1".
    final String pathToVertical = verticalPath.substring(0, verticalPath.lastIndexOf('/'));
    StartElementListener mediaListener = new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        // Only media flagged add-to-playlist is collected; the list is created on the first such
        // item.
        if (parseBoolean(attributes.getValue(MEDIA_ADD_TO_PLAYLIST))) {
          if (verticalInfo.mPlaylistMedia == null)
            verticalInfo.mPlaylistMedia = new ArrayList<PlaylistItem>();

          // Besides a missing scheme, any scheme other than http or https also gets the
          // shared-assets or assets directory put in front.
          Uri mediaUri = Uri.parse(attributes.getValue(MEDIA_SRC));
          String scheme = mediaUri.getScheme();
          // if scheme is null, then this points to a local file
          if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
            mediaUri = Uri.parse("file://" + (parseBoolean(attributes.getValue(MEDIA_SHARED_ASSET)) ? mibPath + SHEARED_ASSETS_SEPARATOR : pathToVertical + ASSETS_SEPARATOR) + mediaUri);

          PlaylistItem item = new PlaylistItem();
          item.mUri = mediaUri;
          // Loop follows repeat-media-at-end through getBooleanFromString.
          item.mLoop = parseBoolean(attributes.getValue(MEDIA_REPEAT_AT_END));
          verticalInfo.mPlaylistMedia.add(item);
        }
      }
    };

    // Only tower/block/media and deck/slide/block/media are wired in this pass, so media inside
    // slideshows, panoramas or nested blocks is not collected.
    Element tower = verticalChild.getChild(TOWER);
    Element towerBlock = tower.getChild(BLOCK);
    Element towerMedia = towerBlock.getChild(BLOCK_MEDIA);
    towerMedia.setStartElementListener(mediaListener);

    towerBlock.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        // Hanging blocks do not add to the tower height. A missing or non-numeric height makes
        // Float.valueOf throw out of the pass.
        if (attributes.getValue(BLOCK_HANG) == null)
          towerBlocks.add(Float.valueOf(attributes.getValue(BLOCK_HEIGHT)));
      }

    });

    Element deck = verticalChild.getChild(DECK);
    Element slide = deck.getChild(SLIDE);
    slide.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        // Every slide adds its raw height; a missing or non-numeric height throws.
        deckSlides.add(Float.valueOf(attributes.getValue(SLIDE_HEIGHT)));
      }

    });

    Element deckBlock = slide.getChild(BLOCK);
    Element deckMedia = deckBlock.getChild(BLOCK_MEDIA);
    deckMedia.setStartElementListener(mediaListener);

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(verticalPath);
      IssueParser.parseXml(fis, root.getContentHandler());
      float towerHeight = 0.0f, deckHeight = 0.0f;
      for (float height : towerBlocks) {
        towerHeight += height;
      }
      for (float height : deckSlides) {
        deckHeight += height;
      }
      // E.g. tower blocks 400 and 600 plus a hanging 200 give 1000, and slides 768 and 768 give
      // 1536, so mHeight is 1536.
      verticalInfo.mHeight = Math.max(towerHeight, deckHeight);
    } catch (IOException e) {

      // An IOException gives null; a SAXException from parseXml propagates.
      return null;
    } finally {
      MIBUtils.close(fis);
    }

    return verticalInfo;
  }

  /**
   * Wires the listener tree for one layout under verticalChild. It creates one set of item
   * listeners and reuses them for tower blocks, deck blocks and blocks nested in slideshows, and
   * those listeners talk only through the static sCurrent* fields and the two reference maps.
   * layout picks the main or alt tower and deck when blocks and slides end.
   */
  public static void prepareVertical(final Vertical vertical, Element verticalChild, final HashMap<String, Block> clickReferenceBlocks, 
                                     final HashMap<String, Block> mediaReferenceBlocks, final int layout) {

    // Handles img elements, which can yield either an image or a PDF item.
    ElementListener imageListener = new ElementListener() {

      // flag for pdf parsing
      private int pdfFlag = 0;

      @Override
      public void start(Attributes attributes) {
        // The choice rests on a ".pdf" substring in the resolved path. pdfFlag keeps the choice
        // for end(), which gets no attributes; the flag lives in this listener instance, shared by
        // all places it is wired.
        String path = MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), sAtNx);
        Uri pdfXsl = Uri.parse(path);

        if (pdfXsl.toString().contains(".pdf")) {
          pdfFlag = 1;
          sCurrentPdfBlock = parsePdfBlock(vertical, attributes);
        } else {
          pdfFlag = 0;
          sCurrentImageBlock = parseImageBlock(vertical, attributes);
        }
      }

      // Images that come after a slideshow element in the same block are redirected into that
      // slideshow here, while images that come before it are moved by the slideshow end listener.
      // Either order therefore ends with every plain image inside the first slideshow of the
      // block.
      @Override
      public void end() {
        // check if this is a slideshow child, and add it to the slideshow
        for (AbstractBlockItem item : sCurrentBlock.getBlockItemList()) {
          if (SlideShowBlock.class.isInstance(item)) {
            // got one, add the image to a block and add the block to the slideshow, then return
            Block block = new Block();
            block.getBlockItemList().add(sCurrentImageBlock);
            // block size without the margin on the pinned side
            Pair<Integer, Integer> size = getBlockSize();
            block.setWidth(size.first);
            block.setHeight(size.second);
            ((SlideShowBlock) item).addBlock(block);
            return;
          }
        }
        // not a slideshow child - just add the block item
        if (pdfFlag == 1)
          sCurrentBlock.getBlockItemList().add(sCurrentPdfBlock);
        else
          sCurrentBlock.getBlockItemList().add(sCurrentImageBlock);
      }
    };
        
    // Clickable areas attach to sCurrentBlock, which is the nested block while inside a slideshow
    // block.
    ElementListener clickableAreaListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        sCurrentClickableAreaInfo = parseClickableAreaBlock(vertical, attributes);
      }

      @Override
      public void end() {
        sCurrentBlock.getBlockItemList().add(sCurrentClickableAreaInfo);
      }
    };
        
    // Registers the media's block under the media id, so duplicate ids keep the last block and a
    // null id becomes a null key.
    ElementListener mediaListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        sCurrentMediaBlock = parseMediaBlock(vertical, attributes);
      }

      @Override
      public void end() {
        sCurrentBlock.getBlockItemList().add(sCurrentMediaBlock);
        mediaReferenceBlocks.put(sCurrentMediaBlock.getId(), sCurrentBlock);
      }
    };
        
    ElementListener htmlListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        sCurrentHtmlBlock = parseHtmlBlock(vertical, attributes);
      }
	
      @Override
      public void end() {
        sCurrentBlock.getBlockItemList().add(sCurrentHtmlBlock);
      }
    };
	
    // The popup info goes to the block that contains the popup element, and that block becomes
    // reachable through clickReferenceBlocks by its id.
    ElementListener popupListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        sCurrentPopupInfo = parsePopupInfo(sCurrentBlock, attributes);
      }

      @Override
      public void end() {
        sCurrentBlock.setPopupInfo(sCurrentPopupInfo);
        clickReferenceBlocks.put(sCurrentBlock.getId(), sCurrentBlock);
        // Only items added before the popup element ends are seen, and each ImageBlock overwrites
        // the path, so the last earlier image wins. Images after the popup leave the path unset.
        for (AbstractBlockItem item : sCurrentBlock.getBlockItemList()) {
		  if (item instanceof ImageBlock)
		    sCurrentPopupInfo.setPath(item.getUri().toString());
        }
      }
    };
	
    // Turns the block's images into slideshow pages and replaces them with the slideshow item.
    ElementListener slideshowListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        sCurrentSlideShowBlock = parseSlideShowBlock(attributes);
      }

      @Override
      public void end() {
        // collect the images of the current block
        ArrayList<AbstractBlockItem> removeList = new ArrayList<AbstractBlockItem>();
        // Collects every ImageBlock added to the block before the slideshow closes; each becomes a
        // page in its own wrapper block sized by getBlockSize.
        for (AbstractBlockItem item : sCurrentBlock.getBlockItemList()) {
		  if (ImageBlock.class.isInstance(item))
		    removeList.add(item);
        }
        // add images to a block and set as slide show block
        for (int i = 0; i < removeList.size(); i++) {
          Block block = new Block();
          block.getBlockItemList().add(removeList.get(i));
          // block size without the margin on the pinned side
          Pair<Integer,Integer> size = getBlockSize();
          block.setWidth(size.first);
          block.setHeight(size.second);
          sCurrentSlideShowBlock.addBlock(block);
	    } 
		    
        // Remove images from current block
        sCurrentBlock.getBlockItemList().removeAll(removeList);
        // Add slide show block to current block
        sCurrentBlock.getBlockItemList().add(sCurrentSlideShowBlock);
      }
    };
	
    // Panorama image paths are appended by panoramaImgListener before this end listener adds the
    // panorama to the block.
    ElementListener panoramaListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        sCurrentPanoramaBlock = parsePanoramaBlock(attributes);
      }

      @Override
      public void end() {
	    sCurrentBlock.getBlockItemList().add(sCurrentPanoramaBlock);
	        
      }
    };

    // Passes null instead of sAtNx to getCorrectImagePath, and resolves only scheme-less paths
    // against an asset directory.
    ElementListener panoramaImgListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        String path = MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), null);
	    Uri imgUri = Uri.parse(path);
	    String scheme = imgUri.getScheme();
	    // if scheme is null, then this points to a local file
	    if (scheme == null)
	      imgUri = resolveLocalAssetUri(imgUri, parseBoolean(attributes.getValue(IMG_SHARED_ASSET)));
	         
	    sCurrentPanoramaBlock.addImagePath(imgUri.toString());
      }

      @Override
      public void end() {
      }

    };

    // Adds the HTML text item built at start to the current block.
    ElementListener htmltextlistener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        sCurrentHtmlTextBlock = parseHtmlTextBlock(attributes);
      }

      @Override
      public void end() {
        sCurrentBlock.getBlockItemList().add(sCurrentHtmlTextBlock);
      }
    };

    // Adds the image sequence, with the frame paths gathered so far, to the current block.
    ElementListener imageSequenceListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        sCurrentImageSequenceBlock = parseImageSequenceBlock(attributes);
      }

      @Override
      public void end() {
        sCurrentBlock.getBlockItemList().add(sCurrentImageSequenceBlock);
      }
    };
	
    // Same path handling as panorama images: null instead of sAtNx, and only scheme-less paths are
    // resolved.
    ElementListener imageSequenceImgListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        String path = MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), null);
        Uri imgUri = Uri.parse(path);
        String scheme = imgUri.getScheme();
        // if scheme is null, then this points to a local file
        if (scheme == null)
          imgUri = resolveLocalAssetUri(imgUri, parseBoolean(attributes.getValue(IMG_SHARED_ASSET)));

        sCurrentImageSequenceBlock.addImagePath(imgUri.toString());
      }

      @Override
      public void end() {

      }
    };

    //AD part
    ElementListener adListener = new ElementListener() {

      @Override
      public void start(Attributes attributes) {
	sCurrentAdBlock = parseAdBlock(attributes);
      }

      @Override
      public void end() {
	sCurrentBlock.getBlockItemList().add(sCurrentAdBlock);
      }
    };
	
    // A tower holds blocks and transitions as siblings, and the transition listener runs only at
    // transition start.
    Element tower = verticalChild.getChild(TOWER);
    final Element towerBlock = tower.getChild(BLOCK);
    final Element transition = tower.getChild(TRANSITION);
	
    // A block start makes it current; the end puts it in a tower after all its children have been
    // attached.
    towerBlock.setElementListener(new ElementListener() {

      @Override
      public void start(Attributes attributes) {
        sCurrentBlock = parseBlock(vertical, attributes);
      }

      @Override
      public void end() {
        // everything ready.
        Tower tower = null;
        // Towers are created lazily when the first block of a layout ends; layouts 0 and 1 share
        // the main tower.
        if (vertical.isDualLayout()) {
          // layout 2 is the horizontal layout
          if (layout == 2) {
			tower = vertical.getAltTower();
			if (tower == null) {
			  tower = new Tower();
			  vertical.setAltTower(tower);
			}
          } else {
			tower = vertical.getTower();
			if (tower == null) {
		      tower = new Tower();
		      vertical.setTower(tower);
			}
          }
        } else {
          tower = vertical.getTower();
          if (tower == null) {
            tower = new Tower();
            vertical.setTower(tower);
          }
        }

        // A pending transition goes only to a block with a hang offset of -1; a block with another
        // offset leaves it pending for a later block.
        if (sTransitionFound && sCurrentBlock.getHangOffset() == -1) {
          sCurrentBlock.setTransition(sCurrentTransition);
          sTransitionFound = false;
        }

        // Tower blocks are kept in the order their elements end, which is document order since
        // blocks do not nest here.
        tower.getBlockList().add(sCurrentBlock);
      }
    });
        
    // Makes the nested block current so its items attach to it, then adds it to
    // sCurrentSlideShowBlock.
    ElementListener slideshowBlockListener = new ElementListener() {

      // A single slot, so it restores just one level of nesting.
      private Block previousBlock;

      @Override
      public void start(Attributes attributes) {
        previousBlock = sCurrentBlock;
        sCurrentBlock = parseBlock(vertical, attributes);
      }

      @Override
      public void end() {
        // Block of a slideshow
		sCurrentSlideShowBlock.addBlock(sCurrentBlock);
		// Restores the outer block so any later siblings of the slideshow attach to it.
		sCurrentBlock = previousBlock;
      }
    };
    
    // The same listener objects serve tower blocks, deck blocks and slideshow blocks, so their
    // behavior depends entirely on which block is current.
    final Element slideShow = towerBlock.getChild(BLOCK_SLIDESHOW);
    final Element layoutImg = towerBlock.getChild(BLOCK_IMAGE);
    final Element clickableArea = towerBlock.getChild(BLOCK_CLICK_AREA);
    final Element media = towerBlock.getChild(BLOCK_MEDIA);
    final Element html = towerBlock.getChild(BLOCK_HTML);
    final Element popup = towerBlock.getChild(BLOCK_POPUP);
    final Element htmltext = towerBlock.getChild(BLOCK_HTMLTEXT);
    final Element panorama = towerBlock.getChild(BLOCK_PANORAMA);
    final Element imageSequence = towerBlock.getChild(BLOCK_IMAGESEQUENCE);
    final Element adBlock = towerBlock.getChild(BLOCK_AD);
        
    layoutImg.setElementListener(imageListener);
    clickableArea.setElementListener(clickableAreaListener);
    media.setElementListener(mediaListener);
    html.setElementListener(htmlListener);
    popup.setElementListener(popupListener);
    slideShow.setElementListener(slideshowListener);
    htmltext.setElementListener(htmltextlistener);
    panorama.setElementListener(panoramaListener);
    imageSequence.setElementListener(imageSequenceListener);
    adBlock.setElementListener(adListener);

    // Blocks nested in a slideshow get the item listeners but no slideshow listener of their own.
    Element slideShowBlock = slideShow.getChild(BLOCK);
    slideShowBlock.setElementListener(slideshowBlockListener);
    panorama.getChild(BLOCK_IMAGE).setElementListener(panoramaImgListener);
    imageSequence.getChild(BLOCK_IMAGE).setElementListener(imageSequenceImgListener);
        
    final Element slideShowImg = slideShowBlock.getChild(BLOCK_IMAGE);
    final Element slideShowClickableArea = slideShowBlock.getChild(BLOCK_CLICK_AREA);
    final Element slideShowMedia = slideShowBlock.getChild(BLOCK_MEDIA);
    final Element slideShowHtml = slideShowBlock.getChild(BLOCK_HTML);
    final Element slideShowPopup = slideShowBlock.getChild(BLOCK_POPUP);
    final Element slideShowHtmltext = slideShowBlock.getChild(BLOCK_HTMLTEXT);
    final Element slideShowPanorama = slideShowBlock.getChild(BLOCK_PANORAMA);
    final Element slideShowImageSequence = slideShowBlock.getChild(BLOCK_IMAGESEQUENCE);
    final Element slideShowAdBlock = slideShowBlock.getChild(BLOCK_AD);
        
    slideShowImg.setElementListener(imageListener);
    slideShowClickableArea.setElementListener(clickableAreaListener);
    slideShowMedia.setElementListener(mediaListener);
    slideShowHtml.setElementListener(htmlListener);
    slideShowPopup.setElementListener(popupListener);
    slideShowHtmltext.setElementListener(htmltextlistener);
    slideShowPanorama.setElementListener(panoramaListener);
    slideShowImageSequence.setElementListener(imageSequenceListener);
    slideShowAdBlock.setElementListener(adListener);
	
    // Only the start is listened to; the transition waits in sCurrentTransition until a tower
    // block ends.
    transition.setStartElementListener(new StartElementListener() {
        @Override
        public void start(Attributes attributes) {
          sCurrentTransition = parseTransition(attributes);
          sTransitionFound = true;
        }
      });
        
    Element deck = verticalChild.getChild(DECK);
    final Element slide = deck.getChild(SLIDE);

    // The slide start makes the slide current; the end puts it into the deck for this layout.
    slide.setElementListener(new ElementListener() {

        @Override
        public void start(Attributes attributes) {
		  sCurrentSlide = parseSlide(attributes);
        }
            
        @Override
        public void end() {
		  Deck deck = null;
		  // Decks are created lazily like towers; layout 2 uses the alt deck.
		  if (vertical.isDualLayout()) {
		    if (layout == 2) {
		      deck = vertical.getAltDeck();
		      if (deck == null) {
						deck = new Deck();
						vertical.setAltDeck(deck);
		      }
		    } else {
		      deck = vertical.getDeck();
		      if (deck == null) {
					    deck = new Deck();
					    vertical.setDeck(deck);
						}
		    }
		  } else {
		    deck = vertical.getDeck();
		    if (deck == null) {
		      deck = new Deck();
		      vertical.setDeck(deck);
		    }
		  }
		  deck.getSlideList().add(sCurrentSlide);
        }
      });
        
    final Element deckBlock = slide.getChild(BLOCK);
    // A deck block start makes the block current and registers it under the vertical id; the end
    // adds it to the current slide.
    deckBlock.setElementListener(new ElementListener() {

        @Override
        public void start(Attributes attributes) {
		  sCurrentBlock = parseBlock(vertical, attributes);
		  // Only deck blocks are registered in mVerticalBlocks; tower and slideshow-nested blocks
		  // are not. The vertical id is already set because the root start fires first.
		  addVerticalBlock(vertical.getVerticalId(), sCurrentBlock);
        }
	
        @Override
        public void end() {
          sCurrentSlide.getBlockList().add(sCurrentBlock);
        }
	
      });

    final Element deckLayoutImg = deckBlock.getChild(BLOCK_IMAGE);
    final Element deckClickableArea = deckBlock.getChild(BLOCK_CLICK_AREA);
    final Element deckMedia = deckBlock.getChild(BLOCK_MEDIA);
    final Element deckHtml = deckBlock.getChild(BLOCK_HTML);
    final Element deckPopup = deckBlock.getChild(BLOCK_POPUP);
    final Element deckSlideShow = deckBlock.getChild(BLOCK_SLIDESHOW);
    final Element deckHtmltext = deckBlock.getChild(BLOCK_HTMLTEXT);
    final Element deckPanorama = deckBlock.getChild(BLOCK_PANORAMA);
    final Element deckImageSequence = deckBlock.getChild(BLOCK_IMAGESEQUENCE);
    final Element deckAdBlock = deckBlock.getChild(BLOCK_AD);
        
    deckLayoutImg.setElementListener(imageListener);
    deckClickableArea.setElementListener(clickableAreaListener);
    deckMedia.setElementListener(mediaListener);
    deckHtml.setElementListener(htmlListener);
    deckPopup.setElementListener(popupListener);
    deckSlideShow.setElementListener(slideshowListener);
    deckHtmltext.setElementListener(htmltextlistener);
    deckPanorama.setElementListener(panoramaListener);
    deckImageSequence.setElementListener(imageSequenceListener);
    deckAdBlock.setElementListener(adListener);

    Element deckSlideShowBlock = deckSlideShow.getChild(BLOCK);
    deckSlideShowBlock.setElementListener(slideshowBlockListener);
    deckPanorama.getChild(BLOCK_IMAGE).setElementListener(panoramaImgListener);
    deckImageSequence.getChild(BLOCK_IMAGE).setElementListener(imageSequenceImgListener);
        
    final Element deckSlideShowImg = deckSlideShowBlock.getChild(BLOCK_IMAGE);
    final Element deckSlideShowClickableArea = deckSlideShowBlock.getChild(BLOCK_CLICK_AREA);
    final Element deckSlideShowMedia = deckSlideShowBlock.getChild(BLOCK_MEDIA);
    final Element deckSlideShowHtml = deckSlideShowBlock.getChild(BLOCK_HTML);
    final Element deckSlideShowPopup = deckSlideShowBlock.getChild(BLOCK_POPUP);
    final Element deckSlideShowHtmltext = deckSlideShowBlock.getChild(BLOCK_HTMLTEXT);
    final Element deckSlideShowPanorama = deckSlideShowBlock.getChild(BLOCK_PANORAMA);
    final Element deckSlideShowImageSequence = deckSlideShowBlock.getChild(BLOCK_IMAGESEQUENCE);
    final Element deckSlideShowAdBlock = deckSlideShowBlock.getChild(BLOCK_AD);
        
    deckSlideShowImg.setElementListener(imageListener);
    deckSlideShowClickableArea.setElementListener(clickableAreaListener);
    deckSlideShowMedia.setElementListener(mediaListener);
    deckSlideShowHtml.setElementListener(htmlListener);
    deckSlideShowPopup.setElementListener(popupListener);
    deckSlideShowHtmltext.setElementListener(htmltextlistener);
    deckSlideShowPanorama.setElementListener(panoramaListener);
    deckSlideShowImageSequence.setElementListener(imageSequenceListener);
    deckSlideShowAdBlock.setElementListener(adListener);
  }

  /**
   * Public entry points from here on forward unchanged to the private builders and helpers, so
   * they share the same static state and input rules.
   */
  public static Uri resolveLocalAssetUri(Uri imgUri, boolean isSharedAsset) {
    return getLocalAssetUri(imgUri, isSharedAsset);
  }

  public static void addVerticalBlock(String verticalId, Block block){
    addBlocksToVertical(verticalId, block);
  }

  public static AdBlock parseAdBlock(Attributes attributes) {
    return createAdBlock(attributes);
  }

  public static Block parseBlock(Vertical vertical, Attributes attributes) {
    return createBlock(vertical, attributes);
    
  }
      
  public static ClickableAreaBlock parseClickableAreaBlock(Vertical vertical, Attributes attributes) {
    return createClickableAreaBlock(vertical, attributes);
  }

  public static HtmlBlock parseHtmlBlock(Vertical vertical, Attributes attributes) {
    return createHtmlBlock(vertical, attributes);
  }

  public static HtmlTextBlock parseHtmlTextBlock(Attributes attributes) {
    return createHtmlTextBlock(attributes);
  }

  public static ImageBlock parseImageBlock(Vertical vertical, Attributes attributes) {
    return createImageBlock(vertical, attributes);
  }

  public static ImageSequenceBlock parseImageSequenceBlock(Attributes attributes) {
    return createImageSequenceBlock(attributes);
  }

  public static MediaBlock parseMediaBlock(Vertical vertical, Attributes attributes) {
    return createMediaBlock(vertical, attributes);
  }

  public static PanoramaBlock parsePanoramaBlock(Attributes attributes) {
    return createPanoramaBlock(attributes);
  }

  public static PdfBlock parsePdfBlock(Vertical vertical, Attributes attributes) {
    return createPdfBlock(vertical, attributes);
  }

  public static PopupInfo parsePopupInfo(Block b, Attributes attributes) {
    return createPopupInfo(b, attributes);
  }
                                   
  public static Slide parseSlide(Attributes attributes) {
    return createSlideBlock(attributes);
  }

  public static SlideShowBlock parseSlideShowBlock(Attributes attributes) {
    return createSlideShowBlock(attributes);
  }

  public static Transition parseTransition(Attributes attributes) {
    return createTransition(attributes);
  }

  /**
   * Reads sCurrentBlock, so it is only meaningful while a block is being parsed.
   */
  public static Pair<Integer, Integer> getBlockSize() {
    return getActualBlockSize();
  }

  /**
   * Same rules as getBooleanFromString: only null, "0" and "false" in any case give false.
   */
  public static boolean parseBoolean(String value) {
    return getBooleanFromString(value);
  }

  public static void parseVerticalAttributes(Vertical vertical, Attributes attributes) {
    handleVerticalAttributes(vertical, attributes);
  }

  /**
   * Effect and easing come from Transition's lookups; the target slide id is kept raw.
   */
  private static Transition createTransition(Attributes attributes) {
    Transition transition = new Transition();
    transition.setEffect(Transition.getEffectFromString(attributes.getValue(TRANSITION_EFFECT)));
    transition.setEasing(Transition.getEasingFromString(attributes.getValue(TRANSITION_EASING)));
    transition.setTarget(attributes.getValue(TRANSITION_TO_SLIDE));
    return transition;
  }

  /**
   * Result of preParseVertical.
   */
  public static class VerticalInfo {
    public String mVerticalId;
    /**
     * Larger of the summed tower and deck heights, unscaled.
     */
    public float mHeight = 0.0f;
    /**
     * Stays null when no tower or deck block media is flagged add-to-playlist.
     */
    public List<PlaylistItem> mPlaylistMedia = null;
  }
}
