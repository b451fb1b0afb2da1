/*
 * Lists the reports of one fax, newest first, in a RecyclerView. setReports takes a map keyed by
 * report UUID, writes each key into its report and calls update, which rebuilds the sorted list
 * and refreshes every row. Each row shows a direction icon tinted by status, the recipient as a
 * contact name or formatted number, and the time with the status text. Its download button hands
 * the fax UUID and the report UUID to the owning fragment.
 */
package de.velvitra.android.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.velvitra.android.R;
import de.velvitra.android.api.model.Fax;
import de.velvitra.android.ui.fragments.FaxReportsFragment;
import de.velvitra.android.ui.misc.FaxReportStatusUI;
import de.velvitra.android.util.AdaptiveDateFormat;
import de.velvitra.android.util.ContactsFacade;
import de.velvitra.android.util.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FaxReportsAdapter extends RecyclerView.Adapter<FaxReportsAdapter.ViewHolder> {
    private final Context context;
    private final UUID faxUUID;
    private final PhoneNumberFormatter formatter;
    private final ContactsFacade contacts;
    private final FaxReportsFragment faxReportsFragment;
    /**
     * Sorted copy of the map's values that backs the row positions; it is rebuilt on every
     * setReports.
     */
    private final List<Fax.Report> items = new ArrayList<>();
    /**
     * Stays null until setReports receives a map; hasData depends on this.
     */
    private HashMap<UUID, Fax.Report> reports;

    public FaxReportsAdapter(FaxReportsFragment faxReportsFragment, Context ctx, UUID fax) {
        this.faxReportsFragment = faxReportsFragment;
        this.context = ctx;
        this.formatter = new PhoneNumberFormatter();
        this.contacts = new ContactsFacade(ctx);
        this.faxUUID = fax;
    }

    public boolean hasData() {
        return this.reports != null;
    }

    /**
     * A null map, as for a fax that no longer exists, empties the list. This adapter keeps the
     * map and changes the report objects inside it.
     */
    public void setReports(HashMap<UUID, Fax.Report> reports) {
        this.reports = reports;
        //set UUID on each report
        if (reports != null) for( Map.Entry<UUID, Fax.Report> entry : reports.entrySet()) {
            // The report objects get their UUID from the map key, and the row's download button
            // later passes that UUID on.
            entry.getValue().uuid = entry.getKey();
        }
        update();
    }

    private void update() {
        // Clearing comes first, so a null map leaves an empty list.
        items.clear();

        if (hasData()) {
            items.addAll(this.reports.values());
            // Row order follows the comparator, so every call can move any report to another
            // position.
            Collections.sort(items, Fax.Report.DESC_TIME_COMPARATOR);
        }

        // The whole list is refreshed because old positions can't be matched to new ones after
        // re-sorting.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_fax_reports_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.setReport(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Non-static so each row can reach the adapter's fragment, context, formatter and contacts.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(android.R.id.icon1)
        ImageView icon1;
        @BindView(android.R.id.icon2)
        ImageButton icon2;
        @BindView(android.R.id.text1)
        TextView text1;
        @BindView(android.R.id.text2)
        TextView text2;

        public ViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);
        }

        public void setReport(final Fax.Report report) {
            icon1.setImageResource(report.incoming ? R.drawable.ic_fax_incoming_dark_36dp : R.drawable.ic_fax_outgoing_dark_36dp);
            // The listener is replaced on every bind, so a recycled row downloads the report it
            // currently shows.
            icon2.setOnClickListener(view -> faxReportsFragment.download(faxUUID, report.uuid));

            // setImageTintList exists only from API 21; on older devices the icon keeps its own
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon1.setImageTintList(ColorStateList.valueOf(FaxReportStatusUI.getTintColor(report.status)));
            }

            // A contact name is preferred. Otherwise the formatted number is shown, or the raw
            // number when formatting returns null.
            ContactsFacade.Contact contact = contacts.lookupNumber(report.to);
            if (contact != null) {
                text1.setText(contact.name);
            } else {
                //format numbers where we don't have a contact name
                String formatted = formatter.formatNumber(report.to);
                text1.setText(formatted != null ? formatted : report.to);
            }

            String status = context.getString(FaxReportStatusUI.getStatus(report.status));
            Long time = report.getTime();
            // With no time, the second line is the status alone. Otherwise it reads the formatted
            // time, an en dash, then the status.
            String timeStatus = time != null ? AdaptiveDateFormat.formatSeconds(time) : null;
            text2.setText(timeStatus != null ? String.format("%s – %s", timeStatus, status) : status);
        }
    }
}
