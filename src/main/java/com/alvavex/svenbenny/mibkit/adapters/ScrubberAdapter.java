/*
 * Supplies a Gallery with one thumbnail view per vertical of an MIBIssue, showing the verticals in
 * reverse order when the reading direction is backwards. For each position, getView finds the
 * vertical's link and builds the path to its orientation-specific JPEG thumbnail. It decodes that
 * image, trims side margins for compact issues, and optionally draws a matching PNG overlay on
 * top. The result goes to the ImageView through Glide, or a text view is shown instead when no
 * bitmap can be decoded.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

import java.io.File;

/**
 * Adapter state is fixed at construction, and getView reads it anew for every item.
 */
public class ScrubberAdapter extends BaseAdapter {

    private static final String LOG_TAG = "ScrubberAdapter";

    /**
     * The JPEG suffixes name the base thumbnails and the PNG suffixes name the overlay thumbnails;
     * the current orientation chooses between the portrait and landscape forms.
     */
    private static final String LANDSCAPE_SUFFIX = "_stlwt_00.jpg";
    private static final String PORTRAIT_SUFFIX = "_stwt_00.jpg";
    private static final String LANDSCAPE_SUFFIX_PNG = "_stlwt_00.png";
    private static final String PORTRAIT_SUFFIX_PNG = "_stwt_00.png";

    private MIBIssue mMibIssue;
    /**
     * Pixel size taken from dimension resources and shared by every item view through
     * mLayoutParams.
     */
    private int mHeight;
    private int mWidth;
    private Gallery.LayoutParams mLayoutParams;
    /**
     * When true, adapter position 0 maps to the last vertical.
     */
    private boolean mReadMibBackwards;

    public ScrubberAdapter(final Resources res, final MIBIssue mibIssue,
            final boolean readMibBackwards) {
        // getDimension returns a float pixel value, which the cast truncates.
        mHeight = (int) res.getDimension(R.dimen.default_scrubber_preview_height);
        mWidth = (int) res.getDimension(R.dimen.default_scrubber_preview_width);
        mLayoutParams = new Gallery.LayoutParams(mWidth, mHeight);
        mMibIssue = mibIssue;
        mReadMibBackwards = readMibBackwards;
    }

    /**
     * Positions run from 0 to size minus 1, and getView indexes the vertical list directly with
     * them.
     */
    public int getCount() {
        return mMibIssue.getVerticalList().size();
    }

    @Override public Object getItem(final int position) {
        return null;
    }

    @Override public long getItemId(final int position) {
        return position;
    }

