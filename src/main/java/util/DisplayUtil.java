package util;

import android.content.Context;

import page.PageData;

public class DisplayUtil {
    /** A page that can be shown: there, with a live bitmap. */
    public static boolean hasPage(PageData page) {
        return page != null && page.getBitmap() != null && !page.getBitmap().isRecycled();
    }

    public static int dip2px(Context context, float dp) {
        // Rounds to nearest for dp of 0 or more: 3 dp at density 1.5 is 4.5, giving 5.
        return (int) (dipToPx(context.getResources().getDisplayMetrics().density, dp) + 0.5f);
    }

    public static float dipToPx(float density, float dp) {
        return dp * density;
    }
}
