/*
 * Stand-in for BottomSheetLayout of Flipboard's bottomsheet library, which no registry reachable
 * from here serves. This one shows a sheet view at the bottom over a dimmed content; a tap on the
 * dimmed part dismisses it. No drag or animation.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private static final int DIM_COLOR = 0x80000000;

    private View dim;
    private View sheetView;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the view as the sheet, in place of one already shown.
     */
    public void showWithSheetView(View sheetView) {
        dismissSheet();

        dim = new View(getContext());
        dim.setBackgroundColor(DIM_COLOR);
        dim.setOnClickListener(v -> dismissSheet());
        addView(dim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.sheetView = sheetView;
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismissSheet() {
        if (sheetView == null) return;
        removeView(sheetView);
        removeView(dim);
        sheetView = null;
        dim = null;
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }
}
