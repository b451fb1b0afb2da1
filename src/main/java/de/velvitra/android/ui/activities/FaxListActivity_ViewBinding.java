/*
 * Binds a FaxListActivity's toolbar and bottom sheet fields to views found by id under a root
 * view, and clears them in unbind. The one-argument constructor uses the window's decor view as
 * that root.
 */
package de.velvitra.android.ui.activities;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;

import de.velvitra.android.R;

public class FaxListActivity_ViewBinding implements Unbinder {
  private FaxListActivity target;

  public FaxListActivity_ViewBinding(FaxListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FaxListActivity_ViewBinding(FaxListActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'",
        Toolbar.class);
    target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomSheetLayout'",
        BottomSheetLayout.class);
  }

  @Override
  public void unbind() {
    FaxListActivity target = this.target;
    // Because target is cleared on the first call, a second unbind throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.bottomSheetLayout = null;
  }
}
