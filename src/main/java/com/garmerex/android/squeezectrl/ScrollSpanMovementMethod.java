/*
 * Lets a TextView scroll while its clickable spans can be tapped or reached with directional keys.
 * Arrow and Enter key callbacks go to moveToSpan, which selects the previous or next ClickableSpan
 * in the visible text or activates the selected one. When no span qualifies, the superclass's
 * plain scrolling runs. Activating a span, by touch or by key, first starts the ServerManager
 * service with a setting intent and copies the autoConnect preference into SqueezeCtrl, then calls
 * the span's onClick. A shared marker span records that focus arrived backwards, so navigation can
 * start from the end.
 */
package com.garmerex.android.squeezectrl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmerex.android.preference.PreferenceHelper;

public final class ScrollSpanMovementMethod extends ScrollingMovementMethod {
    private Context context;
    /**
     * One shared instance; getInstance keeps the context from its first call and ignores the
     * contexts of later calls.
     */
    private static ScrollSpanMovementMethod instance;
    /**
     * Zero-width NoCopySpan placed at offset 0 when focus comes from below; as a NoCopySpan it is
     * not carried into copies of the text.
     */
    private static Object selectionMarker = new NoCopySpan.Concrete();
    
    private ScrollSpanMovementMethod(Context context) {
        this.context = context;
    }

    public static MovementMethod getInstance(Context context) {
        if (instance == null) {
            instance = new ScrollSpanMovementMethod(context);
        }
        
        return instance;
    }

    /**
     * dir 1 activates the selected span, 2 moves to the previous span and 3 moves to the next;
     * returns true only when a new selection is made.
     */
    private boolean moveToSpan(int dir, TextView widget, Spannable buffer) {
        Layout layout = widget.getLayout();

        // The visible window runs from scrollY down by the view height minus padding, and spans
        // are gathered from all the whole lines it touches.
        int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
        int offset = widget.getScrollY();
        int top = offset;
        int bottom = offset + widget.getHeight() - padding;
        int topLine = layout.getLineForVertical(top);
        int bottomLine = layout.getLineForVertical(bottom);
        int topOffset = layout.getLineStart(topLine);
        int bottomOffset = layout.getLineEnd(bottomLine);
        ClickableSpan[] spans = buffer.getSpans(topOffset, bottomOffset, ClickableSpan.class);
        int selStart = Selection.getSelectionStart(buffer);
        int selEnd = Selection.getSelectionEnd(buffer);
        int newStart = -1, newEnd = -1;
        int start = Math.min(selStart, selEnd);
        int end = Math.max(selStart, selEnd);

        // With no selection and the backward marker present, the search starts from the text's
        // end, so moving back finds the last visible span.
        if (start < 0) {
            if (buffer.getSpanStart(ScrollSpanMovementMethod.selectionMarker) >= 0) {
                end = buffer.length();
                start = end;
            }
        }

        // A selection below or above the visible lines is collapsed to an empty one, so every
        // visible span becomes a candidate.
        if (start > bottomOffset) {
            start = end = Integer.MAX_VALUE;
        }
        
        if (end < topOffset) {
            start = end = -1;
        }

        switch (dir) {
            case 1:
                // Activation needs a non-empty selection that covers exactly one ClickableSpan.
                if (start == end) {
                    return false;
                }

                spans = buffer.getSpans(start, end, ClickableSpan.class);

                if (spans.length != 1) {
                    return false;
                }

                Context context = widget.getContext();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(
                        "com.garmerex.android.squeezectrl.SETTING", null, context, ServerManager.class)
                        .putExtra("SETTING_EXT_ACTIVITY", true));
                }
                else {
                    context.startService(new Intent(
                        "com.garmerex.android.squeezectrl.SETTING", null, context, ServerManager.class)
                        .putExtra("SETTING_EXT_ACTIVITY", true));
                }

                SqueezeCtrl.autoConnect =
                    PreferenceHelper.getPreferences(this.context)
                        .getBoolean("autoConnect", true);
                
                spans[0].onClick(widget);
                // Returns false even after the click, so the key still reaches the superclass
                // handler.
                return false;
            case 2:
                int closest = -1;

                for (ClickableSpan span: spans) {
                    int curEnd = buffer.getSpanEnd(span);

                    // Keeps the span that ends latest but before the selection's end; with an
                    // empty selection every visible span counts. Example: with spans 10-15 and
                    // 20-25 and 20-25 selected, 10-15 is chosen.
                    if ((curEnd < end || start == end) && curEnd > closest) {
                        closest = curEnd;
                        newStart = buffer.getSpanStart(span);
                        newEnd = curEnd;
                    }
                }

