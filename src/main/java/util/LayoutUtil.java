package util;

import android.graphics.Paint;

import com.dzbook.r.c.TextStyle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.TextChar;

/**
 * Measures for the page layout, and the justification of its lines.
 */
public class LayoutUtil {
    /**
     * Keyed by the text alone, not by paint or style, so reset has to run whenever the text size
     * changes.
     */
    private static final Map<String, Integer> widths = new HashMap<String, Integer>();

    /** Forgets the widths measured at the text size before. */
    public static void reset() {
        widths.clear();
    }

    public static int measureCharWidth(Paint paint, String text, TextStyle style) {
        Integer width = widths.get(text);
        if (width == null) {
            // Rounded up to whole pixels: 7.2 becomes 8.
            width = (int) Math.ceil(paint.measureText(text));
            widths.put(text, width);
        }
        return width;
    }

    public static float getLineHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // descent minus ascent (ascent is negative), rounded up; leading is not included.
        return (float) Math.ceil(metrics.descent - metrics.ascent);
    }

    /** Spreads each full line to the right edge; a paragraph's and the page's last line stay. */
    public static void justify(List<TextChar> items, float right) {
        int start = 0;
        // A line ends at i when the next item's y differs. The last item is never taken as a line
        // end, so the page's last line stays ragged.
        for (int i = 0; i + 1 < items.size(); i++) {
            TextChar last = items.get(i);
            if (items.get(i + 1).y == last.y) {
                continue;
            }
            // A line ending in a newline closes its paragraph and stays as it is; a one-item line
            // has no gaps to spread.
            if (last.ch != '\n' && i > start) {
                // The free space is shared over i - start gaps, and item k moves by k - start
                // gaps. 4 items with 6 px free: gap 2, shifts 0, 2, 4, 6.
                float gap = (right - last.x - last.width) / (i - start);
                for (int k = start + 1; k <= i; k++) {
                    items.get(k).x += gap * (k - start);
                }
            }
            start = i + 1;
        }
    }
}
