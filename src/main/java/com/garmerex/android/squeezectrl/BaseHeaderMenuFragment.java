/*
 * Header drop-down built on AutoHideFragment: onCreateView inflates the header layout,
 * onActivityCreated makes it the target view, and loadPage builds a page with createPageView and
 * shows it. Every hide passes through interceptHide, which stops the spinner, calls resetMenu and,
 * when asked, broadcasts HEADER_MENU_CLOSE with getMenuType. The spinner runnables post on the
 * spinner view, so scheduleSpinner needs onCreateView to have run.
 */
package com.garmerex.android.squeezectrl;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for drop-down header menus that show one page at a time. Index 0 of the header layout is
 * kept, and the current page occupies index 1.
 */
public abstract class BaseHeaderMenuFragment extends AutoHideFragment {

    /**
     * Set by loadPage before createPageView runs, so the subclass sees the new page while building
     * its view.
     */
    protected HeaderPage currentPage = HeaderPage.OFF;
    private ViewGroup headerView;
    private View spinnerView;

    private Runnable showSpinnerTask = new Runnable() {
        @Override
        public final void run() {
            // Runs on the spinner view's queue, after the delay set in scheduleSpinner.
            BaseHeaderMenuFragment.this.spinnerView.setVisibility(View.VISIBLE);
        }
    };

    private Runnable hideSpinnerTask = new Runnable() {
        @Override
        public final void run() {
            BaseHeaderMenuFragment.this.spinnerView.setVisibility(View.GONE);
        }
    };

    protected abstract void resetMenu();
    public abstract int getMenuType();

    @Override
    protected final boolean shouldIgnoreBroadcast() {
        // Menus ignore disconnect and no-player broadcasts and close only through explicit hides.
        return true;
    }

    @Override
    protected final int getAnimatorRes() {
        return R.animator.popup;
    }

    public final void closeMenu() {
        // A zero-length hide that still runs interceptHide, so the close is still broadcast.
        super.hide(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.headerView = (ViewGroup) inflater.inflate(R.layout.header_menu, container, false);
        this.spinnerView = this.headerView.findViewById(R.id.loadSpinner);
        return this.headerView;
    }

    public final void setBackgroundImage(Drawable image) {
        if (this.headerView != null) {
            // setBackground exists from API 16. Older versions fall back to the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                this.headerView.setBackground(image);
            } else {
                //noinspection deprecation
                this.headerView.setBackgroundDrawable(image);
            }
        }
    }

    public boolean supportsPage(HeaderPage page) {
        // By default only OFF is accepted, and loadPage refuses OFF.
        return page == HeaderPage.OFF;
    }

    protected abstract View createPageView(HeaderPage page);

    /**
     * Acts as a toggle: a closed menu loads the page, an open one hides with the current duration
     * (100 ms once onActivityCreated has run), whatever page is passed.
     */
    public final void showPage(HeaderPage page) {
        if (!this.isShowing()) {
            this.loadPage(page);
        } else {
            this.hide();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header inflated in onCreateView becomes the view that show and hide act on.
        this.setTargetView(this.headerView);
        // Every show and hide of this menu uses a 100 ms duration.
        this.duration = 100;
    }

    public final void loadPage(HeaderPage page) {
        // OFF is never loaded as a page.
        if (page == HeaderPage.OFF)
            return;
        boolean isShown = this.isShowing();
        // An open menu ignores the call, so moving to another page needs a hide first.
        if (!isShown) {
            // currentPage is updated even when createPageView returns null and nothing opens.
            this.currentPage = page;
            View view = this.createPageView(page);
            // A null page view leaves the menu closed and the old page in place.
            if (view == null)
                return;
            // Drops the previous page so only one page sits after the fixed first child.
            if (this.headerView.getChildCount() > 1) {
                this.headerView.removeViewAt(1);
            }
            this.headerView.addView(view);
            // show() still does nothing if isLocked returns true, leaving the new page added but
            // hidden.
            super.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header starts hidden and appears only through show().
        this.headerView.setVisibility(View.GONE);
    }

    protected final void scheduleSpinner(boolean visible) {
        // A pending show is always cancelled first. The 500 ms delay keeps the spinner from
        // appearing on short loads, while hiding is posted immediately.
        this.spinnerView.removeCallbacks(this.showSpinnerTask);
        if (visible) {
            // Example: scheduleSpinner(true) followed by scheduleSpinner(false) within 500 ms
            // cancels the show, so the spinner never appears.
            this.spinnerView.postDelayed(this.showSpinnerTask, 500);
        } else {
            this.spinnerView.post(this.hideSpinnerTask);
        }
    }

    @Override
    protected final boolean interceptHide(boolean triggerEvent) {
        // Work happens only if the menu is open: stop the spinner, reset the page, and, if
        // requested, broadcast the close with this menu's type.
        if (this.isShowing()) {
            this.scheduleSpinner(false);
            this.resetMenu();
            if (triggerEvent) {
                this.broadcastManager.sendBroadcast((new Intent("com.garmerex.android.squeezectrl.HEADER_MENU_CLOSE"))
                        .addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU")
                        .putExtra("type", this.getMenuType()));
            }
        }
        // The base returns false, so the hide always goes ahead after this bookkeeping.
        return super.interceptHide(triggerEvent);
    }

    /**
     * OFF marks no page; the other values name pages a menu can be asked to load.
     */
    public enum HeaderPage {
        OFF, HOME,
        CONTENT, PLAYLIST, NOWPLAYING, SEARCH
    }
}
