/*
 * Turns pages with a curl drawn by PageCurl. A touch starts a drag on the curl, moves follow the
 * finger, and release picks a direction and starts a Scroller lasting 1000 that carries the curl
 * to an end point. computeScroll passes the Scroller's positions to the curl and, once the
 * Scroller stops, performs the page turn chosen at release. Corners 0 and 1 pair the current page
 * with the next one, and corners 2 and 3 pair it with the previous one.
 */
package reader.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.dzbook.r.c.AkReaderView;

import page.PageManager;
import util.DisplayUtil;

public class SlideAnim extends PageAnim {
    private Bitmap curBitmap;
    private boolean gestureStarted;
    private PageCurl pageCurl;
    /**
     * Turn chosen at release: 0 for next, 2 for previous, -1 for no previous page, -2 for no next
     * page. computeScroll applies it after the slide ends.
     */
    private int pendingAction;
    private Bitmap nextBitmap;
    private Bitmap prevBitmap;
    /**
     * True from the start of a slide until computeScroll applies it, so the turn runs once per
     * slide.
     */
    private boolean scrolling;
    private int touchSlop;
    private AkReaderView view;

    public SlideAnim(AkReaderView view) {
        this.view = view;
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        this.pageCurl = new PageCurl(view);
    }

    /**
     * End points for width W and height H are normally (-W, H), (-W, 0), (2W, H) and (2W, 0) for
     * corners 0 to 3; with PageCurl.reversed they are (0, 0), (0, H), (W, H) and (W, 0). Example:
     * W 1080, start x 800 and corner 0 give dx -1880.
     */
    private void startSlide(Scroller scroller, int sx, int sy) {
        this.scrolling = true;
        if (PageCurl.reversed) {
            switch (this.pageCurl.getCorner()) {
                case 0:
                    scroller.startScroll(sx, sy, -sx, -sy, 1000);
                    return;
                case 1:
                    scroller.startScroll(sx, sy, -sx, this.view.height - sy, 1000);
                    return;
                case 2:
                    scroller.startScroll(sx, sy, this.view.width - sx, this.view.height - sy, 1000);
                    return;
                case 3:
                    scroller.startScroll(sx, sy, this.view.width - sx, -sy, 1000);
                    return;
                default:
                    return;
            }
        }
        switch (this.pageCurl.getCorner()) {
            case 0:
                scroller.startScroll(sx, sy, -this.view.width - sx, this.view.height - sy, 1000);
                break;
            case 1:
                scroller.startScroll(sx, sy, -this.view.width - sx, -sy, 1000);
                break;
            case 2:
                scroller.startScroll(sx, sy, (this.view.width * 2) - sx, this.view.height - sy, 1000);
                break;
            case 3:
                scroller.startScroll(sx, sy, (this.view.width * 2) - sx, -sy, 1000);
                break;
        }
    }

    /**
     * Clears the gesture and the curl and reports that there is no previous page; cancelToNext
     * does the same for the next page.
     */
    private void cancelToPrev() {
        this.view.animState = 0;
        this.gestureStarted = false;
        this.pageCurl.reset();
        this.view.postInvalidate();
        this.view.notifyPrev(false);
    }

    private void cancelToNext() {
        this.view.animState = 0;
        this.gestureStarted = false;
        this.pageCurl.reset();
        this.view.postInvalidate();
        this.view.notifyNext(false);
    }

