/*
 * Lets the user send the fax named by ARG_UUID from one of the account's fax-enabled numbers to a
 * number that is typed in or picked from contacts, then follows that send's report. onCreate
 * registers two model subscriptions: one rebuilds the sender spinner list, and the other pushes
 * the status of the report whose UUID send() stored. Both are started in onResume and cancelled in
 * onPause, while send requests live in a separate CompositeSubscription that is cleared in
 * onDestroy. Each status change goes through update(String), which redraws the status card, locks
 * or enables the inputs and invalidates the options menu so onPrepareOptionsMenu can adjust the
 * send action. The report UUID and status survive recreation through the saved instance state.
 */
package de.velvitra.android.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.android.material.snackbar.Snackbar;

import de.velvitra.android.R;
import de.velvitra.android.api.ApiError;
import de.velvitra.android.api.model.Fax;
import de.velvitra.android.api.model.PhoneNumberDetails;
import de.velvitra.android.session.Session;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.session.model.Models;
import de.velvitra.android.session.model.Subscriptions;
import de.velvitra.android.ui.misc.FaxReportStatusUI;
import de.velvitra.android.ui.misc.SessionHelper;
import de.velvitra.android.util.ContactsFacade;
import de.velvitra.android.util.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rx.subscriptions.CompositeSubscription;

public class FaxSendingFragment extends Fragment {
    public static final String ARG_UUID = "uuid";
    private static final String TAG = FaxSendingFragment.class.getName();
    private static final String STATE_STATUS = "status";
    private static final String STATE_REPORT_UUID = "reportUuid";

    /**
     * REQUEST_CONTACT is the code onActivityResult checks for a picked phone entry;
     * REQUEST_CODE_ASK_PERMISSIONS is the code onRequestPermissionsResult checks for the contacts
     * permission answer.
     */
    private static final int REQUEST_CONTACT = 1;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 2;

    /**
     * Id of the fax object, read from ARG_UUID in onCreate; it selects the object the model
     * subscription watches and is the fax that send() sends.
     */
    private UUID uuid;

    private Session session;
    /**
     * Holds the two model subscriptions registered in onCreate; onResume starts them and onPause
     * cancels them, unless a session restart is pending.
     */
    private Subscriptions subscriptions = new Subscriptions();
    /** Running send requests, dropped when the fragment is destroyed. */
    private final CompositeSubscription requests = new CompositeSubscription();

    @BindView(R.id.fax_report_status_card) View faxReportStatusCard;
    @BindView(R.id.fax_report_status) TextView faxReportStatusView;

    @BindView(R.id.sender_phone_number_row) View senderPhoneNumberRow;
    @BindView(R.id.sender_phone_number) Spinner senderPhoneNumberSpinner;
    @BindView(R.id.phone_number) EditText phoneNumberView;

    @BindView(R.id.contact_avatar) ImageView contactAvatarView;
    @BindView(R.id.contact_name) TextView contactNameView;
    @BindView(R.id.contact_subtitle) TextView contactSubtitleView;
    @BindView(R.id.choose_from_contacts_label) View chooseFromContactsLabel;
    @BindView(R.id.contact_details) View contactDetailsView;
    /**
     * Turns typed text into E.164 for contact lookup and sending, and formats the spinner labels
     * in PhoneNumber.toString.
     */
    private PhoneNumberFormatter phoneNumberFormatter = new PhoneNumberFormatter();

    /**
     * <code>null</code> if no fax was send yet.
     */
    private UUID reportUuid;
    /**
     * <code>null</code> if no fax was send yet.
     */
    private String status;

