/*
 * Wraps another RecyclerView adapter, passing through view creation, binding, ids and counts, and
 * uses each bind to request pages of data around the bound position. Bound positions are split
 * into pages of pageSize, and lowestPage and highestPage bound the window of pages already queued.
 * Pages near the current page that fall outside the window are queued as numbers and drained by
 * loaderTask on a shared thread pool, which calls the PageLoadListener. jumpTo, reset,
 * resetToCurrentPage and the data changes seen by SectionDataObserver move that window, so the
 * next bind requests pages again. Section arrays, each holding a title and an item count, back the
 * SectionIndexer lookups.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.view.ViewGroup;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;

import com.garmerex.android.squeezectrl.SqueezeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wrapping adapter that requests pages of items while the list is scrolled and provides a
 * section index.
 */
public final class SectionIndexedAdapter extends SimpleWrapperAdapter<RecyclerView.ViewHolder> implements SectionIndexer {
    /**
     * A cached pool shared by all instances; every bind that reaches the paging step submits
     * loaderTask again.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private RecyclerView.Adapter delegate;
    private int lastPosition = 0;
    /**
     * Pages above lowestPage and below highestPage have been queued; -1 and 0 mean nothing is
     * queued yet.
     */
    private long lowestPage = -1;
    private long highestPage = 0;
    private long currentPage = 0;
    public int pageSize = 20;
    public int preloadPages = 1;
    private PageLoadListener pageLoader;
    private int jumpPosition = 0;
    private boolean isJumpPending = false;
    private boolean needsReset = false;
    /**
     * Each entry encodes a page and a direction: a whole number is a downward request, and a page
     * plus 0.1 is an upward one.
     */
    private ConcurrentLinkedQueue<Double> pageQueue = new ConcurrentLinkedQueue<>();
    private SectionDataObserver observer = null;

    private Object[] sections = null;
    private String[] sectionTitles = null;

    /**
     * Page loader task executed by the executor.  It runs as long as there are page requests in
     * the queue.  Each onBindViewHolder call checks whether pages to preload are outside the
     * currently requested set and queues them.
     */
    private Runnable loaderTask = new Runnable() {
        @Override
        public void run() {
            // poll removes each entry exactly once, so when several submitted tasks run at the
            // same time each page still reaches the listener only once.
            Double entry = pageQueue.poll();

            while (entry != null) {
                long page = entry.longValue();

                // The fractional part becomes upward. For 3.1 that gives page 3 and true. This
                // callback runs on an executor thread.
                pageLoader.onPageRequested(page, pageSize, entry - page > 0);
                entry = pageQueue.poll();
            }
        }
    };

    public interface PageLoadListener {
        void onPageRequested(long pageNum, int pageSize, boolean upward);
    }

    public SectionIndexedAdapter(RecyclerView.Adapter delegate, PageLoadListener pageLoader) {
        super(delegate);
        this.pageLoader = pageLoader;
        this.delegate = delegate;
    }

    @Override
    public int getItemViewType(int position) {
        return delegate.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegate.onCreateViewHolder(parent, viewType);
    }

    /**
     * Resets the page index count and the current page.
     */
    public void reset() {
        lastPosition = 0;
        highestPage = 0;
        lowestPage = -1;
        currentPage = 0;
        isJumpPending = false;
        needsReset = false;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        if (this.observer != null) {
            delegate.unregisterAdapterDataObserver(this.observer);
        }
        this.observer = new SectionDataObserver(observer);
        // The wrapper is registered on the delegate, so the delegate's notify calls reach the
        // outer observer through SectionDataObserver; only the latest observer is kept.
        delegate.registerAdapterDataObserver(this.observer);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        delegate.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position, List<Object> payloads) {
        // The layout position, not the position argument, sets the scroll direction and the page.
        int index = h.getLayoutPosition();
        int direction = index - lastPosition;
        long nextPage;

        if (index == jumpPosition
                || (direction > 0 && index > jumpPosition)
                || (direction < 0 && index < jumpPosition)) {
            isJumpPending = false;
        }
        if (pageLoader != null && !isJumpPending) {
            // After resetToCurrentPage the next bind counts as a fresh start and queues pages both
            // above and below.
            if (needsReset) {
                direction = 0;
                needsReset = false;
            }

            lastPosition = index;
            // With pageSize 20 and preloadPages 1, index 45 gives page 2, nextPage 4 and
            // previousPage 0.
            currentPage = index / pageSize;
            nextPage = currentPage + preloadPages + 1;
            long previousPage = currentPage - preloadPages - 1;

            if (direction > 0) {
                // Scrolling down
                lowestPage = previousPage;
                // Continuing that example while scrolling down with highestPage 3: page 3 is
                // queued as 3.0, highestPage becomes 4 and lowestPage is set to 0.
                while (highestPage < nextPage) {
                    pageQueue.add((double) highestPage + 0.0);
                    highestPage++;
                }
            } else if (direction < 0) {
                // Scrolling up
                highestPage = nextPage;
                // Scrolling up from index 50 to 45 sets highestPage to 4 and, with lowestPage 1,
                // queues page 1 as 1.1 and drops lowestPage to 0.
                while (lowestPage > previousPage) {
                    pageQueue.add((double) lowestPage + 0.1);
                    lowestPage--;
                }
            } else {
                // Delta == 0, freshly (re)started so load in both directions
                while (highestPage < nextPage) {
                    pageQueue.add((double) highestPage + 0.0);
                    highestPage++;
                }
                while (lowestPage > previousPage) {
                    pageQueue.add((double) lowestPage + 0.1);
                    lowestPage--;
                }
            }
            executor.submit(loaderTask);
        }
        // The delegate binds after the paging step, whether or not any pages were queued.
        delegate.onBindViewHolder(h, position, payloads);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        // Stable ids are set on both adapters, so ids passed through getItemId match the
        // delegate's setting.
        delegate.setHasStableIds(hasStableIds);
    }

