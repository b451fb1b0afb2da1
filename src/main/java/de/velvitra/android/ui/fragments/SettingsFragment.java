/*
 * Builds the account settings list and keeps it in step with the session's user and phone-number
 * models. onCreate registers update callbacks with a Subscriptions holder. onViewCreated inflates
 * the rows into a MergeAdapter, and onResume and onPause start and cancel the updates, so the
 * callbacks fill rows that already exist. The fax header and ident rows open edit dialogs that
 * send a ModifyUserRequest and report the result in a toast. The logout row closes the session,
 * removes the stored accounts and restarts at StartupActivity. onCreate, onResume and onPause do
 * nothing while SessionHelper reports that a restart is needed.
 */
package de.velvitra.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.commonsware.cwac.merge.MergeAdapter;

import de.velvitra.android.R;
import de.velvitra.android.accounts.AccountsFacade;
import de.velvitra.android.api.model.PhoneNumberDetails;
import de.velvitra.android.api.model.requests.ModifyUserRequest;
import de.velvitra.android.session.Session;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.session.model.Subscriptions;
import de.velvitra.android.ui.activities.AboutActivity;
import de.velvitra.android.ui.activities.StartupActivity;
import de.velvitra.android.ui.misc.SessionHelper;
import de.velvitra.android.ui.misc.TransitionHelper;

import java.util.Map;

import rx.subscriptions.CompositeSubscription;

/**
 * Fragment containing information about available account settings.
 */

public class SettingsFragment extends ListFragment {
    private static final String TAG = SettingsFragment.class.getName();

    /**
     * Stays null when onCreate returned early for a restart; changeHeader and changeIdent check
     * this before sending.
     */
    private Session session;
    /**
     * Holds the model callbacks registered in onCreate; they are started in onResume and cancelled
     * in onPause.
     */
    private Subscriptions subscriptions = new Subscriptions();
    /** Running change requests, dropped when the fragment is destroyed. */
    private final CompositeSubscription requests = new CompositeSubscription();

    /**
     * Created in onViewCreated; the user callback shows or hides rows in it through setActive.
     */
    private MergeAdapter adapter;

    /**
     * Value views found inside the inflated rows; the model callbacks write them and the edit
     * dialogs read them as initial text.
     */
    private TextView faxNumberTextView;
    private TextView areaCodeTextView;
    private TextView faxHeaderTextView;
    private TextView faxIdentTextView;

    private View areaCodeView;
    private View faxQuotaView;
    private TextView faxQuotaTextView;
    private ProgressBar faxQuotaProgressBar;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Leaves session null and registers no callbacks, which is why onResume and onPause repeat
        // the same check.
        if(SessionHelper.needsRestart())
           return;

        session = SessionManager.getAuthenticatedSession();

        subscriptions.add(session.getModels().getPhoneNumbers(),
                phoneNumbers -> {
                    // Show the first fax-enabled number
                    for (Map.Entry<String, PhoneNumberDetails> entry : phoneNumbers.entrySet()) {
                        // The first match in the map's iteration order wins; with no fax-enabled
                        // number the text is left unchanged and the row's hint stays visible.
                        if (entry.getValue().faxEnabled) {
                            faxNumberTextView.setText(entry.getKey());
                            break;
                        }
                    }
                });

