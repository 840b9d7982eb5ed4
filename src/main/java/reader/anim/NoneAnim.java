/*
 * Turns pages instantly with no animation: draw paints only the current page's bitmap, and each
 * turn happens on ACTION_UP. A tap picks the direction by which half of the view was touched, and
 * a horizontal swipe by its direction. A missing neighbour page is reported through notifyPrev or
 * notifyNext with false.
 */
package reader.anim;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.dzbook.r.c.AkReaderView;

import page.PageManager;
import util.DisplayUtil;

public class NoneAnim extends PageAnim {
    private int direction;
    private boolean firstTouch;
    private AkReaderView view;
    private int touchSlop;
    private int viewWidth;

    public NoneAnim(AkReaderView view) {
        this.firstTouch = true;
        this.view = view;
        this.viewWidth = view.width;
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public void draw(Canvas c) {
        if (DisplayUtil.hasPage(this.view.pageManager.getCurrentPage())) {
            c.drawBitmap(this.view.pageManager.getCurrentPage().getBitmap(), 0.0f, 0.0f, null);
        }
    }

    @Override
    public void computeScroll(Scroller scroller) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, Scroller scroller, float ox, float oy) {
        float x = event.getX();
        int action = event.getAction();
        if (this.firstTouch) {
            this.firstTouch = false;
        }
        boolean consumed = false;
        switch (action) {

            case MotionEvent.ACTION_UP:
                this.firstTouch = true;
                // Movement under the touch slop counts as a tap. Example with width 1080: a tap at
                // x 900 goes forward and a tap at x 200 goes back.
                if (Math.abs(x - ox) < this.touchSlop) {
                    if (x < this.viewWidth / 2) {
                        this.direction = DisplayUtil.hasPage(PageManager.getInstance().getPrevPage()) ? 2 : -1;
                    } else {
                        this.direction = DisplayUtil.hasPage(PageManager.getInstance().getNextPage()) ? 0 : -2;
                    }
                } else if (x < ox) {
                    this.direction = DisplayUtil.hasPage(PageManager.getInstance().getNextPage()) ? 0 : -2;
                } else {
                    this.direction = DisplayUtil.hasPage(PageManager.getInstance().getPrevPage()) ? 2 : -1;
                }
                if (this.direction == -1) {
                    this.view.animState = 0;
                    this.view.postInvalidate();
                    this.view.notifyPrev(false);
                    // This is the only case that reports the event as consumed.
                    consumed = true;
                } else if (this.direction == -2) {
                    this.view.animState = 0;
                    this.view.postInvalidate();
                    this.view.notifyNext(false);
                } else if (this.direction == 0) {
                    // turnToNextPage runs before canFlipNext is checked, so notifyNext(true) is sent
                    // only if another page follows the new current one.
                    this.view.getPluginFormat().turnToNextPage();
                    if (PageManager.getInstance().getCurrentPage().canFlipNext() && PageManager.getInstance().getNextPage() != null) {
                        this.view.notifyNext(true);
                    }
                    this.view.animState = 0;
                    this.view.postInvalidate();
                } else {
                    this.view.getPluginFormat().turnToPrevPage();
                    if (PageManager.getInstance().getCurrentPage().canFlipPrev() && PageManager.getInstance().getPrevPage() != null) {
                        this.view.notifyPrev(true);
                    }
                    this.view.animState = 0;
                    this.view.postInvalidate();
                }
                break;
            default:
                break;
        }
        return consumed;
    }
}