                if (closest >= 0) {
                    // The selection is set end first, so its anchor sits at the span's end.
                    Selection.setSelection(buffer, newEnd, newStart);
                    return true;
                }

                break;
            case 3:
                int closestStart = Integer.MAX_VALUE;

                for (ClickableSpan span: spans) {
                    int curStart = buffer.getSpanStart(span);

                    // Keeps the earliest span that starts after the selection's start. With 10-15
                    // selected, 20-25 is chosen; with 20-25 selected, nothing is chosen, so down
                    // or right scrolls instead.
                    if ((curStart > start || start == end) && curStart < closestStart) {
                        closestStart = curStart;
                        newStart = curStart;
                        newEnd = buffer.getSpanEnd(span);
                    }
                }

                if (closestStart < Integer.MAX_VALUE) {
                    Selection.setSelection(buffer, newStart, newEnd);
                    return true;
                }

                break;
        }

        return false;
    }

    /**
     * Down and right move to the next span and up and left to the previous one, each falling back
     * to scrolling.
     */
    @Override
    protected final boolean down(TextView widget, Spannable buffer) {
        if (moveToSpan(3, widget, buffer)) {
            return true;
        }

        return super.down(widget, buffer);
    }

    @Override
    protected final boolean handleMovementKey(
        TextView widget, Spannable buffer, int keyCode, int movementMetaState, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Only an unmodified first key-down activates a span, so auto-repeat does not
                // click it again.
                if (KeyEvent.metaStateHasNoModifiers(movementMetaState)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getRepeatCount() == 0 &&
                        moveToSpan(1, widget, buffer)) {
                        return true;
                    }
                }

                break;
        }
        
        return super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event);
    }

    @Override
    public final void initialize(TextView widget, Spannable text) {
        // Clears the selection and the marker, so a newly set text starts with nothing
        // highlighted.
        Selection.removeSelection(text);
        text.removeSpan(ScrollSpanMovementMethod.selectionMarker);
    }
    
    @Override
    protected final boolean left(TextView widget, Spannable buffer) {
        if (moveToSpan(2, widget, buffer)) {
            return true;
        }

        return super.left(widget, buffer);
    }

    @Override
    public final void onTakeFocus(TextView view, Spannable text, int dir) {
        Selection.removeSelection(text);
        // Backward focus sets the marker, so the first up or left picks the last visible span; any
        // other direction removes it.
        if ((dir & View.FOCUS_BACKWARD) != 0) {
            text.setSpan(ScrollSpanMovementMethod.selectionMarker, 0, 0, Spannable.SPAN_POINT_POINT);
        }
        else {
            text.removeSpan(ScrollSpanMovementMethod.selectionMarker);
        }
    }

    @Override
    public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // The touch point is shifted into layout coordinates by removing padding and adding
            // scroll, and only then is the character offset found.
            int x = (int)event.getX();
            int y = (int)event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);

            if (spans.length != 0) {
                // A press only highlights the span; a release runs the same service start,
                // preference read and click as key activation.
                if (action == MotionEvent.ACTION_UP) {
                    Context context = widget.getContext();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(
                            "com.garmerex.android.squeezectrl.SETTING", null, context, ServerManager.class)
                            .putExtra("SETTING_EXT_ACTIVITY", true));
                    }
                    else {
                        context.startService(new Intent(
                            "com.garmerex.android.squeezectrl.SETTING", null, context, ServerManager.class)
                            .putExtra("SETTING_EXT_ACTIVITY", true));
                    }

                    SqueezeCtrl.autoConnect =
                        PreferenceHelper.getPreferences(this.context)
                            .getBoolean("autoConnect", true);
                    spans[0].onClick(widget);
                }
                else {
                    Selection.setSelection(buffer, buffer.getSpanStart(spans[0]),
                                           buffer.getSpanEnd(spans[0]));
                }

                // Touches on a span are consumed; elsewhere the selection is cleared and the
                // superclass handles scrolling.
                return true;
            }
            else {
                Selection.removeSelection(buffer);
            }
        }
        
        return super.onTouchEvent(widget, buffer, event);
    }

    @Override
    protected final boolean right(TextView widget, Spannable buffer) {
        if (moveToSpan(3, widget, buffer)) {
            return true;
        }
        
        return super.right(widget, buffer);
    }
    
    @Override
    protected final boolean up(TextView widget, Spannable buffer) {
        if (moveToSpan(2, widget, buffer)) {
            return true;
        }

        return super.up(widget, buffer);
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
