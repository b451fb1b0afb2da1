/*
 * Binds a FragmentActivity's toolbar field to the view with id toolbar under a root view, which
 * defaults to the window's decor view, and clears it in unbind.
 */
package de.velvitra.android.ui.activities.base;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.velvitra.android.R;

public class FragmentActivity_ViewBinding implements Unbinder {
  private FragmentActivity target;

  public FragmentActivity_ViewBinding(FragmentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FragmentActivity_ViewBinding(FragmentActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'",
        Toolbar.class);
  }

  @Override
  public void unbind() {
    FragmentActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
