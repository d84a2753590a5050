/*
 * Turns one Block model into Android views inside a FrameLayout parent. renderBlock first picks a
 * container: the parent itself, or an InlinePopupView and/or a ZoomLayout that the rest nests in,
 * with offsets reset to 0 once nested. A background view and then each block item's view are sized
 * by frame and added by place. place returns only the views added directly to the parent and keeps
 * the insertion index moving. Popups and clickable areas are recorded in the static temp sets and
 * maps, keyed by their id strings. PDF items are rendered to bitmaps on the calling thread.
 */
package com.alvavex.svenbenny.mibkit.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import de.greenrobot.event.EventBus;
import zoom.ZoomLayout;

/**
 * Builds the views of one block: each block item's view placed at the block's frame (items with
 * their own x/y/size inside it). A popup block goes into an InlinePopupView registered under its
 * popup id (with a close box when asked); a block with max-zoom above 1 goes into a ZoomLayout;
 * clickable areas of other blocks carry the block's id and are registered as block views. Ids
 * are RenderUtils.getValidHashIdFromString of those strings.
 */
public class BlockRenderer {
    private static final String LOG_TAG = "BlockRenderer";

    /**
     * These collections are static and shared by every render, and nothing in this class clears
     * them, so entries accumulate across calls. They are keyed by the raw id strings, while the
     * views' Android ids are hashes of those strings.
     */
    public static HashSet<String> tempBlockIds = new HashSet<String>();
    public static HashSet<String> tempPopupIds = new HashSet<String>();
    public static HashMap<String, View> tempBlockMap = new HashMap<String, View>();
    public static HashMap<String, View> tempPopMap = new HashMap<String, View>();

    /** Appends the block's views to the parent. */
    public static List<View> renderBlock(Context context, ViewGroup parent, Block block, FrameLayout.LayoutParams lp, float scale,
                                         DisplayImageOptions imageOptions, IssueBorder border) {
        return renderBlock(context, parent, block, lp, scale, imageOptions, border, -1);
    }

