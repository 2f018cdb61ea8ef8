/*
 * Debounces the list fragment's filter box. Each text change cancels the pending search and posts
 * it again to run 600 ms later, unless the text already matches the fragment's searchText.
 * Emptying the box also hides the clear button, closes the soft keyboard and drops focus.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class FilterTextWatcher implements TextWatcher {
    final ContentListFragment fragment;
    final Activity activity;

    FilterTextWatcher(ContentListFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }
    
    @Override
    public final void afterTextChanged(Editable s) {
        // no-op
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no-op
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean restart = true;
        // Removing the pending search first means fast typing leaves only one search queued, which
        // runs 600 ms after the last keystroke.
        fragment.filterText.removeCallbacks(fragment.searchRunnable);
        
        if (s.length() > 0) {
            fragment.filterClearButton.setVisibility(View.VISIBLE);

            if (fragment.searchText != null && fragment.searchText.equals(s.toString())) {
                restart = false;
            }
        }
        else {
            fragment.filterClearButton.setVisibility(View.INVISIBLE);
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(fragment.filterText.getWindowToken(), 0);
            }

            fragment.filterText.clearFocus();

            // Empty text restarts the search only when a non-empty search is active, so clearing
            // an already clear filter posts nothing.
            if (fragment.searchText == null || fragment.searchText.length() == 0) {
                restart = false;
            }
        }

        if (restart) {
            fragment.filterText.postDelayed(fragment.searchRunnable, 600);
        }
    }
}
