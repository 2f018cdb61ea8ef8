package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class FilterTextWatcher implements TextWatcher {
    final ContentListFragment outer;
    final Activity activity;

    FilterTextWatcher(ContentListFragment caller, Activity activity) {
        outer = caller;
        this.activity = activity;
    }
    
    @Override
    public final void afterTextChanged(Editable s) {
        // no-op
        return;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no-op
        return;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean restart = true;
        // Drops any pending search, so only the last edit within 600 ms runs one.
        outer.filterText.removeCallbacks(outer.searchRunnable);
        
        if (s.length() > 0) {
            outer.filterClearButton.setVisibility(View.VISIBLE);

            // Text equal to the last searched text needs no new search.
            if (outer.searchText != null && outer.searchText.equals(s.toString())) {
                restart = false;
            }
        }
        else {
            outer.filterClearButton.setVisibility(View.INVISIBLE);
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(outer.filterText.getWindowToken(), 0);
            }

            outer.filterText.clearFocus();

            // If the box is emptied with no earlier search, there is nothing to undo, so no search
            // is run.
            if (outer.searchText == null || outer.searchText.length() == 0) {
                restart = false;
            }
        }

        if (restart) {
            // Debounce: the search runs 600 ms after the last change.
            outer.filterText.postDelayed(outer.searchRunnable, 600);
        }

        return;
    }
}
