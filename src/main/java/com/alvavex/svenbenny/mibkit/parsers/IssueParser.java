/*
 * Reads issuePath/issue.xml into a MIBIssue, returning null if the file cannot be opened or read.
 * parse builds an android.sax element tree whose listeners copy root attributes and text elements
 * into the issue, then streams the file through parseXml. VerticalParser pre-reads each vertical
 * under toc, overlay and verticals from verticals/<link>/vertical.xml, and one that fails is
 * printed and skipped. Because the file is streamed, a vertical's overlay fallback only sees
 * overlay entries that appeared earlier in issue.xml. The boolean and integer helpers turn
 * attribute strings into values with fixed defaults.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IssueParser {
	/**
	 * Tag and attribute names as they appear in issue.xml; VERTICAL_ORIENTATION and
	 * VERTICAL_OVERLAY share their strings with ORIENTATION and OVERLAY.
	 */
	public static final String ISSUE_GUID = "issue-guid";
	public static final String DESCRIPTION = "description";
	public static final String SHORT_DESCRIPTION = "short-description";
	public static final String ORIENTATION = "orientation";
	public static final String OVERLAY = "overlay";
	public static final String VERTICALS = "verticals";
	public static final String VERTICAL = "vertical";
	public static final String VERTICAL_NAME = "name";
	public static final String VERTICAL_LINK = "link";
	public static final String VERTICAL_ORIENTATION = "orientation";
	public static final String VERTICAL_OVERLAY = "overlay";
	public static final String BRAND = "brand";
	public static final String ISSUE = "issue";
	public static final String MIB_VERSION = "mib-version";
	public static final String TOC_WIDTH = "tocViewWidth";
	public static final String TOC_HEIGHT = "tocViewHeight";
	public static final String PUBLICATION_DATE = "publication-date";
	public static final String ISSUE_PREVIEWS = "issuepreviews";
	public static final String LONG_PRESS = "long-press-only";
	public static final String ISSUE_NAVIGATION_INDICATORS_DISABLED = "issue-navigation-indicators-disabled";
	public static final String DECK_SLIDE_INDICATORS_DISABLED = "deck-slide-indicators-disabled";
	public static final String COMPACT_VERTICALS = "compact-verticals";
	public static final String DEVICE = "device";
	public static final String TOC = "toc";
	public static final String NAVIGATION_TYPE = "navigation-type";
	public static final String DISABLE_JUMP_ANIMATION = "disable-jump-link-animations";
	public static final String BOOKMARK_DISABLED = "bookmark-disabled";

	public static final String MIB_SIZE = "mib-size";
	private static final String LOG_TAG = "IssueParser";
	public static final String SEARCH_ENABLE = "search-enable";

	/**
	 * res supplies the display metrics for the device element, the current orientation passed to
	 * every vertical pre-parse, and the hot zone margin dimension.
	 */
	public static MIBIssue parse(
			final String issuePath,
			final Resources res) throws SAXException {

		final MIBIssue issue = new MIBIssue(issuePath);
		// Example: issuePath "/data/issue1" and link "v3" make the vertical file
		// "/data/issue1/verticals/v3/vertical.xml".
		final String verticalsPath = issuePath + File.separator + VERTICALS;
		// The listeners below add straight into the lists these getters return, so nothing is
		// copied back after parsing.
		final List<VerticalListElement> verticalList = issue.getVerticalList();
		final List<Float> verticalHeightList =
				issue.getVerticalHeightList();

		final List<VerticalListElement> overlayList =
				issue.getOverlay();

		// The tree matches only a document whose root element is issue, and elements are matched
		// by their position under it, so a vertical is seen only as a child of toc, overlay or
		// verticals.
		final RootElement rootElement = new RootElement(ISSUE);
		final Element issueGuidElement =
				rootElement.getChild(ISSUE_GUID);
		final Element descriptionElement =
				rootElement.getChild(DESCRIPTION);
		final Element shortDescriptionElement =
				rootElement.getChild(SHORT_DESCRIPTION);
		final Element issueDeviceElement =
				rootElement.getChild(DEVICE);
		final Element tocElement =
				rootElement.getChild(TOC);
		final Element tocVerticalsElement =
				tocElement.getChild(VERTICAL);
		final Element verticalsVerticalsElement =
				rootElement.getChild(VERTICALS).getChild(VERTICAL);
		final Element overlayVerticalElement = rootElement.getChild(OVERLAY).getChild(VERTICAL);

		final Element mibSizeElement = rootElement.getChild(MIB_SIZE);


		// Runs once on the opening issue tag, before any child listener, so the version stored
		// here is already set when the verticals below compare it.
		rootElement.setStartElementListener(
				new StartElementListener() {
					@Override
					public void start(final Attributes attributes) {

						issue.setVersion(attributes.getValue(MIB_VERSION));

						final String orientationValue = attributes.getValue(ORIENTATION);

						// A missing orientation means undefined; an unrecognized value such as
						// "sideways" calls no setter and leaves the issue's own default.
						if (orientationValue != null) {
							if (orientationValue.equalsIgnoreCase("auto")) {
								issue.setOrientation(Configuration.ORIENTATION_UNDEFINED);
							} else if (orientationValue.equalsIgnoreCase("landscape")) {
								issue.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
							} else if (orientationValue.equalsIgnoreCase("portrait")) {
								issue.setOrientation(Configuration.ORIENTATION_PORTRAIT);
							}
						} else {
							issue.setOrientation(Configuration.ORIENTATION_UNDEFINED);
						}

						// Each of these flags reads as false when absent or "0" and as true for
						// any other value.
						issue.setLongPressOnly(
								parseBooleanAttribute(
										attributes.getValue(LONG_PRESS)));

						issue.setIssueNavigationIndicatorsDisabled(
								parseBooleanAttribute(
										attributes.getValue(ISSUE_NAVIGATION_INDICATORS_DISABLED)));

						issue.setDeckViewSlideIndicatorsDisabled(
								parseBooleanAttribute(
										attributes.getValue(DECK_SLIDE_INDICATORS_DISABLED)));

						MIBIssue.NavigationType navigationType = MIBIssue.getNavigationTypeFromString(attributes.getValue(NAVIGATION_TYPE));

						// When the lookup yields null the type becomes Default, so the issue
						// always gets a non-null navigation type.
						if (navigationType == null) {
							navigationType = MIBIssue.NavigationType.Default;
						}

						issue.setNavigationType(navigationType);

						issue.setJumpLinkAnimationDisabled(
								parseBooleanAttribute(
										attributes.getValue(DISABLE_JUMP_ANIMATION)));

						// The hot zone flag is 7 for Default navigation and 0 for any other type.
						if (navigationType != MIBIssue.NavigationType.Default) {
							issue.setHotZoneFlag(0);
						} else {
							issue.setHotZoneFlag(7);
						}

						issue.setCompactVerticals(
								parseBooleanAttribute(
										attributes.getValue(COMPACT_VERTICALS)));

						// The attribute names a disabled state, so it is inverted: absent or "0"
						// enables bookmarks, and any other value disables them.
						issue.setBookmarksEnabled(
								parseBooleanAttribute(
										attributes.getValue(BOOKMARK_DISABLED)) == false);

						boolean searchable = parseBooleanAttribute(
								attributes
										.getValue(SEARCH_ENABLE));
						issue.setSearchEnable(searchable);
					}
				});

		// Brand, GUID, description and short description are stored from the element's text once
		// its end tag is read.
		rootElement
				.getChild(BRAND)
				.setEndTextElementListener(
						new EndTextElementListener() {
							@Override
							public void end(final String body) {
								issue.setBrand(body);
							}
						});

		issueGuidElement
				.setEndTextElementListener(
						new EndTextElementListener() {
							@Override
							public void end(final String body) {
								issue.setIssueGUID(body);
							}
						});

		// publication-date here and mib-size below are only logged, not stored on the issue.
		rootElement
				.getChild(PUBLICATION_DATE)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						LogUtils.i(LOG_TAG, "publication-date = " + body);
					}
				});


		descriptionElement
				.setEndTextElementListener(
						new EndTextElementListener() {
							@Override
							public void end(final String body) {
								issue.setDescription(body);
							}
						});

		shortDescriptionElement
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						issue.setIssueShortDescription(body);
					}
				});

		issueDeviceElement
				.setEndTextElementListener(
						new EndTextElementListener() {
							@Override
							public void end(final String body) {
								// The device text is stored together with the current display
								// metrics.
								issue.setDevice(body,
										res.getDisplayMetrics());
							}
						});

		mibSizeElement
				.setEndTextElementListener(
						new EndTextElementListener() {
							@Override
							public void end(final String body) {
								LogUtils.i(LOG_TAG, "mib-size = " + body);
							}
						});

		tocElement.setStartElementListener(
				new StartElementListener() {
					@Override
					public void start(final Attributes attributes) {

						// A missing or non-numeric width or height becomes -1.
						final int tocWidth =
								parseIntAttribute(
										attributes.getValue(TOC_WIDTH));

						final int tocHeight =
								parseIntAttribute(
										attributes.getValue(TOC_HEIGHT));

						issue.setTocWidth(tocWidth);
						issue.setTocHeight(tocHeight);
					}
				});

		// Each toc vertical that pre-parses is passed to setTOC with its link, name and vertical
		// id.
		tocVerticalsElement
				.setStartElementListener(
						new StartElementListener() {
							@Override
							public void start(final Attributes attributes) {
								VerticalParser.VerticalInfo tocInfo = null;
								try {
									tocInfo = VerticalParser.preParseVertical(
											verticalsPath
													+ File.separator
													+ attributes.getValue(VERTICAL_LINK)
													+ File.separator + "vertical.xml",
											res.getConfiguration().orientation, issuePath);
								} catch (SAXException e) {
									// A failure is only printed; the parse of issue.xml carries
									// on.
									e.printStackTrace();
								}

								// If preParseVertical threw, tocInfo is still null and the TOC
								// is left unset.
								if (tocInfo == null) {
									return;
								}
								issue.setTOC(
										new VerticalListElement(
												attributes.getValue(VERTICAL_LINK),
												attributes.getValue(VERTICAL_NAME),
												tocInfo.mVerticalId));


							}
						});

		// Overlay verticals only contribute an entry to overlayList, which later verticals can
		// reference.
		overlayVerticalElement
				.setStartElementListener(
						new StartElementListener() {
							@Override
							public void start(Attributes attributes) {
								VerticalParser.VerticalInfo overlayInfo = null;
								try {
									overlayInfo =
											VerticalParser.preParseVertical(
													verticalsPath
															+ File.separator
															+ attributes.getValue(VERTICAL_LINK)
															+ File.separator + "vertical.xml",
													res.getConfiguration().orientation, issuePath);
								} catch (SAXException e) {
									e.printStackTrace();
								}


								if (overlayInfo == null) {
									return;
								}
								VerticalListElement verticalOverlay =
										new VerticalListElement(
												attributes.getValue(VERTICAL_LINK),
												attributes.getValue(VERTICAL_NAME),
												overlayInfo.mVerticalId);
								// Overlays are kept in document order, so get(0) below is the
								// first overlay in issue.xml that pre-parsed.
								overlayList.add(verticalOverlay);
							}
						});

		// Each vertical that pre-parses adds one height, its playlist items and one list element,
		// so heights and vertical entries grow in step; a vertical that fails adds none of them.
		verticalsVerticalsElement
				.setStartElementListener(
						new StartElementListener() {
							@Override
							public void start(final Attributes attributes) {

								VerticalParser.VerticalInfo info = null;
								try {
									info = VerticalParser.preParseVertical(
											verticalsPath
													+ File.separator
													+ attributes.getValue(VERTICAL_LINK)
													+ File.separator + "vertical.xml",
											res.getConfiguration().orientation, issuePath);
								} catch (SAXException e) {
									e.printStackTrace();
								}


								if (info == null) {
									return;
								}

								verticalHeightList.add(info.mHeight);


								final List<PlaylistItem> playlist = info.mPlaylistMedia;

								if (playlist != null) {
									for (PlaylistItem item : playlist) {
										issue.addPlaylistMedia(item);
									}
								}

								// If no overlays have been seen, the vertical gets no overlay
								// argument. Otherwise the vertical's own overlay attribute wins.
								// Without one, an issue at version 6.70 or later gets null and an
								// older one gets the first overlay's id.
								VerticalListElement verticalListElement;
								if (overlayList != null && overlayList.size() > 0) {
									if (attributes.getValue(OVERLAY) == null) {
										// The version must parse as a float. Example: "6.5"
										// compares below 6.70 and takes
										// overlayList.get(0).getId(), while "6.70" compares equal
										// and "7.0" above, both giving null.
										Float mibVersion = new Float(issue.getVersion());
										int result = mibVersion.compareTo(new Float("6.70"));
										if (result == 1 || result == 0) {
											verticalListElement =
													new VerticalListElement(
															attributes.getValue(VERTICAL_LINK),
															attributes.getValue(VERTICAL_NAME),
															info.mVerticalId, null);
										} else {
											verticalListElement =
													new VerticalListElement(
															attributes.getValue(VERTICAL_LINK),
															attributes.getValue(VERTICAL_NAME),
															info.mVerticalId, overlayList.get(0).getId());
										}
									} else {
										verticalListElement =
												new VerticalListElement(
														attributes.getValue(VERTICAL_LINK),
														attributes.getValue(VERTICAL_NAME),
														info.mVerticalId, attributes.getValue(OVERLAY));
									}
								} else {
									verticalListElement
											= new VerticalListElement(
											attributes.getValue(VERTICAL_LINK),
											attributes.getValue(VERTICAL_NAME),
											info.mVerticalId);
								}


								verticalList.add(verticalListElement);
							}
						});

		InputStream input = null;

		try {
			// The file name is fixed as issue.xml directly inside issuePath.
			input =
					new FileInputStream(
							issuePath + File.separator + "issue.xml");
			parseXml(input, rootElement.getContentHandler());

		} catch (IOException e) {
			// A missing or unreadable file returns null; a SAXException from parsing is not caught
			// here and leaves parse.
			return null;
		} finally {
			// The stream is closed on both paths, and a failing close is ignored.
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}
		}

		// Reached only after a complete parse, so a null return never carries a partly filled
		// issue.
		issue.setHotZoneMargin(res.getDimension(R.dimen.hotZoneMargin));

		return issue;
	}

	/**
	 * Feeds the handler through the JDK's SAX parser (namespace aware, like android.util.Xml,
	 * whose native parser is not there on every host).
	 */
	static void parseXml(InputStream input, ContentHandler handler) throws IOException, SAXException {
		try {
			// A new factory and reader are made on each call; a ParserConfigurationException is
			// wrapped in SAXException so callers handle one parse exception type.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(input));
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Examples: null and "0" give false, while "1" and "yes" give true.
	 */
	public static boolean parseBooleanAttribute(final String boolString) {


		// Null check not required, handled explicitly below.
		final boolean result = getBooleanFromString(boolString);

		return result;
	}

	/**
	 * Returns -1 when the value is absent or not a plain decimal int: "320" gives 320, while
	 * "320px" or " 320" gives -1.
	 */
	public static int parseIntAttribute(final String intString) {

		final int result = getIntegerFromString(intString, -1);

		return result;
	}

	private static boolean getBooleanFromString(final String test) {

		boolean result;

		// returns false if the test is null or is "0", otherwise true.
		result = test != null ?
				!test.equalsIgnoreCase("0") : false;

		return result;
	}

	private static int getIntegerFromString(final String test,
	                                        final int defaultValue) {

		// Returns the integer value of the String, or defaultValue if something
		// goes wrong.
		int result = defaultValue;

		if (test != null) {
			try {
				// Integer.valueOf also rejects values outside int range, such as "3000000000",
				// which then keeps the default.
				result = Integer.valueOf(test);
			} catch (final NumberFormatException exception) {
				// Do nothing, result is defaultValue.
			}
		}

		return result;
	}
}
