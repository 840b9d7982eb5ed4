package page;

import base.TextRange;

/**
 * A selection or a stored note: its bytes, text, style (1 underline, 2 highlight) and note id.
 */
public class SelectionRange extends TextRange {
    public String text;
    public int style;
    public int noteId;
    public boolean showMarker;

    /**
     * text, noteId and showMarker start at null, 0 and false until set.
     */
    public SelectionRange(long begin, long end, int style) {
        super(begin, end);
        this.style = style;
    }
}
