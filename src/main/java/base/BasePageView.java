/*
 * Base of a page engine for one document format, which the reader view holds and drives. It keeps
 * the view, plus a page manager and a text style for subclasses to use. Subclasses open and close
 * the document, lay out and draw pages and marks, turn pages and seek, and map touch points to
 * characters, notes and selected text. The base itself only answers touch, by asking the view to
 * redraw.
 */
package base;

import android.graphics.Canvas;

import com.dzbook.r.c.AkDocInfo;
import com.dzbook.r.c.AkReaderView;
import com.dzbook.r.c.TextStyle;

import java.util.List;

import page.PageManager;

/**
 * A document format's page engine, as the reader view drives it.
 */
public abstract class BasePageView {
    protected AkReaderView readerView;
    protected PageManager pageManager;
    protected TextStyle textStyle;

    public BasePageView(AkReaderView readerView) {
        this.readerView = readerView;
    }

    /** A selection starts: the view redraws its marks. */
    public void onTouchDown(float x, float y) {
        // The base keeps no selection state; down and move both just ask the view to refresh.
        readerView.refresh();
    }

    public void onTouchMove(float x, float y) {
        readerView.refresh();
    }

    public abstract int noteIdAt(float x, float y);

    public abstract int charPosAt(int x, int y);

    public abstract void turnToNextPage();

    public abstract void turnToPrevPage();

    public abstract void seekToPercent(float ratio);

    public abstract void scrollToPosition(int width, int height, boolean retainCurrentPos);

    public abstract void drawItems(Canvas canvas);

    public abstract void drawHighlight(Canvas canvas, TextRange noteRange);

    public abstract void drawPage(Canvas canvas, List<TextChar> pageItems, TextStyle style, long pageOffset, int length);

    public abstract boolean openBook(AkDocInfo docInfo, int width, int height);

    public abstract boolean canHandle(String path);

    public abstract boolean closeDocument(boolean finishing);

    public abstract TextRange findNoteRange(int x, int y);

    public abstract void restoreDocPosition(AkDocInfo docInfo);

    public abstract AkDocInfo getDocInfo();

    public abstract String getSelectedText(float x, float y);

    public abstract void resetAnimation();

    public abstract String getEncoding();
}
