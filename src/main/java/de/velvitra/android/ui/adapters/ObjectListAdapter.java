/*
 * Shows objects in a RecyclerView, grouped under sticky month headers, with an optional loading
 * footer after the last object. setData copies the map's keys into the position list, and each
 * position resolves to its object through that map. The current user's tags decide whether a row's
 * title is bold and which direction icon it shows. showFooter and hideFooter add or remove the one
 * extra last position and notify only that item. Row clicks are passed on by UUID to whichever
 * listener is set when the click happens.
 */
package de.velvitra.android.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import de.velvitra.android.R;
import de.velvitra.android.api.model.GenericObject;
import de.velvitra.android.api.model.User;
import de.velvitra.android.util.AdaptiveDateFormat;
import de.velvitra.android.util.ObjectTitleFormatter;
import de.velvitra.android.util.UUIDMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.Instant;
import org.joda.time.YearMonth;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ObjectListAdapter extends RecyclerView.Adapter<ObjectListAdapter.ViewHolder> implements StickyRecyclerHeadersAdapter<ObjectListAdapter.HeaderViewHolder> {
    private static final String TAG = ObjectListAdapter.class.getName();
    private static final int ITEM_VIEW_TYPE_OBJECT = 0;
    private static final int ITEM_VIEW_TYPE_FOOTER = 1;
    /**
     * Headers print the full month name, a comma and the four-digit year, in the default locale.
     */
    private static final DateTimeFormatter HEADER_FORMATTER = DateTimeFormat.forPattern("MMMM, yyyy");

    /**
     * Position order is the key order of the UUIDMap passed to setData; nothing here sorts it.
     */
    private final List<UUID> list = new ArrayList<>();
    /**
     * When true there is one position more than list entries, and that extra position is index
     * list.size().
     */
    private boolean hasFooter = false;

    private final ObjectTitleFormatter titleFormatter;
    private final Resources resources;

    /**
     * Null until setData, so object lookups before that call hit a null map.
     */
    private UUIDMap<GenericObject> data;
    private OnItemClickListener itemClickListener;

    /**
     * With no user, no tag can match: every title is normal weight and every icon is the generic
     * fax icon.
     */
    private User user;

    public ObjectListAdapter(Context ctx) {
        this.titleFormatter = new ObjectTitleFormatter()
                .useUnnamedStrings(ctx)
                .useContactsLookup(ctx)
                .useNumberFormatter(Locale.getDefault().getCountry());
        this.resources = ctx.getResources();
    }

    public void setUser(User user) {
        this.user = user;
        notifyDataSetChanged();
    }

    public void setData(UUIDMap<GenericObject> data) {
        // data must not be null, because its keySet is read right away.
        this.data = data;
        list.clear();
        list.addAll(data.keySet());

        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public GenericObject getObject(int position) {
        UUID uuid = getItem(position);
        if (uuid == null) {
            return null;
        }

        return getObject(uuid);
    }

    public GenericObject getObject(UUID uuid) {
        return data.get(uuid);
    }

    public UUID getItem(int position) {
        return list.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Footer rows use the loading layout and skip view binding, so their title, description
        // and icon stay null. onBindViewHolder returns early for them.
        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_fax_list_footer_loading, parent, false);
            return ViewHolder.withoutBoundViews(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_fax_list_item, parent, false);
        return ViewHolder.withBoundViews(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isFooter(position)) {
            return;
        }

        final UUID uuid = this.list.get(position);
        GenericObject object = getObject(uuid);
        // An id with no object in the map is only logged, and the row keeps whatever a recycled
        // holder showed before.
        if (object == null) {
            Log.e(TAG, "Object not found");
            return;
        }

        // Unread makes the title bold. The outbox tag is checked before the inbox tag when picking
        // the icon.
        boolean unread   = user != null && object.tags.contains(user.tagUnread);
        boolean inbox    = user != null && object.tags.contains(user.tagInbox);
        boolean outbox   = user != null && object.tags.contains(user.tagOutbox);
        String status = getStatus(object);

        holder.title.setText(getTitle(object));
        holder.title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(AdaptiveDateFormat.formatSeconds(object.time) + ", " + status);
        holder.icon.setImageResource(outbox ? R.drawable.ic_fax_outgoing_dark_36dp : (inbox ? R.drawable.ic_fax_incoming_dark_36dp : R.drawable.ic_fax_dark_36dp));
        // The listener is read at click time, so a later setItemClickListener still applies to
        // rows already bound.
        holder.itemView.setOnClickListener(view -> {
            OnItemClickListener listener = this.itemClickListener;
            if (listener != null) {
                listener.onItemClick(uuid);
            }
        });
    }

    @Override
    public int getItemCount() {
        // For example, 10 objects with the footer shown give 11 items, and the footer sits at
        // position 10.
        return this.list.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return this.isFooter(position) ? ITEM_VIEW_TYPE_FOOTER : ITEM_VIEW_TYPE_OBJECT;
    }

    public String getTitle(GenericObject object) {
        return this.titleFormatter.format(object);
    }

    @Override
    public long getHeaderId(int position) {
        if (this.isFooter(position)) {
            // The footer gets -1 instead of a month-based id.
            return -1;
        }

        // Group by year and month
        final GenericObject obj = getObject(position);
        // time is in seconds: 1,500,000,000 s becomes 1,500,000,000,000 ms. Objects in the same
        // year and month share a header id.
        return YearMonth.fromDateFields(new Instant(obj.time * 1000L).toDate()).hashCode();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_fax_list_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
        final GenericObject obj = getObject(position);
        // Same seconds-to-month step as getHeaderId, so a header's text matches the group its id
        // stands for.
        YearMonth month = YearMonth.fromDateFields(new Instant(obj.time * 1000L).toDate());
        holder.setText(HEADER_FORMATTER.print(month));
    }

    private String getStatus(GenericObject object) {
        // An unknown status falls through to the fail text, because default shares the "fail"
        // branch.
        switch (object.status) {
            default:
            case "fail":
                return this.resources.getString(R.string.fax_status_fail);
            case "record":
                return this.resources.getString(R.string.fax_status_record);
            case "convert":
                return this.resources.getString(R.string.fax_status_convert);
            case "ok":
                // With pageCount 3, page_count is chosen for quantity 3 and receives 3 as its
                // argument. A null count shows the empty text instead.
                return object.pageCount != null ? this.resources.getQuantityString(R.plurals.page_count, object.pageCount, object.pageCount) : this.resources.getString(R.string.fax_status_empty);
            case "empty":
                return this.resources.getString(R.string.fax_status_empty);
        }
    }

    public boolean isFooter(int position) {
        // The footer can only be at index list.size(), one past the last object.
        return this.hasFooter() && position == this.list.size();
    }

    public boolean hasFooter() {
        return this.hasFooter;
    }

    public void showFooter() {
        final boolean hadFooter = hasFooter();
        this.hasFooter = true;

        // Notifying only when the footer was absent keeps repeated calls from announcing a second
        // insert.
        if (!hadFooter) {
            notifyItemInserted(this.list.size());
        }
    }

    public void hideFooter() {
        if (this.hasFooter()) {
            this.hasFooter = false;
            // list is unchanged, so list.size() is the footer's old position.
            notifyItemRemoved(this.list.size());
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(android.R.id.text1)
        TextView title;
        @BindView(android.R.id.text2)
        TextView description;
        @BindView(android.R.id.icon)
        ImageView icon;

        /**
         * Used for object rows; binding looks up the title, description and icon views.
         */
        public static ViewHolder withBoundViews(View view) {
            final ViewHolder holder = new ViewHolder(view);
            ButterKnife.bind(holder, view);
            return holder;
        }

        /**
         * Used for the footer, whose layout lacks those views; the fields stay null.
         */
        public static ViewHolder withoutBoundViews(View view) {
            return new ViewHolder(view);
        }

        /**
         * Private, so holders come only from the two factory methods.
         */
        private ViewHolder(View view) {
            super(view);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(android.R.id.text1)
        TextView text1;

        public HeaderViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);
        }

        public void setText(CharSequence text) {
            this.text1.setText(text);
        }
    }

    /**
     * Receives the UUID of the clicked object rather than its position.
     */
    public interface OnItemClickListener {
        void onItemClick(UUID object);
    }
}
