/*
 * Keeps one selected flag for each list position, grows and shrinks with the list, and reports
 * through Callback as runs of positions become selected. Every method locks the tracker, so the
 * callbacks run while that lock is held.
 */
package com.garmerex.android.squeezectrl;

import java.util.ArrayList;
import java.util.Arrays;

final class SelectionTracker {
    private ArrayList<Boolean> selection = new ArrayList<>();
    private Callback listener;
    private int limit;

    SelectionTracker(Callback listener, int selectionLimit) {
        this.listener = listener;
        this.limit = selectionLimit;
    }

    final synchronized void clear() {
        selection.clear();
    }

    final synchronized void removeAt(int position) {
        selection.remove(position);
    }

    /**
     * Example: reset(5, 2) leaves [true, true, false, false, false].
     */
    final synchronized void reset(int count, int defaultIndex) {
        selection.clear();
        addRange(count, defaultIndex);
    }

    // Marks up to 'limit' unset entries at the first gap found in the range and reports them.
    final synchronized void extendSelection(int start, int end, boolean upward) {
        int accu = 0;
        if (start < 0) {
            start = 0;
        }
        if (end > selection.size()) {
            end = selection.size();
        }
        if (upward) {
            // Example with [false, false, false, true], limit 2 and range 0..4: position 3 is set,
            // so onRemoved(3) is called; at position 2, positions 2 and 1 are marked and
            // onInserted(1, 2) is called. This run may go below start, as far as 0.
            for (int i = end-1; i >= start; --i) {
                if (!selection.get(i)) {
                    int j;
                    for (j = i-accu; j >= 0 && !selection.get(j) && accu < limit; ++accu, --j) {
                        selection.set(j, true);
                    }
                    listener.onInserted(j+1, accu);
                    return;
                }
                // Each set position passed over is reported as removed; if the range has no unset
                // position, no onInserted call follows.
                listener.onRemoved(i);
            }
        } else {
            // Example with [true, false, false, false] and limit 2: onRemoved(0) is called, then
            // positions 1 and 2 are marked and onInserted(1, 2) is called. This run may go past
            // end, up to the list size.
            for (int i = start; i < end; ++i) {
                if (!selection.get(i)) {
                    int j;
                    for (j = i+accu; j < selection.size() && !selection.get(j) && accu < limit; ++accu, ++j) {
                        selection.set(j, true);
                    }
                    listener.onInserted(i, accu);
                    return;
                }
                listener.onRemoved(i);
            }
        }
    }

    final synchronized void add() {
        selection.add(false);
    }

    final synchronized void addRange(int count, int defaultIndex) {
        Boolean[] temp = new Boolean[count];

        if (defaultIndex < 0) {
            defaultIndex = 0;
        }

        // defaultIndex is clamped to 0..count and gives the number of leading entries set to true.
        if (defaultIndex > count) {
            defaultIndex = count;
        }

        if (defaultIndex > 0) {
            Arrays.fill(temp, 0, defaultIndex, true);
        }

        Arrays.fill(temp, defaultIndex, temp.length, false);
        selection.addAll(Arrays.asList(temp));
    }

    public interface Callback {
        void onRemoved(int position);

        void onInserted(int position, int items);
    }
}
