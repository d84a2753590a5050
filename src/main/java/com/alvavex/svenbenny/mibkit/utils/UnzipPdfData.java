/*
 * Turns a downloaded issue directory into plain-text files under its "verticalsText" subfolder,
 * one per paragraph or per PDF page or document. UnzipPdfData reads issue.xml and goes on only
 * when the issue's search-enable attribute is "1" and the directory's parent folder is not named
 * "cache". It then passes each vertical's link, with a 1-based index, to extractTextForNative.
 * That method tries several sources in a fixed order, each used only when the one before it does
 * not apply: paragraph blocks in vertical_text.xml, PDFs in shared_assets, a lone PDF in the
 * vertical's assets folder, and finally several asset PDFs matched against img src values in
 * vertical.xml.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UnzipPdfData
{
    private static final String LOG_TAG = UnzipPdfData.class.getSimpleName();

    /**
     * Separator placed between the fields of every output file name; extractTextForNative also
     * appends it to the link when checking that output names stay inside verticalsText.
     */
    public static final String regExSeparation = "m@g+";

    /**
     * issueFilePath must contain at least one '/', or the substring call below fails. For
     * "/data/app/issues/42" the cut gives tempPath "/data/app/issues" and name "issues", so the
     * issue is processed; a directory directly under a folder named "cache" is skipped.
     */
    public static void UnzipPdfData(Context context, String issueFilePath)
    {
        int index = issueFilePath.lastIndexOf("/");
        String tempPath = issueFilePath.substring(0, index);
        String name = tempPath.substring(tempPath.lastIndexOf("/") + 1, tempPath.length());
        if (!name.equals("cache"))
        {
            // isSearchEnabled parses issue.xml on each call, so the file is read twice here. It
            // returns null when the file is missing, cannot be parsed, or has no issue element,
            // and null fails this test.
            if (isSearchEnabled(issueFilePath) != null && isSearchEnabled(issueFilePath).equals("1"))
            {
                File verts = new File(issueFilePath, "issue.xml");
                if (verts.exists())
                {
                    try
                    {
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        Document doc = dBuilder.parse(verts);
                        // Only the first verticals element is used, and getElementsByTagName also
                        // finds vertical elements nested deeper below it, in document order.
                        NodeList node = doc.getElementsByTagName("verticals");
                        if (node != null && node.getLength() > 0)
                        {
                            Element elem = (Element) node.item(0);
                            NodeList verticalNodes = elem.getElementsByTagName("vertical");
                            if (verticalNodes != null && verticalNodes.getLength() > 0)
                            {
                                for (int i = 0; i < verticalNodes.getLength(); i++)
                                {
                                    Element verticalElem = (Element) verticalNodes.item(i);
                                    // A missing link attribute gives "" rather than null, so the
                                    // vertical's paths then resolve to the verticals folder
                                    // itself.
                                    String nodeValue = verticalElem.getAttribute("link");

                                    // i + 1 makes the id 1-based; the shared-PDF fallback later
                                    // uses it as the page number to extract.
                                    extractTextForNative(context, issueFilePath, nodeValue, (i + 1));
                                }
                            }
                        }
                    }
                    catch (final ParserConfigurationException pce)
                    {
                        pce.printStackTrace();
                    }
                    catch (final SAXException se)
                    {
                        se.printStackTrace();
                    }
                    catch (final IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the first vertical_text element exists and has at least one child
     * node, and a whitespace-only text node counts as one. Any parse or read failure returns
     * false, which sends the caller to the PDF fallbacks.
     */
    private static boolean checkVerticalTextXmlExists(File verticalTextXmlFile)
    {
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(verticalTextXmlFile);
            NodeList verticalTextNode = doc.getElementsByTagName("vertical_text");
            Element el = (Element) verticalTextNode.item(0);
            if (el != null && el.getChildNodes().getLength() > 0)
            {
                return true;
            }
        }
        catch (final ParserConfigurationException pce)
        {
            pce.printStackTrace();
        }
        catch (final SAXException se)
        {
            se.printStackTrace();
        }
        catch (final IOException ioe)
        {
            ioe.printStackTrace();
        }
        return false;
    }

    /**
     * Writes text for one vertical, taken either from vertical_text.xml paragraphs or from one of
     * the PDF fallbacks. Files go into issuePath/verticalsText, which is created on demand.
     */
    private static void extractTextForNative(Context context, String issuePath, String verticalLink, int id)
    {
        File verticalsDir = new File(issuePath, "verticals");
        File textDir = new File(issuePath + File.separator + "verticalsText");
        // Canonical paths resolve "..", so a link such as "../../x" that escapes either verticals
        // or verticalsText ends processing of this vertical before any file is read or written.
        if (!isWithin(verticalsDir, new File(verticalsDir, verticalLink))
                || !isWithin(textDir, new File(textDir, verticalLink + regExSeparation)))
        {
            return;
        }
        String url = "verticals" + File.separator + verticalLink + File.separator + "vertical_text.xml";
        File verticalTextXmlFile = new File(issuePath, url);
        // When vertical_text.xml is absent, nothing is written and no PDF fallback is tried; the
        // fallback below runs only when the file exists but has no content.
        if (verticalTextXmlFile.exists())
        {
            if (checkVerticalTextXmlExists(verticalTextXmlFile))
            {
                try
                {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(verticalTextXmlFile);
                    // Every block element in the file is visited in document order, whatever its
                    // depth.
                    NodeList block = doc.getElementsByTagName("block");
                    if (block != null && block.getLength() > 0)
                    {
                        for (int i = 0; i < block.getLength(); i++)
                        {
                            Element el = (Element) block.item(i);
                            // hasAttribute accepts any attribute, not pixel specifically. The
                            // pixel value is then read as whitespace-separated integers, and a
                            // block needs at least four of them for the indexing below.
                            if (hasAttribute(el))
                            {
                                String attrValueBlock = el.getAttribute("pixel");
                                if (attrValueBlock != null)
                                {
                                    // Only p elements inside the current block are considered;
                                    // each one becomes its own output file.
                                    NodeList nList = el.getElementsByTagName("p");
                                    if (nList != null && nList.getLength() > 0)
                                    {
                                        for (int n = 0; n < nList.getLength(); n++)
                                        {
                                            Element element = (Element) nList.item(n);
                                            // element0 is always the block's first paragraph. Its
                                            // vertical position sets the offset y shared by every
                                            // paragraph in the block.
                                            Element element0 = (Element) nList.item(0);
                                            // When this paragraph or the first one carries no
                                            // attributes, the else branch writes the text with
                                            // zero position values.
                                            if (hasAttribute(element) && hasAttribute(element0))
                                            {
                                                String attrValue = element.getAttribute("pixel");
                                                String attrValue0 = element0.getAttribute("pixel");
                                                if (attrValue != null && attrValue0 != null)
                                                {
                                                    Node node = element;

                                                    File file = new File(issuePath + File.separator + "verticalsText");
                                                    // mkdirs runs only when the folder is missing; if it
                                                    // cannot be created, this paragraph is silently
                                                    // skipped.
                                                    if (file.exists() || file.mkdirs())
                                                    {
                                                        long timeMillis = System.currentTimeMillis();

                                                        // Index 1 of each pixel array is read as a vertical
                                                        // coordinate and index 3 of the block's array as a
                                                        // bottom edge; indexes 0 and 2 of the block's array
                                                        // are copied into the name unchanged.
                                                        String attrPixelValBlock[] = attrValueBlock.split("\\s+");
                                                        String attrPixelVal[] = attrValue.split("\\s+");
                                                        String attrValEach[] = attrValue0.split("\\s+");

                                                        // Example: block "10 100 300 500" and first
                                                        // paragraph "12 120 290 140" give y = 120 - 100 = 20
                                                        // for every paragraph of that block.
                                                        int y = Integer.parseInt(attrValEach[1]) - Integer.parseInt(attrPixelValBlock[1]);

                                                        int h = 0;
                                                        // The last paragraph has no following one, so its
                                                        // height is taken from the block's bottom edge
                                                        // instead.
                                                        if (n == nList.getLength() - 1)
                                                        {
                                                            // The two branches together give the absolute
                                                            // difference plus y. Example: block bottom 500,
                                                            // paragraph top 400, y 20: h = 500 - 400 + 20 = 120.
                                                            if (Integer.parseInt(attrPixelValBlock[3]) > Integer.parseInt(attrPixelVal[1]))
                                                            {
                                                                h = Integer.parseInt(attrPixelValBlock[3]) - Integer.parseInt(attrPixelVal[1]) + y;
                                                            }
                                                            else {
                                                                h = Integer.parseInt(attrPixelVal[1]) - Integer.parseInt(attrPixelValBlock[3]) + y;
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // Other paragraphs take their height as the gap to
                                                            // the next paragraph's top, e.g. 260 - 200 = 60. If
                                                            // the next p has no attributes, h stays 0.
                                                            if (hasAttribute((Element) nList.item(n + 1)))
                                                            {
                                                                String elem = ((Element) nList.item(n + 1)).getAttribute("pixel");
                                                                if (elem != null)
                                                                {
                                                                    String attrValueNext[] = elem.split("\\s+");
                                                                    h = Integer.parseInt(attrValueNext[1]) - Integer.parseInt(attrPixelVal[1]);
                                                                }
                                                            }
                                                        }

                                                        // With the numbers above, the middle of the name
                                                        // reads "p:10-300-200-20-60", between the link and
                                                        // the id, with the current time in milliseconds
                                                        // last.
                                                        File paragraphFile = new File(file, verticalLink + regExSeparation + "p:" + attrPixelValBlock[0] + "-" + attrPixelValBlock[2] + "-" + attrPixelVal[1] + "-" + y + "-" + h + regExSeparation + id + regExSeparation + timeMillis + ".txt");
                                                        FileOutputStream out = new FileOutputStream(paragraphFile);
                                                        try
                                                        {
                                                            // getTextContent joins the text of all descendant
                                                            // nodes, and getBytes encodes it with the platform
                                                            // default charset.
                                                            out.write(node.getTextContent().getBytes());
                                                        }
                                                        finally
                                                        {
                                                            // Closing in finally releases the file even when the
                                                            // write throws; that IOException is then caught by
                                                            // the outer handler, which also stops the remaining
                                                            // blocks.
                                                            out.close();
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                Node node = element;

                                                File file = new File(issuePath + File.separator + "verticalsText");
                                                if (file.exists() || file.mkdirs())
                                                {
                                                    long timeMillis = System.currentTimeMillis();

                                                    String attrPixelValBlock[] = attrValueBlock.split("\\s+");
                                                    // Same name layout as above, but the paragraph top,
                                                    // y and h are all fixed at 0.
                                                    File paragraphFile = new File(file, verticalLink + regExSeparation + "p:" + attrPixelValBlock[0] + "-" + attrPixelValBlock[2] + "-" + 0 + "-" + 0 + "-" + 0 + regExSeparation + id + regExSeparation + timeMillis + ".txt");
                                                    FileOutputStream out = new FileOutputStream(paragraphFile);
                                                    try
                                                    {
                                                        out.write(node.getTextContent().getBytes());
                                                    }
                                                    finally
                                                    {
                                                        out.close();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (final ParserConfigurationException pce)
                {
                    pce.printStackTrace();
                }
                catch (final SAXException se)
                {
                    se.printStackTrace();
                }
                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
            else
            {
                // A vertical_text.xml with no usable content sends this vertical to the PDF
                // fallbacks.
                extractTextForSharedPDF(context, issuePath, verticalLink, id);
            }
        }
    }

    /**
     * Extracts the single page numbered id from every PDF in shared_assets. Because id is the
     * vertical's 1-based position, vertical 3 gets page 3 of each PDF. If shared_assets does not
     * exist, the vertical's own assets are tried instead.
     */
    private static void extractTextForSharedPDF(Context context, String issuePath, String verticalLink, int id)
    {
        String url = "shared_assets";
        File dir = new File(issuePath, url);
        if (dir.exists())
        {
            File[] sharedAssetFiles = dir.listFiles();
            for (int j = 0; j < sharedAssetFiles.length; j++)
            {
                File pdfFile = sharedAssetFiles[j];
                // Subfolders and non-PDF files are skipped; the match on ".pdf" is case-sensitive.
                if (pdfFile.isFile() && pdfFile.getName().endsWith(".pdf"))
                {
                    File file = new File(issuePath + File.separator + "verticalsText");
                    if (file.exists() || file.mkdirs())
                    {
                        long timeMillis = System.currentTimeMillis();
                        // The "0" field takes the place of the paragraph position used by the
                        // vertical_text.xml names.
                        File patternPageFile = new File(file, verticalLink + regExSeparation + 0 + regExSeparation + id + regExSeparation + timeMillis + ".txt");

                        try
                        {
                            // PDFBox on Android must be initialised with a Context before a
                            // document is loaded; it is repeated for each file.
                            PDFBoxResourceLoader.init(context);
                            PDDocument document = PDDocument.load(pdfFile);
                            PDFTextStripper pdfTextStripper = new PDFTextStripper();
                            // Start and end page are the same, so only that one page's text is
                            // returned.
                            pdfTextStripper.setStartPage(id);
                            pdfTextStripper.setEndPage(id);
                            String result = pdfTextStripper.getText(document);

                            FileOutputStream out = new FileOutputStream(patternPageFile);
                            try
                            {
                                out.write(result.getBytes());
                            }
                            finally
                            {
                                // The document is closed before the output stream, and both are
                                // closed even when the write fails.
                                document.close();
                                out.close();
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else
        {
            extractTextForSlicedPDF(context, issuePath, verticalLink, id);
        }
    }

    /**
     * Used when shared_assets is absent. When the vertical's assets folder holds exactly one entry
     * and it is a PDF, the whole document's text is written; with more than one entry,
     * extractTextForSlicedSinglePDF takes over, and with none, nothing is written.
     */
    private static void extractTextForSlicedPDF(Context context, String issuePath, String verticalLink, int id)
    {
        String url = "verticals" + File.separator + verticalLink + File.separator + "assets";
        File dir = new File(issuePath, url);
        if (dir.exists())
        {
            File[] assetFiles = dir.listFiles();
            // The count covers every entry, folders included, so one PDF next to any other file
            // moves to the multi-file path.
            if (assetFiles.length == 1)
            {
                for (int j = 0; j < assetFiles.length; j++)
                {
                    File pdfFile = assetFiles[j];
                    if (pdfFile.isFile() && pdfFile.getName().endsWith(".pdf"))
                    {
                        File file = new File(issuePath + File.separator + "verticalsText");
                        if (file.exists() || file.mkdirs())
                        {
                            long timeMillis = System.currentTimeMillis();
                            File patternPageFile = new File(file, verticalLink + regExSeparation + 0 + regExSeparation + id + regExSeparation + timeMillis + ".txt");

                            try
                            {
                                PDFBoxResourceLoader.init(context);
                                PDDocument document = PDDocument.load(pdfFile);
                                PDFTextStripper pdfTextStripper = new PDFTextStripper();
                                // No page range is set, so the text of every page is returned.
                                String result = pdfTextStripper.getText(document);

                                FileOutputStream out = new FileOutputStream(patternPageFile);
                                try
                                {
                                    out.write(result.getBytes());
                                }
                                finally
                                {
                                    document.close();
                                    out.close();
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            else
            {
                extractTextForSlicedSinglePDF(context, issuePath, verticalLink, id);
            }
        }
    }

    /**
     * Handles an assets folder with several entries by matching PDF file names against img src
     * values in vertical.xml. The directory and count checks repeat the caller's, so this method
     * returns without output when called directly on a folder with one entry or none.
     */
    private static void extractTextForSlicedSinglePDF(Context context, String issuePath, String verticalLink, int id)
    {
        String url = "verticals" + File.separator + verticalLink + File.separator + "assets";
        File dir = new File(issuePath, url);
        if (dir.exists())
        {
            File[] assetFiles = dir.listFiles();
            if (assetFiles.length > 1)
            {
                File file = new File(issuePath, "verticals" + File.separator + verticalLink + File.separator + "vertical.xml");
                if (file.exists())
                {
                    try
                    {
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        Document doc = dBuilder.parse(file);
                        // With slide elements, each output is tagged with that slide's slide-id
                        // attribute; without them, the else branch scans every img in the file and
                        // tags each output with the img's 1-based position.
                        NodeList slideNodes = doc.getElementsByTagName("slide");
                        if (slideNodes != null && slideNodes.getLength() > 0)
                        {
                            for (int slidesNum = 0; slidesNum < slideNodes.getLength(); slidesNum++)
                            {
                                Element el = (Element) slideNodes.item(slidesNum);

                                String slideId = el.getAttribute("slide-id");
                                NodeList imgNodes = el.getElementsByTagName("img");
                                if (imgNodes != null && imgNodes.getLength() > 0)
                                {
                                    for (int srcNum = 0; srcNum < imgNodes.getLength(); srcNum++)
                                    {
                                        Element element0 = (Element) imgNodes.item(srcNum);
                                        // A missing src gives "", which matches no file name, so
                                        // that img produces nothing.
                                        String nodeValue0 = element0.getAttribute("src");

                                        for (int j = 0; j < assetFiles.length; j++)
                                        {
                                            File assetFile = assetFiles[j];
                                            if (assetFile.isFile() && assetFile.getName().endsWith(".pdf"))
                                            {
                                                // src must equal the bare file name after the last
                                                // '/', e.g. "page3.pdf"; a src that includes a
                                                // folder never matches.
                                                if (nodeValue0.equals(assetFile.toString().substring(assetFile.toString().lastIndexOf("/") + 1)))
                                                {
                                                    File patternPageFile = null;

                                                    File textFile = new File(issuePath + File.separator + "verticalsText");
                                                    if (textFile.exists() || textFile.mkdirs())
                                                    {
                                                        long timeMillis = System.currentTimeMillis();
                                                        // slide-id comes straight from the XML and ends up
                                                        // in the file name, so the containment check below
                                                        // is needed to keep a value containing "../" from
                                                        // writing outside verticalsText.
                                                        patternPageFile = new File(textFile, verticalLink + regExSeparation + 0 + regExSeparation + slideId + regExSeparation + timeMillis + ".txt");

                                                        if (isWithin(textFile, patternPageFile))
                                                        {
                                                            PDFBoxResourceLoader.init(context);
                                                            PDDocument document = PDDocument.load(assetFile);
                                                            PDFTextStripper pdfTextStripper = new PDFTextStripper();
                                                            // A PDF referenced by several img elements is read
                                                            // again for each of them and gives one output file
                                                            // per reference.
                                                            String result = pdfTextStripper.getText(document);

                                                            FileOutputStream out = new FileOutputStream(patternPageFile);
                                                            try
                                                            {
                                                                out.write(result.getBytes());
                                                            }
                                                            finally
                                                            {
                                                                document.close();
                                                                out.close();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            NodeList imgNodes = doc.getElementsByTagName("img");
                            if (imgNodes != null && imgNodes.getLength() > 0)
                            {
                                for (int i = 0; i < imgNodes.getLength(); i++)
                                {
                                    Element element0 = (Element) imgNodes.item(i);
                                    String nodeValue0 = element0.getAttribute("src");

                                    for (int j = 0; j < assetFiles.length; j++)
                                    {
                                        File assetFile = assetFiles[j];
                                        if (assetFile.isFile() && assetFile.getName().endsWith(".pdf"))
                                        {
                                            if (nodeValue0.equals(assetFile.toString().substring(assetFile.toString().lastIndexOf("/") + 1)))
                                            {
                                                File patternPageFile = null;

                                                File textFile = new File(issuePath + File.separator + "verticalsText");
                                                if (textFile.exists() || textFile.mkdirs())
                                                {
                                                    long timeMillis = System.currentTimeMillis();
                                                    // This branch puts a numeric index and verticalLink
                                                    // into the name, and extractTextForNative has
                                                    // already checked that verticalLink stays inside
                                                    // verticalsText.
                                                    patternPageFile = new File(textFile, verticalLink + regExSeparation + 0 + regExSeparation + (i + 1) + regExSeparation + timeMillis + ".txt");

                                                    PDFBoxResourceLoader.init(context);
                                                    PDDocument document = PDDocument.load(assetFile);
                                                    PDFTextStripper pdfTextStripper = new PDFTextStripper();
                                                    String result = pdfTextStripper.getText(document);

                                                    FileOutputStream out = new FileOutputStream(patternPageFile);
                                                    try
                                                    {
                                                        out.write(result.getBytes());
                                                    }
                                                    finally
                                                    {
                                                        document.close();
                                                        out.close();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (final ParserConfigurationException pce)
                    {
                        pce.printStackTrace();
                    }
                    catch (final SAXException se)
                    {
                        se.printStackTrace();
                    }
                    catch (final IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Both paths are made canonical, so "..", "." and symbolic links are resolved before
     * comparing. Adding the separator to the prefix test stops "/a/verticals2" from counting as
     * inside "/a/verticals". If either path cannot be resolved, the result is false.
     */
    private static boolean isWithin(File baseDir, File target)
    {
        try
        {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the element carries any attribute at all, whichever attribute it is.
     */
    private static boolean hasAttribute(Element element)
    {
        if (element.getAttributes().getLength() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the search-enable value of the last issue element, because the loop overwrites
     * nodeValue. An issue element without the attribute gives "", while a missing file, a parse
     * failure or no issue element gives null.
     */
    private static String isSearchEnabled(String issueFilePath)
    {
        String nodeValue = null;
        File verts = new File(issueFilePath, "issue.xml");
        if (verts.exists())
        {
            try
            {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(verts);

                NodeList node = doc.getElementsByTagName("issue");
                if (node != null && node.getLength() > 0)
                {
                    for (int i = 0; i < node.getLength(); i++)
                    {
                        Element elem = (Element) node.item(i);
                        nodeValue = elem.getAttribute("search-enable");
                    }
                }
            }
            catch (final ParserConfigurationException pce)
            {
                pce.printStackTrace();
            }
            catch (final SAXException se)
            {
                se.printStackTrace();
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        return nodeValue;
    }
}