    @Override
    public void draw(Canvas c) {
        this.prevBitmap = null;
        this.curBitmap = null;
        this.nextBitmap = null;
        if (PageManager.getInstance().getPrevPage() != null) {
            this.prevBitmap = PageManager.getInstance().getPrevPage().getBitmap();
        }
        if (PageManager.getInstance().getCurrentPage() != null) {
            this.curBitmap = PageManager.getInstance().getCurrentPage().getBitmap();
        }
        if (PageManager.getInstance().getNextPage() != null) {
            this.nextBitmap = PageManager.getInstance().getNextPage().getBitmap();
        }
        if (this.pageCurl.getCorner() == 0 || this.pageCurl.getCorner() == 1) {
            if (this.nextBitmap == null) {
                if (this.curBitmap != null && !this.curBitmap.isRecycled()) {
                    c.drawBitmap(this.curBitmap, 0.0f, 0.0f, null);
                }
            } else {
                this.pageCurl.drawCurl(c, this.curBitmap, this.nextBitmap);
            }
        } else if (this.pageCurl.getCorner() == 2 || this.pageCurl.getCorner() == 3) {
            if (this.prevBitmap == null) {
                if (this.curBitmap != null && !this.curBitmap.isRecycled()) {
                    c.drawBitmap(this.curBitmap, 0.0f, 0.0f, null);
                }
            } else {
                this.pageCurl.drawCurl(c, this.curBitmap, this.prevBitmap);
            }
        } else if (this.curBitmap != null && !this.curBitmap.isRecycled()) {
            c.drawBitmap(this.curBitmap, 0.0f, 0.0f, null);
        }
    }

    @Override
    public void computeScroll(Scroller scroller) {
        if (scroller.computeScrollOffset()) {
            this.pageCurl.moveTo(scroller.getCurrX(), scroller.getCurrY());
            this.view.postInvalidate();
        } else if (this.scrolling) {
            if (this.pendingAction == 0) {
                this.view.getPluginFormat().turnToNextPage();
                if (PageManager.getInstance().getCurrentPage().canFlipNext() && PageManager.getInstance().getNextPage() != null) {
                    this.view.notifyNext(true);
                }
            } else if (this.pendingAction == 2) {
                this.view.getPluginFormat().turnToPrevPage();
                if (PageManager.getInstance().getCurrentPage().canFlipPrev() && PageManager.getInstance().getPrevPage() != null) {
                    this.view.notifyPrev(true);
                }
            }
            this.scrolling = false;
            this.view.animState = 0;
            this.pageCurl.reset();
            this.pageCurl.finish();
            this.view.postInvalidate();
            this.gestureStarted = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, Scroller scroller, float ox, float oy) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        if (!this.gestureStarted) {
            float ox2;
            float oy2;
            if (MotionEvent.ACTION_UP == action) {
                ox2 = -1.0f;
                oy2 = -1.0f;
            } else {
                ox2 = ox;
                oy2 = oy;
            }
            this.pageCurl.beginDrag(x, y, ox2, oy2, false);
            this.gestureStarted = true;
            this.scrolling = false;
            this.view.animState = 1;
        }
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A tap picks the direction by which half of the view was touched, while a drag
                // follows the curl's corner. Example with width 1080: a tap at x 300 goes back if
                // a previous page exists.
                if (Math.abs(x - ox) < this.touchSlop) {
                    if (x < this.view.width / 2) {
                        this.pendingAction = DisplayUtil.hasPage(PageManager.getInstance().getPrevPage()) ?
                                2 : -1;
                    } else {
                        this.pendingAction = DisplayUtil.hasPage(PageManager.getInstance().getNextPage()) ? 0 : -2;
                    }
                } else if (this.pageCurl.getCorner() == 0 || this.pageCurl.getCorner() == 1) {
                    this.pendingAction = DisplayUtil.hasPage(PageManager.getInstance().getNextPage()) ? 0 : -2;
                } else {
                    this.pendingAction = DisplayUtil.hasPage(PageManager.getInstance().getPrevPage()) ? 2 : -1;
                }
                if (this.pendingAction == -1) {
                    cancelToPrev();
                    return true;
                } else if (this.pendingAction == -2) {
                    cancelToNext();
                    return true;
                } else {
                    // animState 2 marks a running slide; computeScroll sets it back to 0 when the
                    // slide ends.
                    if (this.pendingAction == 0 || this.pendingAction == 2) {
                        startSlide(scroller, (int) x, (int) y);
                        this.view.animState = 2;
                    }
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                this.pageCurl.moveTo(x, y);
                break;
            default:
                break;
        }
        this.view.postInvalidate();
        return true;
    }
}
