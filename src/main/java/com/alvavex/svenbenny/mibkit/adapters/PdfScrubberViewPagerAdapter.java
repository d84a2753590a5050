/*
 * Lists one thumbnail per entry of the thumbnails folder, labelled from one, with the selected
 * entry highlighted. Tapping a thumbnail moves the highlight and turns the linked PdfViewPager to
 * that position. setCurrentItemPosition keeps selectedPosition in step and redraws only the old
 * and new rows.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.views.PdfViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class PdfScrubberViewPagerAdapter extends RecyclerView.Adapter<PdfScrubberViewPagerAdapter.PdfScrubberViewHolder> {

    public PdfViewPager pdfViewPager;
    public Context context;
    private String filePath;
    public int selectedPosition = 0;

    public File[] pdfImages;
    private String issueId;

    public PdfScrubberViewPagerAdapter(Context context, String filePath, PdfViewPager pdfViewPager, String issueID) {
        this.context = context;
        // The stored path points at the thumbnails folder, whose images are named by zero-based
        // page index.
        this.filePath = filePath + "/thumbnails";
        this.pdfViewPager = pdfViewPager;
        this.issueId = issueID;
        pdfImages = new File(this.filePath).listFiles();
    }

    /**
     * The previous row is redrawn before selectedPosition changes so it loses its highlight; if
     * the position is unchanged, the same row is simply redrawn twice.
     */
    public void setCurrentItemPosition(int position) {
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(position);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(@NonNull final PdfScrubberViewHolder pdfScrubberViewHolder, final int position) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // loadImageSync decodes on the calling thread, here the main thread during binding.
        Bitmap bitmap = imageLoader.loadImageSync("file://" + filePath + "/" + (position));
        // The label is one-based: position 0 reads "Page 1".
        pdfScrubberViewHolder.pageNoText.setText("Page " + (position + 1));

        pdfScrubberViewHolder.thumbnailImg.setImageBitmap(bitmap);

        Glide.with(context).load(bitmap).into(pdfScrubberViewHolder.thumbnailImg);

        if (position == selectedPosition) {
            pdfScrubberViewHolder.itemParent.setBackground(context.getDrawable(R.drawable.pdf_scrubber_view));
        } else {
            pdfScrubberViewHolder.itemParent.setBackgroundColor(ContextCompat.getColor(context, R.color.solid_grey_220));
        }

        // The position captured at bind time is used to select both the row and the pager page.
        pdfScrubberViewHolder.thumbnailImg.setOnClickListener(click -> {
            setCurrentItemPosition(position);
            pdfViewPager.setCurrentItem(position);
        });
    }

    @NonNull
    @Override
    public PdfScrubberViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pdf_scrubber_view, viewGroup, false);
        return new PdfScrubberViewHolder(v);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int getItemCount() {
        // A missing thumbnails folder gives a null listing and so an empty list.
        return pdfImages == null ? 0 : pdfImages.length;
    }

    public static class PdfScrubberViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailImg;
        private TextView pageNoText;
        public LinearLayout itemParent;

        public PdfScrubberViewHolder(View v) {
            super(v);
            thumbnailImg = (ImageView) v.findViewById(R.id.pdf_scrubber_thumbnail_img);
            pageNoText = (TextView) v.findViewById(R.id.pdf_page_number);
            itemParent = (LinearLayout) v.findViewById(R.id.pdf_adapter_item);
        }
    }
}
