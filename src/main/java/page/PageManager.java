/*
 * Keeps three page slots in one shared instance: 0 is the previous page, 1 the current and 2 the
 * next. The shift methods slide the window by one page, and a page pushed out of it is recycled
 * through BitmapPool, so its bitmap must not be used afterwards.
 */
package page;

/**
 * The reader's one page window: the previous, current and next page.
 */
public class PageManager {
    private static final PageManager instance = new PageManager();
    private final PageData[] pages = new PageData[3];

    public static PageManager getInstance() {
        return instance;
    }

    public PageData[] getPages() {
        return pages;
    }

    public PageData getPrevPage() {
        return pages[0];
    }

    public PageData getCurrentPage() {
        return pages[1];
    }

    public PageData getNextPage() {
        return pages[2];
    }

    public void shiftForward() {
        setPreviousPage(pages[1]);
        pages[1] = pages[2];
        // The next slot stays empty until setNextPage fills it.
        pages[2] = null;
    }

    public void shiftBackward() {
        setNextPage(pages[1]);
        pages[1] = pages[0];
        pages[0] = null;
    }

    public void setNextPage(PageData page) {
        if (pages[2] != null) {
            pages[2].recycle();
        }
        pages[2] = page;
    }

    public void setPreviousPage(PageData page) {
        if (pages[0] != null) {
            pages[0].recycle();
        }
        pages[0] = page;
    }

    public BitmapPool.PageBitmap obtainBitmap(int width, int height) {
        return BitmapPool.obtain(width, height);
    }

    /** Frees the bitmaps that no page uses. */
    public void clear() {
        // Only the bitmaps waiting in the pool are recycled; the three slots and their bitmaps
        // stay as they are.
        BitmapPool.clear();
    }
}
