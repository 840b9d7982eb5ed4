/*
 * Small UI helpers that work through a Context.
 */
package ea;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class UiUtil {
    public static int dp2px(Context ctx, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which gives 5 px.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showToast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    public static void startActivity(Context ctx, Intent intent) {
        ctx.startActivity(intent);
    }
}
