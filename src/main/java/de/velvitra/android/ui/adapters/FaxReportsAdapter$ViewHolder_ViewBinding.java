/*
 * Binds the four views of a fax report row to the holder's fields by Android's built-in ids, and
 * clears them again. The constructor looks up each view and casts it, failing when an id is
 * missing or has another type. unbind nulls the fields and is allowed only once per binding.
 */
package de.velvitra.android.ui.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FaxReportsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FaxReportsAdapter.ViewHolder target;

  public FaxReportsAdapter$ViewHolder_ViewBinding(FaxReportsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.icon1 = Utils.findRequiredViewAsType(source, android.R.id.icon1, "field 'icon1'", ImageView.class);
    target.text1 = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'text1'", TextView.class);
    target.text2 = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'text2'", TextView.class);
    target.icon2 = Utils.findRequiredViewAsType(source, android.R.id.icon2, "field 'icon2'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FaxReportsAdapter.ViewHolder target = this.target;
    // target is nulled on the first call, so a second unbind throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon1 = null;
    target.text1 = null;
    target.text2 = null;
    target.icon2 = null;
  }
}
