/*
 * Shows the login form, checks the username and password locally and hands valid input to the
 * hosting LoginActivity. A click on the login button, or the keyboard action on the password
 * field, runs validateFields; on success the button is disabled until the next onResume. On first
 * creation the fields are filled from ARG_USERNAME and ARG_PASSWORD. On Android M or later with
 * READ_CONTACTS granted, the username field suggests the device's email addresses. The suggestion
 * subscription and the view bindings are released in onDestroyView, and the activity reference is
 * held only between onAttach and onDetach.
 */
package de.velvitra.android.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputLayout;

import de.velvitra.android.R;
import de.velvitra.android.accounts.AndroidProfile;
import de.velvitra.android.ui.activities.LoginActivity;

import java.util.regex.Pattern;

import rx.Subscription;

public class LoginFragment extends Fragment {
    private static final String TAG = LoginFragment.class.getName();

    /**
     * Used only when the username contains "@"; matched case-insensitively against the whole
     * string.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Plain usernames: 2 to 20 ASCII letters or digits.
     */
    public static final Pattern VALID_USERNAME_REGEX = Pattern.compile("^[a-zA-Z0-9]{2,20}$");

    public static final String ARG_USERNAME = "username";
    public static final String ARG_PASSWORD = "password";

    /**
     * Set in onAttach by casting the context, so attaching to any other activity throws
     * ClassCastException.
     */
    private LoginActivity activity;

    @BindView(R.id.usernameInputLayout) TextInputLayout usernameInputLayout;
    @BindView(R.id.username) AutoCompleteTextView username;

    @BindView(R.id.passwordInputLayout) TextInputLayout passwordInputLayout;
    @BindView(R.id.password) EditText password;

    @BindView(R.id.login_button) AppCompatButton loginButton;

    private Unbinder unbinder;

    /**
     * Email suggestion subscription for the current view; null when none is running.
     */
    private Subscription subscription;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        unbinder = ButterKnife.bind(this, view);

        // change login button color.
        int color = getResources().getColor(R.color.primary);
        // Tints the login button's background with the primary color.
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        loginButton.setSupportBackgroundTintList(colorStateList);
        return view;
    }

    @Override public void onStart() {
        super.onStart();

        // Context.checkSelfPermission exists only from M on, so older versions never get
        // suggestions here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            listEmailAddresses();
        }
    }

    public void listEmailAddresses() {
        // Only the first call for a view subscribes; later calls keep the existing subscription.
        if (subscription == null) {
            subscription = AndroidProfile.listEmailAddresses(getActivity())
                    .doOnNext(emails -> Log.d(TAG, "emails: " + emails))
                    .subscribe(emails -> {
                        // The emails become the autocomplete list of the username field.
                        username.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, emails));
                    });
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments are copied in only on first creation; after recreation the fields keep
        // their restored text.
        if (savedInstanceState == null) {
            // on rotation the instance state will be filled.
            setStartupValues(getArguments());
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        // Unsubscribing and clearing the field lets listEmailAddresses subscribe again for the
        // next view.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }

        unbinder.unbind();
    }

    private void setStartupValues(Bundle arguments) {
        // With no arguments the fields stay empty; a missing key sets null text.
        if (arguments == null) {
            return;
        }

        setUsername(arguments.getString(ARG_USERNAME));
        setPassword(arguments.getString(ARG_PASSWORD));
    }

    @OnEditorAction(R.id.password) public boolean onEditorAction(int id) {
        // Logs in on the password field's own action id or on IME_NULL, which the Enter key
        // reports.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
            onLoginClick();
            return true;
        }

        return false;
    }

    /**
     * Method will be called when the user has clicked the login button.
     */
    @OnClick(R.id.login_button) public void onLoginClick() {
        if (!validateFields()) {
            return;
        }

        // Disabled so a second tap cannot submit again; onResume enables it again.
        loginButton.setEnabled(false);
        activity.onLoginClick(getUsername(), getPassword());
    }

    public void setUsername(String username) {
        this.username.setText(username);
    }

    public void setPassword(String password) {
        this.password.setText(password);
    }

    public String getUsername() {
        return username.getText().toString();
    }

    public String getPassword() {
        return password.getText().toString();
    }

    public void setUsernameError(CharSequence text) {
        usernameInputLayout.setError(text);
        // A null text also turns error display off.
        usernameInputLayout.setErrorEnabled(text != null);
    }

    public void setPasswordError(CharSequence text) {
        passwordInputLayout.setError(text);
        passwordInputLayout.setErrorEnabled(text != null);
    }

    public void setUsernameError(@StringRes int textRes) {
        setUsernameError(getString(textRes));
    }

    public void setPasswordError(@StringRes int textRes) {
        setPasswordError(getString(textRes));
    }

    public void focusUsernameView() {
        username.requestFocus();
    }

    public void focusPasswordView() {
        password.requestFocus();
    }

    private boolean validateFields() {
        // Both fields are checked on every attempt so each shows its own error, and the errors
        // from the last attempt are cleared first.
        boolean usernameFieldValid = true;
        boolean passwordFieldValid = true;
        setUsernameError((CharSequence) null);
        setPasswordError((CharSequence) null);

        // username validation
        String username = getUsername();
        // An "@" switches to email validation; otherwise length is checked before characters, and
        // only the first failing rule is reported. Example: "a" is too short, "user.name" has a
        // valid length of 9 but fails VALID_USERNAME_REGEX, and "ab12" passes.
        boolean isEmailAddress = username.contains("@");
        if (!isEmailAddress && username.length() < 2) {
            setUsernameError(R.string.username_too_short);
            usernameFieldValid = false;
        } else if (!isEmailAddress && username.length() > 20) {
            setUsernameError(R.string.username_too_long);
            usernameFieldValid = false;
        } else if (!isEmailAddress && !VALID_USERNAME_REGEX.matcher(username).find()) {
            setUsernameError(R.string.invalid_username);
            usernameFieldValid = false;
        } else if (isEmailAddress && !VALID_EMAIL_ADDRESS_REGEX.matcher(username).find()) {
            setUsernameError(R.string.invalid_email_address);
            usernameFieldValid = false;
        }

        // password validation
        String password = getPassword();
        // Passwords must be 5 to 50 characters long; no other rule applies.
        if (password.length() < 5) {
            setPasswordError(R.string.password_too_short);
            passwordFieldValid = false;
        } else if (password.length() > 50) {
            setPasswordError(R.string.password_too_long);
            passwordFieldValid = false;
        }

        // Focus goes to the first invalid field, username before password.
        if (!usernameFieldValid) {
            focusUsernameView();
        } else if (!passwordFieldValid) {
            focusPasswordView();
        }

        return usernameFieldValid && passwordFieldValid;
    }

    @Override public void onResume() {
        super.onResume();
        // Re-enables the button disabled in onLoginClick, so returning to this screen allows
        // another attempt.
        loginButton.setEnabled(true);
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        activity = (LoginActivity) context;
    }

    @Override public void onDetach() {
        super.onDetach();

        activity = null;
    }

}