        subscriptions.add(session.getModels().getUser(),
                user -> {
                    if (user.countryCode != null && user.areaCode != null) {
                        // The parts are joined without a separator, e.g. countryCode "49" and
                        // areaCode "30" give "4930"; if either part is null, the row is hidden
                        // rather than showing partial data.
                        areaCodeTextView.setText(user.countryCode + user.areaCode);
                        adapter.setActive(areaCodeView, true);
                    } else {
                        adapter.setActive(areaCodeView, false);
                    }

                    if (user.feature != null &&
                            user.feature.quota != null &&
                            user.feature.used != null) {
                        // The quota becomes the bar's max and the used count its progress: with
                        // quota 50 and 12 used, the bar shows 12 of 50 and the plural text is
                        // picked and filled with 12.
                        int max = user.feature.quota.fax;
                        int current = user.feature.used.fax;
                        Log.d(TAG, "Quota: " + current + "/" + max);

                        faxQuotaProgressBar.setMax(max);
                        faxQuotaProgressBar.setProgress(current);

                        faxQuotaTextView.setText(getResources().getQuantityString(
                                R.plurals.fax_pages_sent,
                                current,
                                current));

                        adapter.setActive(faxQuotaView, true);
                    } else {
                        // Hide the quota when no quota data is available
                        adapter.setActive(faxQuotaView, false);
                    }

                    // Null values are shown as empty text, so the hint set in createTwoLineItem
                    // appears.
                    faxHeaderTextView.setText(user.faxHeader != null ? user.faxHeader : "");
                    faxIdentTextView.setText(user.faxIdent != null ? user.faxIdent : "");
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rows whose values change are kept in fields before being added, so the callbacks and
        // dialogs can reach their text views.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View faxNumberView = createTwoLineItem(inflater, R.string.fax_number, null);
        faxNumberTextView = faxNumberView.findViewById(android.R.id.text2);

        areaCodeView = createTwoLineItem(inflater, R.string.area_code, null);
        areaCodeTextView = areaCodeView.findViewById(android.R.id.text2);

        View faxHeaderView = createTwoLineItem(inflater, R.string.fax_header, v -> onHeaderClick());
        faxHeaderTextView = faxHeaderView.findViewById(android.R.id.text2);

        View faxIdentView = createTwoLineItem(inflater, R.string.fax_ident, v -> onIdentClick());
        faxIdentTextView = faxIdentView.findViewById(android.R.id.text2);

        faxQuotaView = createFaxQuotaView(inflater);
        faxQuotaTextView = faxQuotaView.findViewById(android.R.id.text1);
        faxQuotaProgressBar = faxQuotaView.findViewById(android.R.id.progress);

        // Rows appear in the order of the addView calls. Rows added with true are enabled list
        // items that take clicks; the category headers and the fax number, area code and quota
        // rows are added without it.
        adapter = new MergeAdapter();
        adapter.addView(createSingleLineItem(inflater, R.string.profile_about, v -> onAboutClick()), true);

        adapter.addView(createCategoryView(inflater, R.string.profile_category_phone));
        adapter.addView(faxNumberView);
        adapter.addView(areaCodeView);

        adapter.addView(createCategoryView(inflater, R.string.profile_category_fax));
        adapter.addView(faxHeaderView, true);
        adapter.addView(faxIdentView, true);
        adapter.addView(faxQuotaView);

        adapter.addView(createCategoryView(inflater, R.string.profile_category_misc));
        adapter.addView(createSingleLineItem(inflater, R.string.action_logout, v -> onLogoutClick()), true);

        setListAdapter(adapter);
    }

    private View createSingleLineItem(LayoutInflater inflater, @StringRes int text, View.OnClickListener listener) {
        // Inflating against the list view with attachToRoot false gives the row layout params from
        // the list without attaching it; the adapter places it later. getListView needs the
        // fragment's view, so these helpers are called only from onViewCreated.
        TextView view = (TextView)inflater.inflate(R.layout.fragment_settings_list_item, getListView(), false);
        view.setText(text);
        view.setOnClickListener(listener);
        return view;
    }

    private View createTwoLineItem(LayoutInflater inflater, @StringRes int title, View.OnClickListener listener) {
        // text1 holds the fixed title and text2 the value, whose hint shows whenever the value is
        // empty.
        View view = inflater.inflate(R.layout.fragment_settings_list_text_setting, getListView(), false);
        ((TextView)view.findViewById(android.R.id.text1)).setText(title);
        ((TextView)view.findViewById(android.R.id.text2)).setHint(R.string.profile_empty_entry);

        // A null listener leaves the row without a click handler, as for the fax number and area
        // code rows.
        if (listener != null) {
            view.setOnClickListener(listener);
        }

        return view;
    }

    private TextView createCategoryView(LayoutInflater inflater, @StringRes int title) {
        TextView header = (TextView)inflater.inflate(R.layout.fragment_settings_list_header, getListView(), false);
        header.setText(title);
        return header;
    }

    private View createFaxQuotaView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_settings_fax_quota, getListView(), false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(SessionHelper.needsRestart())
            return;

        subscriptions.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(SessionHelper.needsRestart())
            return;

        // Stops model updates while the fragment is paused; onResume starts them again.
        subscriptions.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear unsubscribes the pending change requests but leaves the composite usable; onPause
        // never touches them.
        requests.clear();
    }

