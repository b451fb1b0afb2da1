/*
 * Wires a LoginFragment to its inflated layout: the constructor finds the username and password
 * fields, their input layouts and the login button in source, assigns them to the fragment, and
 * forwards editor actions on the password field and clicks on the button to the fragment. unbind
 * reverses all of this and may run once per binding.
 */
package de.velvitra.android.ui.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import de.velvitra.android.R;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the binding as cleared.
   */
  private LoginFragment target;

  /**
   * The password view and the login button are kept here so unbind can detach the listeners set on
   * them.
   */
  private View view7f0800e9;

  private View view7f0800b9;

  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    target.usernameInputLayout = Utils.findRequiredViewAsType(source, R.id.usernameInputLayout, "field 'usernameInputLayout'", TextInputLayout.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", AutoCompleteTextView.class);
    target.passwordInputLayout = Utils.findRequiredViewAsType(source, R.id.passwordInputLayout, "field 'passwordInputLayout'", TextInputLayout.class);
    // A required lookup fails at once when the id is missing from source, instead of leaving a
    // null field.
    view = Utils.findRequiredView(source, R.id.password, "field 'password' and method 'onEditorAction'");
    target.password = Utils.castView(view, R.id.password, "field 'password'", EditText.class);
    view7f0800e9 = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Only the action id is passed on; the fragment's return value decides whether the action
        // counts as handled.
        return target.onEditorAction(actionId);
      }
    });
    view = Utils.findRequiredView(source, R.id.login_button, "field 'loginButton' and method 'onLoginClick'");
    target.loginButton = Utils.castView(view, R.id.login_button, "field 'loginButton'", AppCompatButton.class);
    view7f0800b9 = view;
    // DebouncingOnClickListener drops a click that arrives right after another, so a quick double
    // tap calls onLoginClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLoginClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // A second call throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the fragment from holding views after its layout is gone.
    target.usernameInputLayout = null;
    target.username = null;
    target.passwordInputLayout = null;
    target.password = null;
    target.loginButton = null;

    ((TextView) view7f0800e9).setOnEditorActionListener(null);
    view7f0800e9 = null;
    view7f0800b9.setOnClickListener(null);
    view7f0800b9 = null;
  }
}
