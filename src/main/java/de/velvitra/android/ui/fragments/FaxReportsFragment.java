/*
 * Lists the reports of one fax from the live session model and downloads a chosen report as a PDF.
 * onCreate subscribes to the fax object; each update pushes its reports map into the adapter and
 * attaches the adapter to the list the first time it has data. The subscription runs only between
 * onResume and onPause. download stores the fax and report ids before checking storage permission,
 * because startDownload reads them either at once or later from the permission result.
 */
package de.velvitra.android.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import de.velvitra.android.R;
import de.velvitra.android.api.DownloadService;
import de.velvitra.android.api.model.BaseObject;
import de.velvitra.android.api.model.Fax;
import de.velvitra.android.session.Session;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.session.model.Models;
import de.velvitra.android.session.model.Subscriptions;
import de.velvitra.android.ui.adapters.FaxReportsAdapter;
import de.velvitra.android.ui.misc.SessionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class FaxReportsFragment extends Fragment {

	public static final String ARG_UUID = "uuid";
	/**
	 * Matched in onRequestPermissionsResult to resume a download waiting on storage permission.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_RESULT_CODE = 1;

	@BindView(R.id.listView) RecyclerView listView;
	private FaxReportsAdapter adapter;
	private Subscriptions subscriptions = new Subscriptions();
	private UUID faxUUID;
	/**
	 * These carry the ids across the permission round trip; each download call overwrites them, so
	 * only the latest request is resumed.
	 */
	private UUID reportUUID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SessionHelper.needsRestart()) return;
		setHasOptionsMenu(true);
		final UUID uuid = (UUID) getArguments().getSerializable(ARG_UUID);
		adapter = new FaxReportsAdapter(this, getActivity(), uuid);
		final Models models = SessionManager.getAuthenticatedSession().getModels();
		subscriptions.add(models.getObject(uuid, "fax"), (BaseObject fax) -> {
			// Reports become null when the object is missing or is not a Fax, and the adapter
			// then shows none.
			HashMap<UUID, Fax.Report> reports = fax instanceof Fax ? ((Fax) fax).reports : null;
			adapter.setReports(reports);
			// The adapter is attached only once, and only after it has data; until then the list
			// has no adapter.
			if (listView.getAdapter() == null && adapter.hasData()) listView.setAdapter(adapter);
		});
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_fax_reports, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (SessionHelper.needsRestart()) return;
		ButterKnife.bind(this, view);
		// Set after binding and before any update can arrive, since the subscription starts only
		// in onResume.
		listView.setLayoutManager(new LinearLayoutManager(getContext()));
	}

	@Override public void onResume() { super.onResume(); if (!SessionHelper.needsRestart()) subscriptions.start(); }
	@Override public void onPause() { super.onPause(); if (!SessionHelper.needsRestart()) subscriptions.cancel(); }

	public void startDownload() {
		final Session session = SessionManager.getAuthenticatedSession();
		DownloadService downloadService = session.getServiceManager().getDownloadService();
		// The report address needs both ids, so download must have set them first.
		String url = downloadService.getFaxReportURI(faxUUID, reportUUID);
		final Uri uri = Uri.parse(url);
		final DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(reportUUID.toString());
		request.setDescription(getString(R.string.fax_report_download));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The file is named after the report id, for example the report uuid followed by ".pdf",
		// in the shared Downloads folder.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, reportUUID + ".pdf");
		DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Activity.DOWNLOAD_SERVICE);
		downloadManager.enqueue(request);
	}

	/**
	 * Called with the fax and report to fetch; with permission granted the download starts now,
	 * otherwise after the user answers.
	 */
	public void download(UUID faxUUID, UUID reportUUID) {
		this.faxUUID = faxUUID;
		this.reportUUID = reportUUID;
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			startDownload();
		} else {
			List<String> permissions = new ArrayList<>();
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]),
					WRITE_EXTERNAL_STORAGE_RESULT_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		System.out.println("requestCode: " + requestCode + ", permissions: " + permissions + ", grantResults: " + grantResults);
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_RESULT_CODE:
				// Anything but exactly one granted result, including an empty array from an
				// interrupted request, shows the snackbar instead.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startDownload();
				else {
					// The snackbar's action opens this app's system details page so the user can
					// grant storage access there.
					View parentLayout = getActivity().findViewById(R.id.fragment_fax_reports_root_view);
					Snackbar.make(parentLayout,
							R.string.snackbar_storage_save_report,
							Snackbar.LENGTH_LONG)
							.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.primary))
							.setAction(R.string.snackbar_settings, view -> {
								// open settings of the app
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.parse("package:" + getActivity().getPackageName()));
								startActivity(intent);
							}).show();
				}
		}
	}
}
