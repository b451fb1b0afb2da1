/*
 * Connects the preview fragment's annotated fields and handlers to views found under a given root
 * view, and undoes that on unbind. The constructor looks up each required view by id, assigns the
 * fields, adds a page change listener that forwards selections to onPageChange, and sets click
 * listeners for rename, reports, download and delete. unbind clears the fields and detaches every
 * listener, and a second call throws.
 */
package de.velvitra.android.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.velvitra.android.R;

public class FaxPreviewFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks these bindings as cleared.
   */
  private FaxPreviewFragment target;

  /**
   * The views with listeners are kept so unbind can detach exactly those listeners.
   */
  private View viewPagerView;
  private ViewPager.OnPageChangeListener viewPagerOnPageChangeListener;
  private View actionRenameView;
  private View actionShowFaxReportsView;
  private View actionDownloadView;
  private View actionDeleteView;

  @UiThread
  public FaxPreviewFragment_ViewBinding(final FaxPreviewFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field or method in the error raised when the id is not
    // found in the layout.
    target.errorView = Utils.findRequiredView(source, R.id.error, "field 'errorView'");
    target.errorTextView = Utils.findRequiredViewAsType(source, R.id.errorText, "field 'errorTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.viewPager, "field 'viewPager' and method 'onPageChange'");
    target.viewPager = Utils.castView(view, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    viewPagerView = view;
    // Only onPageSelected forwards to the fragment; scroll progress and state changes are ignored.
    viewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
        
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
        
      }

      @Override
      public void onPageSelected(int arg0) {
        target.onPageChange(arg0);
      }
    };
    ((ViewPager) view).addOnPageChangeListener(viewPagerOnPageChangeListener);
    target.pagesView = Utils.findRequiredViewAsType(source, R.id.pagesView, "field 'pagesView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.action_rename, "method 'changeDescription'");
    actionRenameView = view;
    // The debouncing listener drops a click that follows another before the first is handled, so a
    // double tap does not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDescription();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_show_fax_reports, "method 'showFaxReports'");
    actionShowFaxReportsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showFaxReports();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_download, "method 'download'");
    actionDownloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.download();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_delete, "method 'deleteObject'");
    actionDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteObject();
      }
    });
  }

  @Override
  public void unbind() {
    FaxPreviewFragment target = this.target;
    // Guards against a second unbind, since the fields below are already null by then.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.errorView = null;
    target.errorTextView = null;
    target.viewPager = null;
    target.pagesView = null;

    ((ViewPager) viewPagerView).removeOnPageChangeListener(viewPagerOnPageChangeListener);
    viewPagerOnPageChangeListener = null;
    viewPagerView = null;
    actionRenameView.setOnClickListener(null);
    actionRenameView = null;
    actionShowFaxReportsView.setOnClickListener(null);
    actionShowFaxReportsView = null;
    actionDownloadView.setOnClickListener(null);
    actionDownloadView = null;
    actionDeleteView.setOnClickListener(null);
    actionDeleteView = null;
  }
}
