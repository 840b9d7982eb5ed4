package base;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dzbook.r.c.AkReaderView;
import com.dzbook.r.c.ReaderSettings;
import com.dzbook.r.c.TextStyle;

import reader.anim.PageCurl;
import util.LayoutUtil;

/**
 * One laid-out character of a page: where it stands, the bytes of the document it comes from,
 * and its marks.
 */
public class TextChar {
    /** Set once the page has been ended before a forced page break ('\u077b'). */
    public static boolean breakHandled;
    /**
     * Shared by every character; each draw sets its colour first.
     */
    private static final Paint markPaint = new Paint();

    public char ch;
    /** 0: text; 1: a control character; 2: a sign of the book's own markup. */
    public int type;
    public float x;
    public float y;
    public float width;
    public float height;
    public int startPos;
    public int endPos;
    /** The selection style (AkReaderView.markStyle) while the character is being selected. */
    public int markStyle;
    public int noteId = -1;
    public boolean underline;
    public boolean highlight;
    public boolean noteEnd;
    public boolean pageBreak;

    /**
     * Places the character after the previous one (at x, y, for the page's first), on a new line
     * after '\n' or where it would pass the right edge of the text.
     */
    public TextChar(char ch, TextChar previous, char previousCh, float x, float y, float previousHeight,
                    float contentWidth, float contentHeight, Paint paint, TextStyle style, int linesPerPage) {
        this.ch = ch;
        // Only type 0 is measured and drawn; control and markup characters take no room on the
        // line.
        type = ch < ' ' ? 1 : ch >= '\u076c' && ch <= '\u0dff' ? 2 : 0;
        width = type == 0 ? LayoutUtil.measureCharWidth(paint, String.valueOf(ch), style) : 0;
        // drawMark takes lineSpacing off again, so marks cover the text and not the gap below it.
        height = LayoutUtil.getLineHeight(paint) + ReaderSettings.lineSpacing;
        // With the page curl the text fills half the width less the gap, e.g. 1080 wide with a gap
        // of 40 gives 500.
        float right = PageCurl.enabled ? contentWidth / 2 - ReaderSettings.columnGap : contentWidth;
        // The page's first character stays at x, y even after a '\n'; a wrap moves down by the
        // previous character's height.
        if (previous != null && (previousCh == '\n' || x + width > right)) {
            x = ReaderSettings.marginLeft;
            y += previousHeight;
        }
        // Moving the break to contentHeight puts it at the page's bottom, so nothing more fits
        // there; the flag is static and shared until resetLayout.
        if (ch == '\u077b' && previous != null) {
            y = contentHeight;
            breakHandled = true;
        }
        this.x = x;
        this.y = y;
    }

    /** Starts a page's layout. */
    public static void resetLayout() {
        breakHandled = false;
    }

    /** Draws the character, with its note's underline or highlight when marks is set. */
    public void drawText(Canvas canvas, Paint paint, boolean marks) {
        if (type != 0) {
            return;
        }
        // The highlight goes under the glyph and the underline over it.
        if (marks && highlight) {
            drawMark(canvas, 2);
        }
        // y is the line's top; ascent is negative, so e.g. y 100 with ascent -30 puts the baseline
        // at 130.
        canvas.drawText(String.valueOf(ch), x, y - paint.ascent(), paint);
        if (marks && underline) {
            drawMark(canvas, 1);
        }
    }

    /** Draws the selection mark while the character is being selected. */
    public void drawMarks(Canvas canvas) {
        if (markStyle != 0) {
            drawMark(canvas, markStyle);
        }
    }

    /** Draws the sign at the end of a note. */
    public void drawNoteIcon(Canvas canvas, AkReaderView view) {
        if (noteEnd) {
            markPaint.setColor(ReaderSettings.highlightColor);
            // A dot of radius 2 dp at the character's right edge, 2 dp below its top.
            canvas.drawCircle(x + width, y + 2 * view.density, 2 * view.density, markPaint);
        }
    }

    private void drawMark(Canvas canvas, int style) {
        float bottom = y + height - ReaderSettings.lineSpacing;
        if (style == 2) {
            // Keeps the colour's RGB; an opaque highlight colour, alpha 0xff, is drawn at alpha
            // 0x40, so the text shows through.
            markPaint.setColor(ReaderSettings.highlightColor & 0x40ffffff);
            canvas.drawRect(x, y, x + width, bottom, markPaint);
        } else {
            markPaint.setColor(ReaderSettings.highlightColor);
            // A bar 2 px tall, centred on the line's bottom.
            canvas.drawRect(x, bottom - 1, x + width, bottom + 1, markPaint);
        }
    }
}