    /** Inserts the block's views into the parent from child index on (-1 appends). */
    public static List<View> renderBlock(Context context, ViewGroup parent, Block block, FrameLayout.LayoutParams lp, float scale,
                                         DisplayImageOptions imageOptions, IssueBorder border, int index) {
        List<View> views = new ArrayList<View>();
        // target is where new views go. left and top are offsets within target, and they become 0
        // once a popup or zoom layout takes over the block's frame.
        ViewGroup target = parent;
        int left = lp.leftMargin;
        int top = lp.topMargin;
        PopupInfo popupInfo = block.getPopupInfo();

        if (popupInfo != null) {
            InlinePopupView popup = new InlinePopupView(context);
            String popupId = block.getPopupId();
            // The popup's Android id is derived from the popup id string, so the same string
            // always gives the same view id.
            popup.setId(RenderUtils.getValidHashIdFromString(popupId));
            popup.setVisibility(popupInfo.isInitiallyVisible() ? View.VISIBLE : View.INVISIBLE);
            FrameLayout.LayoutParams popupLp = new FrameLayout.LayoutParams(lp.width, lp.height);
            // A centred popup keeps the block's size but ignores its position.
            if (popupInfo.isCentered()) {
                popupLp.gravity = Gravity.CENTER;
            } else {
                popupLp.leftMargin = lp.leftMargin;
                popupLp.topMargin = lp.topMargin;
            }
            popup.setLayoutParams(popupLp);
            tempPopupIds.add(popupId);
            tempPopMap.put(popupId, popup);
            // The popup goes straight into the parent. Everything after it is placed inside the
            // popup at 0,0, because the popup's own margins already carry the block's position.
            index = add(parent, popup, index);
            views.add(popup);
            target = popup;
            left = 0;
            top = 0;
        }

        if (block.getMaxZoom() > 1f) {
            // A zoomable block pinches and pans inside its own frame.
            ZoomLayout zoom = new ZoomLayout(context);
            // When a popup exists, the zoom layout goes inside it and is not returned. Otherwise
            // it goes into the parent at the block's position, is returned, and advances the
            // index.
            index = place(target, parent, zoom, frame(lp.width, lp.height, left, top), index, views);
            target = zoom;
            left = 0;
            top = 0;
        }

        // A colour of 0 means no background view is made at all.
        if (block.getBackgroundColor() != 0) {
            View background = new View(context);
            background.setBackgroundColor(block.getBackgroundColor());
            index = place(target, parent, background, frame(lp.width, lp.height, left, top), index, views);
        }

        for (AbstractBlockItem item : block.getBlockItemList()) {
            if (item instanceof HtmlBlock) {
                // The html block's pages are remembered under its block id.
                ((HtmlBlock) item).setBlockId(block.getId());
            }
            View view;
            // An item whose view fails to build is logged and skipped, so the rest of the block
            // still renders.
            try {
                view = item.getView(context);
            } catch (RuntimeException e) {
                LogUtils.e(LOG_TAG, "Unable to build view for block " + block.getId(), e);
                continue;
            }
            if (view == null) {
                continue;
            }
            // An item may hand back a view that already has a parent. It is detached first because
            // addView throws for a view that already has one.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            FrameLayout.LayoutParams itemLp;
            // Image, PDF and media items use their own size when it is positive, otherwise the
            // block's. For example, width 0 in a 300-wide block gives 300. Their x and y are added
            // to left and top.
            if (item instanceof ImageBlock) {
                ImageBlock image = (ImageBlock) item;
                itemLp = frame(size(image.getWidth(), lp.width), size(image.getHeight(), lp.height), left + image.getX(), top + image.getY());
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                if (item.getUri() != null) {
                    ImageLoader.getInstance().displayImage(item.getUri().toString(), (ImageView) view, imageOptions);
                }
            } else if (item instanceof PdfBlock) {
                PdfBlock pdf = (PdfBlock) item;
                itemLp = frame(size(pdf.getWidth(), lp.width), size(pdf.getHeight(), lp.height), left + pdf.getX(), top + pdf.getY());
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                ((ImageView) view).setImageBitmap(renderPdfPage(pdf, itemLp.width, itemLp.height));
            } else if (item instanceof ClickableAreaBlock) {
                ClickableAreaBlock area = (ClickableAreaBlock) item;
                // Clickable areas use their own size exactly as given, with no fallback to the
                // block's size.
                itemLp = frame(area.getWidth(), area.getHeight(), left + area.getX(), top + area.getY());
                // Only outside popups: the area gets the hash of the block id as its Android id
                // and is recorded under that id. For a block with several areas, the map keeps the
                // last one.
                if (popupInfo == null && block.getId() != null) {
                    view.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                    tempBlockIds.add(block.getId());
                    tempBlockMap.put(block.getId(), view);
                }
            } else if (item instanceof MediaBlock) {
                MediaBlock media = (MediaBlock) item;
                itemLp = frame(size(media.getWidth(), lp.width), size(media.getHeight(), lp.height), left + media.getX(), top + media.getY());
            } else {
                itemLp = frame(lp.width, lp.height, left, top);
                // setInitialScale takes a percentage, so a scale of 0.75 becomes 75.
                if (view instanceof WebView && scale > 0f) {
                    // HTML is laid out in issue pixels: show it at the issue's scale.
                    ((WebView) view).setInitialScale(Math.round(scale * 100));
                }
            }
            // The index returned by place keeps later views after earlier ones when inserting at a
            // given position.
            index = place(target, parent, view, itemLp, index, views);
        }
        // The close box goes into views.get(0), which is the popup because it was added first. A
        // click posts a PopupEvent carrying the block id and the action "close".
        if (popupInfo != null && popupInfo.isCloseBoxEnabled()) {
            final String blockId = block.getId();
            TextView close = new TextView(context);
            close.setText("\u00D7");
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(0x99000000);
            close.setGravity(Gravity.CENTER);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupEvent event = new PopupEvent();
                    event.mPopup = blockId;
                    event.mAction = "close";
                    EventBus.getDefault().post(event);
                }
            });
            // Converts 32 dp to pixels with the display density, so density 2 gives 64 px.
            int size = (int) (32 * context.getResources().getDisplayMetrics().density);
            ((ViewGroup) views.get(0)).addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
        }
        return views;
    }

    /**
     * A non-positive item size means "use the block's size".
     */
    private static int size(int itemSize, int blockSize) {
        return itemSize > 0 ? itemSize : blockSize;
    }

    private static FrameLayout.LayoutParams frame(int width, int height, int left, int top) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        // Top-left gravity makes the margins position the view from the container's top-left
        // corner.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = left;
        lp.topMargin = top;
        return lp;
    }

    /**
     * Views nested in a popup or zoom layout are appended there and not returned, because their
     * container already is. Only views placed directly in the parent are listed and use up the
     * index.
     */
    private static int place(ViewGroup target, ViewGroup parent, View view, FrameLayout.LayoutParams lp, int index, List<View> views) {
        view.setLayoutParams(lp);
        if (target != parent) {
            target.addView(view);
            return index;
        }
        views.add(view);
        return add(parent, view, index);
    }

    private static int add(ViewGroup parent, View view, int index) {
        // An index out of range, including −1, appends the view and returns −1, so all later views
        // append too. Otherwise it returns the next slot, so 3 gives 4.
        if (index < 0 || index > parent.getChildCount()) {
            parent.addView(view);
            return -1;
        }
        parent.addView(view, index);
        return index + 1;
    }

    /** Draws the PDF block's page (white background) into a bitmap of the given size. */
    private static Bitmap renderPdfPage(PdfBlock pdf, int width, int height) {
        if (pdf.getUri() == null || width <= 0 || height <= 0) {
            return null;
        }
        try {
            // While drawing, the descriptor, renderer and page are kept in PdfBlock's static
            // fields. On success all three are closed and the bitmap is added to PdfBlock.pdfList.
            PdfBlock.mFileDescriptor = ParcelFileDescriptor.open(new File(pdf.getUri().getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfBlock.mPdfRenderer = new PdfRenderer(PdfBlock.mFileDescriptor);
            // The page number is 1-based and clamped to the document. Page 0 or less gives the
            // first page, and 12 in a 10-page file gives the last.
            int page = Math.max(0, Math.min(pdf.getPageNumber() - 1, PdfBlock.mPdfRenderer.getPageCount() - 1));
            PdfBlock.mCurrentPage = PdfBlock.mPdfRenderer.openPage(page);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // PdfRenderer draws the page onto the bitmap as it is, so the bitmap is filled white
            // first to give the page its white background.
            bitmap.eraseColor(Color.WHITE);
            PdfBlock.mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            PdfBlock.mCurrentPage.close();
            PdfBlock.mPdfRenderer.close();
            PdfBlock.mFileDescriptor.close();
            PdfBlock.mCurrentPage = null;
            PdfBlock.pdfList.add(bitmap);
            return bitmap;
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged and yields no bitmap, leaving the
            // ImageView empty.
            LogUtils.e(LOG_TAG, "Unable to render pdf " + pdf.getUri(), e);
            return null;
        }
    }
}
