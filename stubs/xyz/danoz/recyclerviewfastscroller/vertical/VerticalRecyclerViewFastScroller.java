// Replacement of xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller
// (xyz.danoz:recyclerviewfastscroller 0.1.3 is built on the old support RecyclerView and cannot run
// with androidx's): a thin bar beside a RecyclerView whose handle follows the list's scroll
// position; touches (through FastScrollerTouchListener) scroll the list to the touched position.
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import xyz.danoz.recyclerviewfastscroller.FastScrollerTouchListener;

public class VerticalRecyclerViewFastScroller extends View {
    private final Paint paint = new Paint();
    private RecyclerView recyclerView;
    /** Handle position, 0 (top) to 1 (bottom). */
    private float progress;
    /** Set by the touch listener, which shows the bar while the list moves. */
    public FastScrollerTouchListener touchListener;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // dy 0 is the notice after a jump, which the touch has already placed.
            if (dy != 0) {
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                progress = range > 0 ? rv.computeVerticalScrollOffset() / (float) range : 0f;
                invalidate();
                if (touchListener != null) {
                    touchListener.show();
                }
            }
        }
    };

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x99888888);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    /** Moves the handle to y (a touch in this view) and the list to the same share of its rows. */
    public void scrollTo(float y) {
        progress = Math.max(0f, Math.min(1f, y / getHeight()));
        invalidate();
        RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            int position = Math.round(progress * (adapter.getItemCount() - 1));
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float handle = 48 * getResources().getDisplayMetrics().density;
        float top = progress * (getHeight() - handle);
        canvas.drawRect(getWidth() / 4f, top, getWidth() * 3 / 4f, top + handle, paint);
    }
}