    /**
     * A recycled convertView is reused when given; otherwise a new view is inflated without a
     * parent.
     */
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            final LayoutInflater li = LayoutInflater.from(parent.getContext());
            view = li.inflate(R.layout.scrubber_thumbnail, null);
        }
        final ImageView thumbnail = (ImageView) view.findViewById(R.id.scrubber_thumbnail);
        final TextView thumbnailText = (TextView) view.findViewById(R.id.scrubber_no_thumbnail_text);

        final Context context = view.getContext();
        final Resources res = context.getResources();
        // Orientation is read on every call, so a rotation changes the suffix of thumbnails built
        // afterwards.
        final int orientation = res.getConfiguration().orientation;
        String link;
        if (mReadMibBackwards) {
            // Mirrors the index: with 10 verticals, position 0 reads index 9 and position 9 reads
            // index 0.
            int mirroredPosition = mMibIssue.getVerticalList().size() - 1 - position;
            link = mMibIssue.getVerticalList().get(mirroredPosition).getLink();
        } else {
            link = mMibIssue.getVerticalList().get(position).getLink();
        }

        // Builds mibPath/verticals/link/thumbnails/link plus the suffix, for example with portrait
        // orientation ending in link_stwt_00.jpg, before getCorrectImagePath adjusts it with atX.
        final StringBuilder builder = new StringBuilder();
        builder.append(mMibIssue.getMIBPath());
        builder.append(File.separator);
        builder.append("verticals");
        builder.append(File.separator);
        builder.append(link);
        builder.append(File.separator);
        builder.append("thumbnails");
        builder.append(File.separator);
        builder.append(link);
        builder.append(orientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_SUFFIX : LANDSCAPE_SUFFIX);
        final String atX = MIBUtils.getAtX(mMibIssue.getDevice(), mMibIssue.getVersion());
        final String path = MIBUtils.getCorrectImagePath(builder.toString(), atX);
        Bitmap bmp;
        File myFile = new File(path);
        // If the adjusted file is missing, the path returned by thumbnailValidate is decoded
        // instead.
        if (myFile.exists()) {
            bmp = BitmapFactory.decodeFile(path);
        } else {
            int version = 4;
            String updatedPath = MIBUtils.thumbnailValidate(path, version);
            bmp = BitmapFactory.decodeFile(updatedPath);
        }
        // A null bitmap means neither path decoded, so the text view replaces the image.
        if (bmp != null) {
            thumbnailText.setVisibility(View.GONE);
            thumbnail.setVisibility(View.VISIBLE);
            int x = 0;
            if (mMibIssue.isVerticalsCompact()) {
                // Integer division gives 1 when the width is at least the height but under twice
                // it. Example: a 200x200 bitmap with an issue of 768x1024 gives ratio 0.75, so x =
                // (int)(200 - 150) * 0.5 = 25.
                if (bmp.getWidth() / bmp.getHeight() == 1) {
                    float ratio = (float) mMibIssue.getIssueWidth() / mMibIssue.getIssueHeight();
                    x = (int) ((int) (bmp.getWidth() - bmp.getWidth() * ratio) * 0.5f);
                }
            }
            // Looks for the first issue overlay whose id equals the vertical's overlay id, using
            // the same mirrored index as above when reading backwards.
            if (mMibIssue.getOverlay() != null && mMibIssue.getOverlay().size() > 0) {
                String overlayLink = null;
                for (int i = 0; i < mMibIssue.getOverlay().size(); i++) {
                    if (mReadMibBackwards) {
                        int mirroredPosition = mMibIssue.getVerticalList().size() - 1 - position;
                        if (mMibIssue.getVerticalList().get(mirroredPosition).getOverlay() != null
                                && mMibIssue.getVerticalList().get(mirroredPosition).getOverlay()
                                        .equals(mMibIssue.getOverlay().get(i).getId())) {
                            overlayLink = mMibIssue.getOverlay().get(i).getLink();
                            break;
                        }
                    } else {
                        if (mMibIssue.getVerticalList().get(position).getOverlay() != null
                                && mMibIssue.getVerticalList().get(position).getOverlay()
                                        .equals(mMibIssue.getOverlay().get(i).getId())) {
                            overlayLink = mMibIssue.getOverlay().get(i).getLink();
                            break;
                        }
                    }
                }
                // Without a matching overlay, this branch renders the same way as an issue that
                // has no overlays.
                if (overlayLink == null) {
                    if (mMibIssue.isVerticalsCompact()) {
                        final int bmpWidth = bmp.getWidth();
                        final int bmpHeight = bmp.getHeight();
                        final Rect rect =
                                new Rect(x, 0, bmpWidth - x, bmpHeight);
                        // Copies only the centre band from x to width minus x into a same-size
                        // bitmap, so the x-pixel strips on each side stay blank; with x = 25 on a
                        // 200-wide image, columns 25 to 174 are kept.
                        Bitmap bmpOut = Bitmap.createBitmap(bmpWidth, bmpHeight, bmp.getConfig());
                        Canvas canvas = new Canvas(bmpOut);
                        canvas.drawBitmap(bmp, rect, rect, null);
                        bmp = bmpOut;
                    }
                    // The bitmap already sits in memory, so disk caching is turned off;
                    // thumbnail(0.25f) first shows a quarter-size version.
                    Glide.with(context).load(bmp).apply(
                            new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(
                                    false)).thumbnail(0.25f).into(thumbnail);
                } else {
                    final StringBuilder overlayBuilder = new StringBuilder();
                    overlayBuilder.append(mMibIssue.getMIBPath());
                    overlayBuilder.append(File.separator);
                    overlayBuilder.append("verticals");
                    overlayBuilder.append(File.separator);
                    overlayBuilder.append(overlayLink);
                    overlayBuilder.append(File.separator);
                    overlayBuilder.append("thumbnails");
                    overlayBuilder.append(File.separator);
                    overlayBuilder.append(overlayLink);
                    overlayBuilder.append(orientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_SUFFIX_PNG : LANDSCAPE_SUFFIX_PNG);
                    final String overlayPath = MIBUtils.getCorrectImagePath(overlayBuilder.toString(), atX);
                    Bitmap overlayBmp;
                    File myOverlayFile = new File(overlayPath);
                    if (myOverlayFile.exists()) {
                        overlayBmp = BitmapFactory.decodeFile(overlayPath);
                    } else {
                        int version = 4;
                        String updatedOverlayPath = MIBUtils.thumbnailValidate(overlayPath, version);
                        overlayBmp = BitmapFactory.decodeFile(updatedOverlayPath);
                    }
                    // The composite takes the larger width and height of the two bitmaps, so
                    // neither image is clipped by the canvas size.
                    if (overlayBmp != null) {
                        final int width = Math.max(bmp.getWidth(), overlayBmp.getWidth());
                        final int height = Math.max(bmp.getHeight(), overlayBmp.getHeight());
                        // The crop band is measured against the combined width, and the same
                        // rectangle serves as both source and destination for each bitmap.
                        final Rect rect = new Rect(x, 0, width - x, height);
                        final Bitmap out = Bitmap.createBitmap(width, height,
                                overlayBmp.getConfig());
                        final Canvas canvas = new Canvas(out);
                        canvas.drawBitmap(bmp, rect, rect, null);
                        // The overlay is drawn second so that it sits on top of the base
                        // thumbnail.
                        canvas.drawBitmap(overlayBmp, rect, rect, null);
                        Glide.with(context).load(out).apply(
                                new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(
                                        false)).thumbnail(0.25f).into(thumbnail);

                    }
                }
            } else {
                if (mMibIssue.isVerticalsCompact()) {
                    final int bmpWidth = bmp.getWidth();
                    final int bmpHeight = bmp.getHeight();
                    final Rect rect =
                            new Rect(x, 0, bmpWidth - x, bmpHeight);
                    Bitmap bmpOut = Bitmap.createBitmap(bmpWidth, bmpHeight, bmp.getConfig());
                    Canvas canvas = new Canvas(bmpOut);
                    canvas.drawBitmap(bmp, rect, rect, null);
                    bmp = bmpOut;
                }
                Glide.with(context).load(bmp).apply(
                        new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(
                                false)).thumbnail(0.25f).into(thumbnail);
            }
        } else {
            // No decodable thumbnail, so the text placeholder is shown.
            thumbnail.setVisibility(View.GONE);
            thumbnailText.setVisibility(View.VISIBLE);
        }

        // Layout params are set on every call because the view was inflated without a parent,
        // which leaves the Gallery with no size from the layout file.
        view.setLayoutParams(mLayoutParams);
        return view;
    }
}
