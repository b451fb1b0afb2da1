/*
 * Connects FaxSendingFragment to its inflated layout. The constructor looks up each required view
 * by id, stores it in the fragment's fields and wires two callbacks, and unbind undoes all of it.
 * Edits to the phone number field call updateContact after each change, and clicks on the contact
 * card call onChooseContactsClick through a debouncing listener. The two views with listeners are
 * kept in their own fields so unbind can detach exactly what was attached.
 */
package de.velvitra.android.ui.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.velvitra.android.R;

public class FaxSendingFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null marks the bindings as already released.
   */
  private FaxSendingFragment target;

  private View view2131230957;

  private TextWatcher view2131230957TextWatcher;

  private View view2131230822;

  @UiThread
  public FaxSendingFragment_ViewBinding(final FaxSendingFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception naming the field when the layout lacks that id.
    target.senderPhoneNumberRow = Utils.findRequiredView(source, R.id.sender_phone_number_row, "field 'senderPhoneNumberRow'");
    target.senderPhoneNumberSpinner = Utils.findRequiredViewAsType(source, R.id.sender_phone_number, "field 'senderPhoneNumberSpinner'", Spinner.class);
    // One lookup serves both the phoneNumberView field and the text watcher, so both refer to the
    // same view.
    view = Utils.findRequiredView(source, R.id.phone_number, "field 'phoneNumberView' and method 'updateContact'");
    target.phoneNumberView = Utils.castView(view, R.id.phone_number, "field 'phoneNumberView'", EditText.class);
    view2131230957 = view;
    // Only afterTextChanged does any work, matching the AFTER_TEXT_CHANGED callback declared on
    // updateContact.
    view2131230957TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        target.updateContact();
      }
    };
    ((TextView) view).addTextChangedListener(view2131230957TextWatcher);
    target.chooseFromContactsLabel = Utils.findRequiredView(source, R.id.choose_from_contacts_label, "field 'chooseFromContactsLabel'");
    target.contactDetailsView = Utils.findRequiredView(source, R.id.contact_details, "field 'contactDetailsView'");
    target.contactAvatarView = Utils.findRequiredViewAsType(source, R.id.contact_avatar, "field 'contactAvatarView'", ImageView.class);
    target.contactNameView = Utils.findRequiredViewAsType(source, R.id.contact_name, "field 'contactNameView'", TextView.class);
    target.contactSubtitleView = Utils.findRequiredViewAsType(source, R.id.contact_subtitle, "field 'contactSubtitleView'", TextView.class);
    target.faxReportStatusCard = Utils.findRequiredView(source, R.id.fax_report_status_card, "field 'faxReportStatusCard'");
    target.faxReportStatusView = Utils.findRequiredViewAsType(source, R.id.fax_report_status, "field 'faxReportStatusView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.contact_card, "method 'onChooseContactsClick'");
    view2131230822 = view;
    // The debouncing listener filters out rapid repeat clicks, so a double tap does not open the
    // picker twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChooseContactsClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FaxSendingFragment target = this.target;
    // A second unbind throws instead of clearing the views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls each bound field so the fragment holds no views afterwards; the watcher and the click
    // listener are then detached before their views are released.
    target.senderPhoneNumberRow = null;
    target.senderPhoneNumberSpinner = null;
    target.phoneNumberView = null;
    target.chooseFromContactsLabel = null;
    target.contactDetailsView = null;
    target.contactAvatarView = null;
    target.contactNameView = null;
    target.contactSubtitleView = null;
    target.faxReportStatusCard = null;
    target.faxReportStatusView = null;

    ((TextView) view2131230957).removeTextChangedListener(view2131230957TextWatcher);
    view2131230957TextWatcher = null;
    view2131230957 = null;

    view2131230822.setOnClickListener(null);
    view2131230822 = null;
  }
}
