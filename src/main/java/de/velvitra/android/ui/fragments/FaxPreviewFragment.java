/*
 * Shows one fax as a paged preview and keeps the title, error view, page counter and send menu
 * item in step with live session models, and offers rename, reports, download and delete actions.
 * onCreate builds two subscriptions, which run only between onResume and onPause: the fax object
 * subscription stores the fax, marks it read once and feeds it to the pager adapter, and the phone
 * number subscription recomputes whether any number can send faxes. Both feed updateFaxMenuItem,
 * which also runs when the menu is created, because the menu and the data can arrive in either
 * order. Downloading checks storage permission first and either enqueues the request at once or
 * waits for the permission result.
 */
package de.velvitra.android.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnPageChange;
import butterknife.Unbinder;

import com.google.android.material.snackbar.Snackbar;

import de.velvitra.android.R;
import de.velvitra.android.api.ApiService;
import de.velvitra.android.api.DownloadService;
import de.velvitra.android.api.model.Fax;
import de.velvitra.android.api.model.PhoneNumberDetails;
import de.velvitra.android.api.model.requests.ModifyTagsRequest;
import de.velvitra.android.session.Session;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.session.model.Models;
import de.velvitra.android.session.model.ObjectModel;
import de.velvitra.android.session.model.Subscriptions;
import de.velvitra.android.session.model.UserModel;
import de.velvitra.android.ui.activities.FaxReportsActivity;
import de.velvitra.android.ui.activities.FaxSendingActivity;
import de.velvitra.android.ui.adapters.FaxPreviewPagerAdapter;
import de.velvitra.android.ui.dialogs.DeleteDialog;
import de.velvitra.android.ui.dialogs.DescriptionChangeDialog;
import de.velvitra.android.ui.misc.SessionHelper;
import de.velvitra.android.ui.misc.TransitionHelper;
import de.velvitra.android.util.ObjectTitleFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FaxPreviewFragment extends Fragment {

	public static final String ARG_UUID = "uuid";
	private static final String TAG = FaxPreviewFragment.class.getName();
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;

	private Unbinder unbinder;
	private DownloadService downloadService;
	private FaxPreviewPagerAdapter viewPagerAdapter;
	private UUID uuid;
	private ApiService api;
	private Fax fax;
	private Context context;
	private Subscriptions subscriptions = new Subscriptions();
	private MenuItem sendFaxMenuItem;
	private ObjectModel objectModel;
	private UserModel userModel;
	private ObjectTitleFormatter titleFormatter;
	private boolean hasFaxNumbers = false;
	private boolean markedRead = false;

	@BindView(R.id.error) View errorView;
	@BindView(R.id.errorText) TextView errorTextView;
	@BindView(R.id.viewPager) ViewPager viewPager;
	@BindView(R.id.pagesView) TextView pagesView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the session needs a restart, every field stays unset, so the later lifecycle
		// methods check the same flag before touching subscriptions or views.
		if (SessionHelper.needsRestart()) return;
		final Activity activity = getActivity();
		context = activity;
		setHasOptionsMenu(true);
		// The arguments must carry a UUID under ARG_UUID; that one id keys the object model, the
		// pager adapter, the download name and every dialog or activity started from here.
		uuid = (UUID) getArguments().getSerializable(ARG_UUID);
		titleFormatter = new ObjectTitleFormatter()
				.useUnnamedStrings(activity)
				.useNumberFormatter(Locale.getDefault().getCountry())
				.useContactsLookup(activity);

		final Session session = SessionManager.getAuthenticatedSession();
		api = session.getService();
		final Models models = session.getModels();
		this.objectModel = models.getObject(uuid, "fax");
		this.userModel = models.getUser();

		// The callback also receives null when the object is missing, which switches the screen to
		// the error view.
		subscriptions.add(objectModel,
				object -> {
					fax = (Fax) object;
					// This runs before the null check so the send item is hidden again when the
					// fax disappears.
					updateFaxMenuItem();
					if (fax == null) {
						setError(activity.getString(R.string.error_object_not_found));
						return;
					}
					// A saved state means the fragment is being recreated, so the fax was already
					// handled; together with markedRead this sends at most one request per
					// fragment.
					if (savedInstanceState == null) markAsRead(fax); // mark as read only on first creation
					onObjectUpdate(fax);
				});

		// The flag is reset on every update and set if any number has faxEnabled; for example, two
		// numbers with only one fax-enabled give true, and an empty map gives false.
		subscriptions.add(models.getPhoneNumbers(), numbers -> {
			hasFaxNumbers = false;
			for (PhoneNumberDetails number : numbers.values()) if (number.faxEnabled) hasFaxNumbers = true;
			updateFaxMenuItem();
		});

		downloadService = session.getServiceManager().getDownloadService();
		// The adapter is built before any view exists; onViewCreated attaches it to the pager.
		this.viewPagerAdapter = new FaxPreviewPagerAdapter(downloadService, uuid);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_fax_preview, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (SessionHelper.needsRestart()) return;
		unbinder = ButterKnife.bind(this, view);
		viewPager.setAdapter(this.viewPagerAdapter);
	}

	@Override public void onResume() { super.onResume(); if (!SessionHelper.needsRestart()) subscriptions.start(); }
	@Override public void onPause() { super.onPause(); if (!SessionHelper.needsRestart()) subscriptions.cancel(); }
	/**
	 * unbinder stays null when onViewCreated returned early for a restart.
	 */
	@Override public void onDestroyView() { super.onDestroyView(); if (unbinder != null) unbinder.unbind(); }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_fax_preview, menu);
		sendFaxMenuItem = menu.findItem(R.id.action_send_fax);
		updateFaxMenuItem();
	}

	private void updateFaxMenuItem() {
		// The menu may not be inflated yet when data arrives; onCreateOptionsMenu calls this again
		// once it is.
		if (sendFaxMenuItem == null) {
			return;
		}
		// All three must hold, and the status must equal "ok" exactly, so a null status hides the
		// item.
		sendFaxMenuItem.setVisible(hasFaxNumbers && fax != null && "ok".equals(fax.status));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			case R.id.action_send_fax:
				context.startActivity(FaxSendingActivity.createIntent(context, uuid));
				TransitionHelper.applyNextTransition(getActivity());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@OnPageChange(R.id.viewPager)
	public void onPageChange(int page) {
		// The page is zero-based; for example, page 0 of a 3-page fax shows "1 / 3". An unknown or
		// zero count hides the counter, though its text is still set.
		final int pages = fax == null || fax.pageCount == null? 0 : fax.pageCount;
		pagesView.setVisibility(pages <= 0 ? View.GONE : View.VISIBLE);
		pagesView.setText(String.format("%d / %d", page + 1, pages));
	}

	private void onObjectUpdate(Fax object) {
		// The views are bound here because subscriptions only start in onResume, after
		// onViewCreated.
		getActivity().setTitle(titleFormatter.format(object));
		viewPager.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		this.viewPagerAdapter.setFax(object);
		// Page change events only fire on a new selection, so the counter is refreshed here for
		// the current page after each update.
		onPageChange(viewPager.getCurrentItem());
	}

	private void setError(CharSequence errorText) {
		viewPager.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		errorTextView.setText(errorText);
	}

	@OnClick(R.id.action_rename)
	public void changeDescription() {
		new DescriptionChangeDialog(getActivity(), uuid).setObject(objectModel.getData()).show();
	}

	@OnClick(R.id.action_show_fax_reports)
	public void showFaxReports() {
		context.startActivity(FaxReportsActivity.createIntent(context, uuid));
		TransitionHelper.applyNextTransition(getActivity());
	}

	@OnClick(R.id.action_download)
	public void download() {
		// A single permission is requested, and REQUEST_CODE_ASK_PERMISSIONS is matched in
		// onRequestPermissionsResult to resume the download.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			startDownload();
		} else {
			List<String> permissions = new ArrayList<>();
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]),
					REQUEST_CODE_ASK_PERMISSIONS);
		}
	}

	public void startDownload() {
		// The same name, the uuid followed by ".pdf", is used both in the server path and as the
		// saved file name.
		String url = downloadService.getFaxUri(uuid, uuid + ".pdf");
		Log.d(TAG, "Download URL: " + url);
		final Uri uri = Uri.parse(url);
		final DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(uuid.toString());
		request.setDescription("Downloading PDF File");
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The file is stored in the shared public Downloads folder, and the notification stays
		// after completion so the user can open it.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uuid + ".pdf");
		DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		downloadManager.enqueue(request);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
			// Anything but exactly one granted result, including an empty array from an
			// interrupted request, falls through to the snackbar.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startDownload();
			else {
				// The snackbar's action opens this app's system details page, where the user can
				// grant storage access by hand.
				View parentLayout = getActivity().findViewById(R.id.fragment_fax_preview_root_view);
				Snackbar.make(parentLayout,
						R.string.snackbar_storage_save_fax,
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

	@OnClick(R.id.action_delete)
	public void deleteObject() {
		new DeleteDialog(getActivity(), uuid).setObject(objectModel.getData()).setUser(userModel.getData()).show();
	}

	/**
	 * Returns without setting markedRead while user data is not loaded, so a later object update
	 * tries again.
	 */
	private void markAsRead(Fax fax) {
		if (markedRead) return;
		if (this.userModel.getData() == null) return;
		final UUID tagUnread = this.userModel.getData().tagUnread;
		// The request is only sent when the fax still carries the user's unread tag; either way
		// the fax counts as handled afterwards.
		if (fax.tags.contains(tagUnread)) {
			Log.d(TAG, "Marking " + uuid + " as read");
			ModifyTagsRequest request = new ModifyTagsRequest();
			request.delete.add(tagUnread);
			// Both the result and any error are discarded, so a failed request is neither retried
			// nor shown.
			api.modifyTags(uuid, request).subscribe(result -> {}, error -> {});
		}
		markedRead = true;
	}
}