    /**
     * Sender numbers shown in the spinner; this list object is wrapped by phoneNumbersAdapter, so
     * it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
    private ArrayAdapter<PhoneNumber> phoneNumbersAdapter;

    /**
     * Method will be called after the text of the phone number field has changed.
     */
    @OnTextChanged(value = R.id.phone_number, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    public void updateContact() {
        // The typed text in E.164 form, or whatever getPhoneNumber returns for text it cannot
        // format; it goes to the contact lookup unchanged.
        String faxNumber = getPhoneNumber();
        Log.d(TAG, "Fax number changed to " + faxNumber);

        ContentResolver contentResolver = getActivity().getContentResolver();
        ContactsFacade contactsFacade = new ContactsFacade(getActivity());
        ContactsFacade.Contact contact = contactsFacade.lookupNumber(faxNumber);

        // No contact matches the number, so the "choose from contacts" label replaces the details,
        // which also lets onChooseContactsClick open the picker again.
        if (contact == null) {
            chooseFromContactsLabel.setVisibility(View.VISIBLE);
            contactDetailsView.setVisibility(View.GONE);
        } else {
            contactNameView.setText(contact.name);
            contactSubtitleView.setText(contact.getType(getActivity()));
            // Contacts without a photo get the placeholder avatar, so an earlier contact's picture
            // never stays on screen.
            if (contact.hasPhoto) {
                contactAvatarView.setImageBitmap(contact.getPhoto(contentResolver));
            } else {
                contactAvatarView.setImageResource(R.drawable.avatar_placeholder);
            }

            chooseFromContactsLabel.setVisibility(View.GONE);
            contactDetailsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method will be called after to user has clicked the contact card.
     */
    @OnClick(R.id.contact_card) void onChooseContactsClick() {
        // The picker only opens with READ_CONTACTS granted; otherwise the permission is requested
        // first.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted

            if (chooseFromContactsLabel.getVisibility() != View.VISIBLE) {
                // A contact already matches the typed number and is shown on the card, so a click
                // opens no picker.
                return;
            }

            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, REQUEST_CONTACT);
        } else {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_CONTACTS);

            // Asks for READ_CONTACTS under REQUEST_CODE_ASK_PERMISSIONS;
            // onRequestPermissionsResult opens the picker when that code comes back granted.
            ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // Exactly one permission was asked for, so a single granted result is required; any
            // other result, including an empty array, takes the denial path with the settings
            // snackbar.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // All Permissions Granted

                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, REQUEST_CONTACT);
            } else {
                // Permission Denied

                Snackbar.make(getActivity().findViewById(R.id.fragment_fax_sending_root_view), R.string.snackbar_contacts, Snackbar.LENGTH_LONG)
                        .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.primary))
                        .setAction(R.string.snackbar_settings, v ->
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getActivity().getPackageName())))
                        ).show();
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick from the contact picker that carries a result intent is handled;
        // a cancelled pick leaves the field unchanged.
        if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK && data != null) {
            Uri contactUri = data.getData();
            // Reads the picked entry; only its first row is used.
            Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null,
                    null, null);

            if (cursor == null) {
                return;
            }

            try {
                if (!cursor.moveToFirst()) {
                    return;
                }

                // Phone.DATA holds the number text; setting it on the field fires the text
                // watcher, so updateContact runs and fills the contact card.
                String number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DATA));
                phoneNumberView.setText(number);
            } finally {
                // The finally block closes the cursor both on the empty-result return and on the
                // normal path.
                cursor.close();
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a session restart pending, setup stops here; onCreateView, onResume and onPause
        // also skip their work, so the fields set below stay unset.
        if (SessionHelper.needsRestart()) {
            return;
        }

        setHasOptionsMenu(true);

        uuid = (UUID) getArguments().getSerializable(ARG_UUID);

        // Restores the report being followed, so after recreation the fax subscription keeps
        // updating the card and update() shows the last known status straight away.
        if (savedInstanceState != null) {
            reportUuid = (UUID) savedInstanceState.getSerializable(STATE_REPORT_UUID);
            status = savedInstanceState.getString(STATE_STATUS);
        }

        // The adapter wraps the phoneNumbers list itself, so later in-place changes need only
        // notifyDataSetChanged; the spinner receives this adapter in onCreateView.
        phoneNumbersAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, phoneNumbers);
        phoneNumbersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        session = SessionManager.getAuthenticatedSession();
        Models models = session.getModels();

        // Fax object updates: only the report with the UUID returned by send() is used, so changes
        // to other reports of the same fax are ignored.
        subscriptions.add(models.getObject(uuid, "fax"),
                object -> {
                    if (reportUuid == null) {
                        // don't update if the user has not sent any fax.
                        return;
                    }

                    Fax fax = (Fax) object;
                    // Right after the job is accepted, the report may not be in the map yet; then
                    // nothing changes until a later update contains it.
                    Fax.Report report = fax.reports.get(reportUuid);
                    if (report == null) {
                        return;
                    }

                    update(report.status);
                });

        // Rebuilds the sender list from all account numbers, keeping only fax-enabled ones, in the
        // map's iteration order. Example: three numbers with two fax-enabled give two spinner
        // entries and a visible row; one fax-enabled number gives one entry and a hidden row, and
        // getSenderPhoneNumber returns it directly.
        subscriptions.add(models.getPhoneNumbers(),
                phoneNumberMap -> {
                    phoneNumbers.clear();
                    for (Map.Entry<String, PhoneNumberDetails> entry : phoneNumberMap.entrySet()) {
                        if (entry.getValue().faxEnabled) {
                            phoneNumbers.add(new PhoneNumber(entry.getKey()));
                        }
                    }

                    phoneNumbersAdapter.notifyDataSetChanged();
                    // hide the phone number selection if there is only one choice.
                    senderPhoneNumberRow.setVisibility(phoneNumbersAdapter.getCount() < 2 ? View.GONE : View.VISIBLE);
                });
    }

    /**
     * Returns no view when a session restart is pending, matching the early return in onCreate.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (SessionHelper.needsRestart()) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_fax_sending, container, false);
        // bind fills the @BindView fields, and the spinner, update() and updateContact() below all
        // use them, so binding must come first.
        ButterKnife.bind(this, view);

        senderPhoneNumberSpinner.setAdapter(phoneNumbersAdapter);

        // Draws the restored status, or the empty state, and the contact card for any text the
        // field already holds.
        update();
        updateContact();
        return view;
    }

    @Override public void onResume() {
        super.onResume();

        if (!SessionHelper.needsRestart()) {
            subscriptions.start();
        }
    }

    @Override public void onPause() {
        super.onPause();

        if (!SessionHelper.needsRestart()) {
            subscriptions.cancel();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Drops pending send answers so their callbacks, which touch views and getActivity(), do
        // not run after destruction.
        requests.clear();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate under the same keys.
        outState.putSerializable(STATE_REPORT_UUID, reportUuid);
        outState.putString(STATE_STATUS, status);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_fax_sending, menu);
    }

    @SuppressWarnings("ConstantConditions")
    @Override public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_send_fax);

        // action bar item could be empty initially.
        String status = this.status;
        // Nothing sent yet: the plain send action is shown.
        if (status == null) {
            menuItem.setActionView(null);
            menuItem.setVisible(true);
            return;
        }

        // "init", "dial" and "transmit" mean a send is under way, so a progress bar takes the
        // icon's place. "ok" hides the action because the fax arrived. Every other value,
        // including unknown ones, shows the send action again.
        switch (status) {
            case "init":
            case "dial":
            case "transmit":
                menuItem.setActionView(new ProgressBar(getActivity()));
                menuItem.setVisible(true);
                break;
            case "ok":
                menuItem.setVisible(false);
                break;
            case "cancel":
            case "fail":
            case "busy":
            case "error":
            default:
                menuItem.setActionView(null);
                menuItem.setVisible(true);
                break;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The send action is the only item handled here; other ids return false so other handlers
        // can take them.
        if (id == R.id.action_send_fax) {
            send();
            return true;
        }

        return false;
    }

    /**
     * Method will be called when the user has clicked the send button.
     */
    public void send() {
        // Read before the fax number is checked; it is an empty string when the account has no
        // fax-enabled number.
        String senderPhoneNumber = getSenderPhoneNumber();
        String faxNumber = getPhoneNumber();

        // A null from getPhoneNumber means the typed text could not be formatted, so the field
        // shows an error and nothing is sent.
        if (faxNumber == null) {
            phoneNumberView.setError(getString(R.string.error_phone_number_invalid));
            return;
        }
        // Clears an error left from an earlier attempt.
        phoneNumberView.setError(null);

        Log.d(TAG, "Sending fax from " + senderPhoneNumber + " to " + faxNumber);
        // On success only the report UUID is stored, and the status changes later through the fax
        // subscription. On failure the status becomes "fail", which shows the card and re-enables
        // the fields. An answer that comes after the fragment is destroyed is dropped.
        requests.add(session.getService().sendFax(uuid, senderPhoneNumber, faxNumber)
                .subscribe(resultUuid -> {
                            Log.d(TAG, "Server accepted fax sending job :: UUID=" + resultUuid);
                            // Only the UUID is stored here and no status is set, so the card stays
                            // as it was until the fax subscription delivers this report.
                            reportUuid = resultUuid;
                        },
                        error -> {
                            Log.w(TAG, "Server did not accept fax sending job ", error);
                            // Status "fail" makes update() show the card and enable the fields for
                            // a retry.
                            update("fail");
                            Toast.makeText(getActivity(), getErrorText(error), Toast.LENGTH_LONG).show();
                        }));
    }

    /**
     * Picks the sender: an empty string with no fax-enabled numbers, the single number when there
     * is one (its spinner row is hidden then), otherwise the spinner's current selection. The
     * result is the raw map key, not the formatted label.
     */
    private String getSenderPhoneNumber() {
        int phoneNumbersCount = phoneNumbers.size();
        if (phoneNumbersCount == 0) {
            return "";
        }

        if (phoneNumbersCount == 1) {
            return phoneNumbers.get(0).number;
        }

        return ((PhoneNumber) senderPhoneNumberSpinner.getSelectedItem()).number;
    }

    /**
     * Returns the field text in E.164 form; both the contact lookup and send() use this value.
     */
    private String getPhoneNumber() {
        String faxNumber = phoneNumberView.getText().toString();
        return phoneNumberFormatter.formatNumberE164(faxNumber);
    }

    /**
     * Every status change comes through here: the value is stored first, then the screen is
     * redrawn from it.
     */
    public void update(String status) {
        this.status = status;
        update();
    }

    public void update() {
        // Invalidating the menu makes onPrepareOptionsMenu run again with the new status.
        getActivity().invalidateOptionsMenu();

        // No send yet: both inputs are editable and no status card is shown.
        if (status == null) {
            senderPhoneNumberSpinner.setEnabled(true);
            phoneNumberView.setEnabled(true);

            faxReportStatusCard.setVisibility(View.GONE);
            return;
        }

        faxReportStatusCard.setVisibility(View.VISIBLE);
        // FaxReportStatusUI maps the status string to a string resource and a text color for the
        // card.
        setStatus(getString(FaxReportStatusUI.getStatus(status)), FaxReportStatusUI.getColor(status));

        switch (status) {
            case "init":
            case "dial":
            case "transmit":
            case "ok":
                // Disable sender phone number selection and receiver phone number editing,
                // when the send job is on the way and if the fax arrived at the receiver.
                // The user can normally not do anything with the information.
                senderPhoneNumberSpinner.setEnabled(false);
                phoneNumberView.setEnabled(false);
                break;
            case "busy":
            case "fail":
            case "error":
            case "cancel":
            default:
                // Enable the fields again, so the user can change the phone numbers and resend the fax.
                senderPhoneNumberSpinner.setEnabled(true);
                phoneNumberView.setEnabled(true);
                break;
        }

    }

    /**
     * Sets both the label and its color on the status card.
     */
    public void setStatus(CharSequence status, @ColorInt int color) {
        faxReportStatusView.setText(status);
        faxReportStatusView.setTextColor(color);
    }

    /**
     * Maps three known ApiError statuses to specific messages, compared exactly as written; any
     * other status, and any error that is not an ApiError, gets the generic send error.
     */
    @StringRes private int getErrorText(Throwable error) {
        if (error instanceof ApiError) {
            ApiError apiError = (ApiError) error;
            switch (apiError.getStatus()) {
                case "access-denied":
                    return R.string.api_error_send_fax_access_denied;
                case "forbidden-to":
                    return R.string.api_error_send_fax_forbidden_to;
                case "quote-exceeded":
                    return R.string.api_error_send_fax_quota_exceeded;
            }
        }

        return R.string.error_send_fax;
    }

    /**
     * Spinner item: it keeps the raw number for sending, while toString gives the formatted label
     * that ArrayAdapter displays.
     */
    private class PhoneNumber {
        private final String number;

        public PhoneNumber(String number) {
            this.number = number;
        }

        @Override public String toString() {
            return phoneNumberFormatter.formatNumber(number);
        }
    }

}
