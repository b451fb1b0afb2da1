/*
 * Fills an object row's title, description and icon fields from the text1, text2 and icon ids.
 * unbind clears those fields again so the holder no longer refers to the views.
 */
package de.velvitra.android.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Used only for object rows created by withBoundViews. Each lookup throws if the id is missing or
 * has another type.
 */
public class ObjectListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ObjectListAdapter.ViewHolder target;

  public ObjectListAdapter$ViewHolder_ViewBinding(ObjectListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'description'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, android.R.id.icon, "field 'icon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ObjectListAdapter.ViewHolder target = this.target;
    // target is set to null on the first call, so calling unbind twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.description = null;
    target.icon = null;
  }
}
