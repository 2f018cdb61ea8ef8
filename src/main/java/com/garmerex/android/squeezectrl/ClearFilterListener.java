/*
 * Clears the owning list fragment's filter text on click, which hands an empty string to any
 * attached text watcher.
 */
package com.garmerex.android.squeezectrl;

import android.view.View;

final class ClearFilterListener implements View.OnClickListener {
    final ContentListFragment fragment;

    ClearFilterListener(ContentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.filterText.setText("");
    }
}
