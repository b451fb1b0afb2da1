/*
 * Binds the month header's text view to text1 and releases it again. The lookup fails if the id is
 * missing or is not a TextView. unbind nulls the field and throws when called a second time.
 */
package de.velvitra.android.ui.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ObjectListAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private ObjectListAdapter.HeaderViewHolder target;

  public ObjectListAdapter$HeaderViewHolder_ViewBinding(ObjectListAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.text1 = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'text1'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ObjectListAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes any later unbind throw.
    this.target = null;

    target.text1 = null;
  }
}