    /**
     * Sets the section index items.
     * @param sections the section object array.  Can be null, in which case no section titles
     *                 are provided.
     */
    public void setSections(Object[] sections) {
        this.sections = sections;

        if (this.sections != null) {
            ArrayList<String> titles = new ArrayList<>();

            try {
                for (Object section : this.sections) {
                    // Each section is an Object[] whose element 0 is the title and element 1 the
                    // item count used by the index lookups.
                    String sectionTitle = (String) ((Object[]) section)[0];

                    // Each title is turned into ISO-8859-1 bytes, which are then decoded as UTF-8.
                    titles.add(new String(sectionTitle.getBytes("ISO8859_1"), "UTF8"));
                }
            } catch (UnsupportedEncodingException e) {
            }
            // When no titles were collected, there are none to show, as for null sections.
            if (titles.size() > 0) {
                sectionTitles = titles.toArray(new String[titles.size()]);
            } else {
                sectionTitles = null;
            }
        } else {
            sectionTitles = null;
        }
    }

    @Override
    public int getItemCount() {
        return delegate.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return delegate.getItemId(position);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        if (this.observer != null) {
            delegate.unregisterAdapterDataObserver(this.observer);
        }
        this.observer = null;
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return delegate.onFailedToRecycleView(holder);
    }

    /**
     * Resets the page index counters to the current page so that the pages around it are
     * requested again.
     */
    public void resetToCurrentPage() {
        highestPage = currentPage;
        // With currentPage 4, highestPage becomes 4 and lowestPage 3, so with preloadPages 1 the
        // next bind on page 4 queues 4.0, 5.0 and 3.1.
        lowestPage = highestPage - 1;
        needsReset = true;
    }

    /**
     * Resets the page index counters so that loading continues from the given position.
     *
     * @param position the position to scroll to.
     */
    public void jumpTo(int position) {
        jumpPosition = position;
        lastPosition = jumpPosition;
        // With pageSize 20, jumpTo(205) gives currentPage and highestPage 10 and lowestPage 9; a
        // bind at 205 then has direction 0 and queues 10.0, 11.0 and 9.1.
        highestPage = lastPosition / pageSize;
        currentPage = highestPage;
        lowestPage = currentPage - 1;
        isJumpPending = true;
        needsReset = false;
    }

    @Override
    public int getPositionForSection(int section) {
        int position = 0;

        // Both lookups return 0 while sections or their titles are missing.
        if (sections == null || sectionTitles == null) {
            return position;
        }
        // A section's position is the sum of the counts of earlier sections: counts 5, 3 and 7 put
        // section 2 at position 8.
        for (int i = 0; i < section; i++) {
            position += SqueezeUtils.asInt(((Object[]) sections[i])[1], 0);
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;

        if (sections == null || sectionTitles == null) {
            return section;
        }

        int secPosition = 0;

        // Positions past the end are clamped to the last item.
        if (position >= getItemCount()) {
            position = getItemCount() - 1;
        }
        // The first section whose running total passes the position wins: with counts 5, 3 and 7,
        // position 6 gives totals 5 then 8, so section 1; if no total passes it, section 0 is
        // returned.
        for (int i = 0; i < sections.length; i++) {
            secPosition += SqueezeUtils.asInt(((Object[]) sections[i])[1], 0);
            if (secPosition > position) {
                return i;
            }
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        // With no titles, a single one-space section is returned.
        return sectionTitles == null ? (new Object[]{" "}) : sectionTitles;
    }

    /**
     * Wrapper for the delegate data observer to ensure that the adapter resets
     * the page index each time the dataset changes.
     */
    final class SectionDataObserver extends RecyclerView.AdapterDataObserver {
        private RecyclerView.AdapterDataObserver observer;

        SectionDataObserver(RecyclerView.AdapterDataObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onChanged() {
            // Any change reported by the delegate moves the page window back to the current page
            // before the RecyclerView hears of it.
            resetToCurrentPage();
            if (observer != null) {
                observer.onChanged();
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            resetToCurrentPage();
            if (observer != null) {
                observer.onItemRangeMoved(fromPosition, toPosition, itemCount);
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            resetToCurrentPage();
            if (observer != null) {
                observer.onItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            resetToCurrentPage();
            if (observer != null) {
                observer.onItemRangeRemoved(positionStart, itemCount);
            }
        }
    }
}
