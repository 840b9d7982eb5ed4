/*
 * Reuses page bitmaps by exact size. obtain hands back a freed holder of the same width and
 * height, or allocates a new one; release returns a holder to the pool; clear recycles every held
 * bitmap. All three methods synchronize on the class.
 */
package page;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Page bitmaps kept for reuse once their page has left the window.
 */
public class BitmapPool {
    private static final List<PageBitmap> free = new ArrayList<PageBitmap>();

    public static synchronized PageBitmap obtain(int width, int height) {
        for (PageBitmap page : free) {
            if (page.bitmap.getWidth() == width && page.bitmap.getHeight() == height) {
                // Removing while iterating is safe here only because return follows at once, so
                // the iterator never advances again.
                free.remove(page);
                return page;
            }
        }
        PageBitmap page = new PageBitmap();
        // ARGB_8888 takes 4 bytes per pixel, so a 1080 by 1920 page needs about 8.3 MB.
        page.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return page;
    }

    public static synchronized void release(PageBitmap page) {
        // PageBitmap does not override equals, so contains compares identity, and a holder
        // released twice is kept only once.
        if (!free.contains(page)) {
            free.add(page);
        }
    }

    /** Frees the bitmaps kept for reuse. */
    public static synchronized void clear() {
        for (PageBitmap page : free) {
            page.bitmap.recycle();
        }
        free.clear();
    }

    public static class PageBitmap {
        public Bitmap bitmap;
    }
}
