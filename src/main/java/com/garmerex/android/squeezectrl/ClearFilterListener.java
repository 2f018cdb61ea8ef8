package com.garmerex.android.squeezectrl;

import android.view.View;

final class ClearFilterListener implements View.OnClickListener {
    final ContentListFragment outer;

    ClearFilterListener(ContentListFragment caller) {
        outer = caller;
    }

    @Override
    public final void onClick(View v) {
        // Clearing the text fires FilterTextWatcher, which hides the clear button and the
        // keyboard.
        outer.filterText.setText("");
        return;
    }
}
