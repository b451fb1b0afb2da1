/*
 * Shows a fax's pages as zoomable images in a swipeable pager. The page count stays zero until
 * setFax receives a Fax whose status is "ok", so the pager is empty before that. Each page view is
 * built on demand and added to the container. Picasso then fills it asynchronously from a URI that
 * DownloadService builds from the fax UUID and a page number.
 */
package de.velvitra.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import de.velvitra.android.api.DownloadService;
import de.velvitra.android.api.model.Fax;

import java.util.UUID;

import uk.co.senab.photoview.PhotoView;

public class FaxPreviewPagerAdapter extends PagerAdapter {
    private final DownloadService downloadService;
    private final UUID fax;
    private int count;

    public FaxPreviewPagerAdapter(DownloadService downloadService, UUID fax) {
        this.downloadService = downloadService;
        this.fax = fax;
    }

    public void setFax(Fax fax) {
        // Any status other than "ok" gives zero pages, even when pageCount is set.
        // notifyDataSetChanged makes the pager ask getCount again.
        this.count = "ok".equals(fax.status) ? fax.pageCount : 0;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        Context ctx = container.getContext();

        PhotoView photoView = new PhotoView(ctx);
        // Lets the user zoom in up to five times.
        photoView.setMaximumScale(5);
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Pager positions start at 0 but page numbers start at 1, so position 0 loads page 1 and
        // position 2 loads page 3.
        Picasso.get()
                .load(downloadService.getFaxPageUri(fax, position + 1))
                .into(photoView);

        // The view itself is the page key: isViewFromObject compares by identity, and destroyItem
        // casts the key back to a View to remove it.
        return photoView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object view) {
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
