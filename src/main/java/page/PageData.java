/*
 * Holds one laid-out page: a pooled bitmap holder, its TextChar items and the byte range it shows.
 * The range starts at startOffset. endOffset and docSize are set after construction and decide
 * canFlipNext. recycle hands the holder back to BitmapPool, after which another page may get the
 * same bitmap.
 */
package page;

import android.graphics.Bitmap;

import com.dzbook.r.c.AkDocInfo;

import java.util.List;

import base.TextChar;

/**
 * One laid-out page: its bitmap, its characters, and the bytes of its document that it shows.
 */
public class PageData {
    private final BitmapPool.PageBitmap page;
    private final List<TextChar> items;
    private final int length;
    public final long startOffset;
    public final int offset;
    public long endOffset;
    public AkDocInfo docInfo;
    public long docSize;

    public PageData(BitmapPool.PageBitmap page, List<TextChar> items, long startOffset, int length) {
        this.page = page;
        this.items = items;
        this.startOffset = startOffset;
        this.offset = (int) startOffset;
        this.length = length;
    }

    public Bitmap getBitmap() {
        return page.bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        // Replaces the bitmap inside the shared holder, so the pool hands out this bitmap once the
        // page is recycled.
        page.bitmap = bitmap;
    }

    /** Gives the page's bitmap back for reuse. */
    public void recycle() {
        BitmapPool.release(page);
    }

    public List<TextChar> getItems() {
        return items;
    }

    public int getLength() {
        return length;
    }

    public boolean isFirstPage() {
        return startOffset == 0;
    }

    public boolean canFlipNext() {
        // Both fields start at 0, so this stays false until they are set.
        return endOffset < docSize;
    }

    public boolean canFlipPrev() {
        return startOffset > 0;
    }

    /** The page's text. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (TextChar item : items) {
            // Only items of type 0 and newline characters go into the text; every other item is
            // left out.
            if (item.type == 0 || item.ch == '\n') {
                text.append(item.ch);
            }
        }
        return text.toString();
    }
}