    private void onIdentClick() {
        View editView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_view_simple_edittext, null);
        final EditText editText = editView.findViewById(android.R.id.edit);
        // Prefills the dialog with the value currently shown, which is empty if the model has not
        // delivered one yet.
        editText.setText(faxIdentTextView.getText());
        // The number class with the password variation brings up a numeric keypad, and the
        // transformation below returns the text itself, so the digits stay readable.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setTransformationMethod(new PasswordTransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return source; // Show the text unmasked
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.fax_ident)
                .setView(editView)
                .setPositiveButton(R.string.change, (dialog, id) -> {
                    // Only the positive button sends a change; Cancel just dismisses the dialog
                    // and leaves the shown value as it was.
                    Editable editable = editText.getText();
                    if (editable != null)
                        changeIdent(editable.toString());
                })
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void onHeaderClick() {
        View editView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_view_simple_edittext, null);
        final EditText editText = editView.findViewById(android.R.id.edit);
        editText.setText(faxHeaderTextView.getText());
        // Text input with the email-address variation; otherwise the dialog works like the one in
        // onIdentClick.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.fax_header)
                .setView(editView)
                .setPositiveButton(R.string.change, (dialog, id) -> {
                    Editable editable = editText.getText();
                    if (editable != null)
                        changeHeader(editable.toString());
                })
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void onAboutClick() {
        FragmentActivity activity = getActivity();
        Intent about = new Intent(activity, AboutActivity.class);
        startActivity(about);
        TransitionHelper.applyNextTransition(activity);
    }

    private void changeHeader(@NonNull String faxHeader) {
        // Nothing is sent without an authenticated session, which also covers the case where
        // onCreate skipped setup.
        if (session == null || !session.isAuthenticated())
            return;

        ModifyUserRequest request = new ModifyUserRequest();
        // Only faxHeader is set on the request; changeIdent sets only faxIdent in the same way.
        request.faxHeader = faxHeader;

        // This request is not added to subscriptions, so onPause does not cancel it; onDestroy
        // drops its answer.
        requests.add(session.getService().changeUser(request)
                .subscribe(s ->
                        Toast.makeText(getContext(), R.string.fax_header_changed, Toast.LENGTH_LONG).show(),
                    e ->
                        Toast.makeText(getContext(), R.string.error_changing_account_setting, Toast.LENGTH_LONG).show()));
    }

    private void changeIdent(@NonNull String faxIdent) {
        if (session == null || !session.isAuthenticated())
            return;

        ModifyUserRequest request = new ModifyUserRequest();
        request.faxIdent = faxIdent;

        requests.add(session.getService().changeUser(request)
                .subscribe(s ->
                    Toast.makeText(getContext(), R.string.fax_ident_changed, Toast.LENGTH_LONG).show(),
                    e ->
                            Toast.makeText(getContext(), R.string.error_changing_account_setting, Toast.LENGTH_LONG).show()));
    }

    /**
     * Logs out the active account and starts the {@link StartupActivity}.
     */
    private void onLogoutClick() {
        Activity activity = getActivity();

        // The session is closed and the stored accounts removed before StartupActivity is
        // launched.
        session.close();

        // Remove account from system
        AccountsFacade accountsFacade = new AccountsFacade(activity);
        accountsFacade.removeAllAccounts();
        accountsFacade.clearActiveAccount();

        // Restart
        Intent startup = new Intent(activity, StartupActivity.class);
        // NEW_TASK together with CLEAR_TASK discards the activities of the current task, so Back
        // cannot return to the settings of the logged-out account.
        startup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(startup);
        // The activity is finished as well, and the back transition is applied to it afterwards.
        activity.finish();

        // Start transition
        TransitionHelper.applyBackTransition(activity);
    }
}
