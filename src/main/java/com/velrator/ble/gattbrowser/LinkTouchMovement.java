/*
 * Resolves taps on clickable spans in a TextView by hand. For down and up events it turns the
 * touch point into a text offset and looks up a ClickableSpan there. It highlights the span on
 * down and fires it on up, sending URL spans to urlClickListener when one is set. The layout field
 * lets a caller supply a layout to use once when the TextView has none yet.
 */
package com.velrator.ble.gattbrowser;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

class LinkTouchMovement extends LinkMovementMethod
{
    private static final String TAG = LinkTouchMovement.class.getSimpleName();
    interface UrlClickListener
    {
        void onUrlClick(TextView widget,  Uri url);
    }
    UrlClickListener urlClickListener = null;
    /**
     * Fallback layout used by the next event that needs it, then cleared.
     */
    Layout layout;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event)
    {
        boolean handled = false;

        try
        {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
            {
                int x = (int)event.getX();
                int y = (int)event.getY();

                // Moves from view coordinates to layout coordinates by removing padding and adding
                // the current scroll.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout _layout = widget.getLayout();
                if (_layout == null)
                {
                    _layout = layout;
                    layout = null;
                }
                if (_layout == null)
                {
                    AppLog.warn(TAG, "Couldn't get a layout in the TextView instance.");
                    Selection.removeSelection(text);
                    return false;
                }
                int line = _layout.getLineForVertical(y);
                int off = _layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = text.getSpans(off, off, ClickableSpan.class);

                // A tap to the right of a line's text resolves to that line's last offset, so it
                // is ignored unless x is within the line width.
                if (x < _layout.getLineMax(line))
                {
                    if (link.length != 0)
                    {
                        if (action == MotionEvent.ACTION_UP)
                        {
                            // Without a listener, a URLSpan falls back to its own onClick.
                            if (link[0] instanceof URLSpan && urlClickListener != null)
                            {
                                URLSpan span = (URLSpan)link[0];
                                String strUrl = span.getURL();
                                Uri uri = Uri.parse(strUrl);
                                urlClickListener.onUrlClick(widget, uri);
                            }
                            else
                            {
                                link[0].onClick(widget);
                            }
                        }
                        else if (action == MotionEvent.ACTION_DOWN)
                        {
                            Selection.setSelection(text, text.getSpanStart(link[0]),
                                                   text.getSpanEnd(link[0]));
                        }
                        // Only a hit on a link reports the event as handled; misses, other actions
                        // and caught exceptions report false.
                        handled = true;
                    }
                    else
                    {
                        Selection.removeSelection(text);
                    }
                }
            }
        }
        catch (RuntimeException e)
        {
            AppLog.warnException(TAG, e);
            handled = false;
        }
        return handled;
    }
}
