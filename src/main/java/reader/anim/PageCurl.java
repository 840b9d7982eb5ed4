package reader.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.dzbook.r.c.AkReaderView;

/**
 * The curl that SlideAnim draws: the dragged corner of the page folds over along the line halfway
 * between the corner and the finger, and shows the page under it.
 */
public class PageCurl {
    /** Pages are laid out as a two-column spread, with a fold down the middle. */
    public static boolean enabled;
    /** A finished curl falls back to a corner of the screen instead of leaving it. */
    public static boolean reversed;
    private static final Paint foldPaint = new Paint();

    private final AkReaderView view;
    /** 0, 1: the bottom and top right corner, turning forward; 2, 3: the bottom and top left, back; -1 none. */
    private int corner = -1;
    private float cornerX;
    private float cornerY;
    private float touchX;
    private float touchY;

    public PageCurl(AkReaderView view) {
        this.view = view;
    }

    /** Draws the fold down the middle of a spread. */
    public static void draw(Canvas canvas) {
        foldPaint.setColor(0x33000000);
        float middle = canvas.getWidth() / 2f;
        canvas.drawRect(middle - 1, 0, middle + 1, canvas.getHeight(), foldPaint);
    }

    /** Takes the corner from the drag's way from its origin, or for a tap (ox &lt; 0) from the half touched. */
    public void beginDrag(float x, float y, float ox, float oy, boolean animate) {
        // A tap takes its way from the half of the screen touched, and a drag from the sign of its
        // horizontal move; a drag with no horizontal move counts as a tap. With width 1080, a tap
        // at x 700 turns forward.
        boolean forward = ox < 0 || x == ox ? x > view.width / 2 : x < ox;
        // The top or bottom half comes from the drag's origin, or from the touch for a tap.
        boolean bottom = (oy < 0 ? y : oy) > view.height / 2;
        corner = forward ? (bottom ? 0 : 1) : (bottom ? 2 : 3);
        cornerX = forward ? view.width : 0;
        cornerY = bottom ? view.height : 0;
        moveTo(x, y);
    }

    public void moveTo(float x, float y) {
        touchX = x;
        touchY = y;
    }

    public int getCorner() {
        return corner;
    }

    /** Lays the corner flat again. */
    public void reset() {
        // With the finger on the corner the fold length is 0, and drawCurl then draws only the
        // flat page.
        moveTo(cornerX, cornerY);
    }

    /** Ends the curl: no corner is held. */
    public void finish() {
        corner = -1;
    }

    public void drawCurl(Canvas canvas, Bitmap page, Bitmap pageUnder) {
        if (page != null) {
            canvas.drawBitmap(page, 0, 0, null);
        }
        // (nx, ny) points from the finger to the corner; the fold is the perpendicular bisector of
        // that segment.
        float nx = cornerX - touchX;
        float ny = cornerY - touchY;
        float length = (float) Math.hypot(nx, ny);
        // Under one pixel apart there is no fold, only the page.
        if (length < 1) {
            return;
        }
        nx /= length;
        ny /= length;
        float mx = (cornerX + touchX) / 2;
        float my = (cornerY + touchY) / 2;
        // far is longer than any line across the view, so the square below reaches past every
        // edge.
        float far = 2 * (view.width + view.height);
        Path beyond = new Path();
        // A square on the corner's side of the fold: two points far along the fold, then the same
        // two pushed far toward the corner.
        beyond.moveTo(mx - ny * far, my + nx * far);
        beyond.lineTo(mx + ny * far, my - nx * far);
        beyond.lineTo(mx + (ny + nx) * far, my + (ny - nx) * far);
        beyond.lineTo(mx + (nx - ny) * far, my + (nx + ny) * far);
        beyond.close();
        canvas.save();
        canvas.clipPath(beyond);
        // Where the corner has been lifted off, the page under shows.
        canvas.drawBitmap(pageUnder, 0, 0, null);
        canvas.restore();
        // the flap: the part beyond the fold, mirrored across it and seen from the back
        float d = 2 * (mx * nx + my * ny);
        Matrix mirror = new Matrix();
        mirror.setValues(new float[]{1 - 2 * nx * nx, -2 * nx * ny, d * nx, -2 * nx * ny, 1 - 2 * ny * ny, d * ny, 0, 0, 1});
        canvas.save();
        canvas.concat(mirror);
        // These clips follow concat, so they cut the page's own area beyond the fold, which is
        // then drawn mirrored onto the near side.
        canvas.clipRect(0, 0, view.width, view.height);
        canvas.clipPath(beyond);
        if (page != null) {
            canvas.drawBitmap(page, 0, 0, null);
        }
        // A translucent tint over the mirrored page makes it read as the paper's back.
        canvas.drawColor(0xccf0ebe0);
        canvas.restore();
    }
}
