/*
 * Reveals the current page over the previous one behind a horizontal edge that slides down the
 * screen: rows above the edge come from the current page's bitmap and rows below it from the
 * previous page's. draw moves the edge down by scrollSpeed each frame while animating, a timer
 * task keeps requesting redraws, and a drag moves the edge by hand. When the edge reaches the
 * bottom margin the next page is turned in and the edge restarts at minPos, so the new page covers
 * the old one from the top.
 */
package reader.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.dzbook.r.c.AkReaderView;
import com.dzbook.r.c.ReaderSettings;

import page.PageManager;
import util.DisplayUtil;

import java.util.TimerTask;

public class ShadowSlideAnim extends PageAnim {
    /**
     * Pixels the edge moves per frame. It is static, so every instance shares the value set by
     * setSpeed.
     */
    private static float scrollSpeed = 1.0f;
    private boolean animating;
    private Bitmap curBitmap;
    int curIndex;
    /**
     * Drag distance of the running touch, added to scrollPos only when the finger lifts.
     */
    private float dragOffset;
    private boolean firstTouch;
    private float downY;
    private Rect dstRect;
    private GradientDrawable bottomShadow;
    private int bottomMargin;
    private Bitmap nextBitmap;
    int nextIndex;
    private Bitmap prevBitmap;
    int prevIndex;
    /**
     * Settled edge position in view pixels, from minPos up to viewHeight - bottomMargin.
     */
    private float scrollPos;
    private Rect srcRect;
    private GradientDrawable topShadow;
    private int shadowHeight;
    InvalidateTask refreshTask;
    private int viewHeight;
    private AkReaderView view;
    private int minPos;

    public ShadowSlideAnim(AkReaderView view) {
        this.firstTouch = true;
        this.animating = true;
        this.view = view;
        this.minPos = (int) ReaderSettings.topOffset;
        this.bottomMargin = (int) ReaderSettings.marginHeight;
        this.viewHeight = view.height;
        this.srcRect = new Rect();
        this.dstRect = new Rect();
        this.scrollPos = this.minPos;
        // Both shadows are 3.5 dp tall and run away from the edge: topShadow downward over the
        // previous page, bottomShadow upward over the current one.
        this.shadowHeight = (int) DisplayUtil.dipToPx(view.density, 3.5f);
        this.topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x88333333, 0x77333333, 0x66333333, 0x55333333, 0x44333333, 0x33333333, 0x22333333, 0x11333333, 0x00333333});
        this.bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x66fdfdfd, 0x55fdfdfd, 0x44fdfdfd, 0x33fdfdfd, 0x22fdfdfd, 0x11fdfdfd, 0x00fdfdfd});
        scheduleRefresh();
    }

    /**
     * Called from draw while auto-scrolling. With no next page the edge stays at the bottom, and
     * auto-scroll stops after notifyNext(false).
     */
    private void checkPageEnd() {
        if (this.scrollPos + this.dragOffset >= this.viewHeight - this.bottomMargin) {
            if (DisplayUtil.hasPage(PageManager.getInstance().getNextPage())) {
                this.view.getPluginFormat().turnToNextPage();
                if (PageManager.getInstance().getCurrentPage().canFlipNext() && PageManager.getInstance().getNextPage() != null) {
                    this.view.notifyNext(true);
                }
                // The reset must follow turnToNextPage so that the new page starts from the top.
                this.dragOffset = 0.0f;
                this.scrollPos = this.minPos;
                this.view.postInvalidate();
                return;
            }
            this.view.notifyNext(false);
            this.animating = false;
        }
    }

    @Override
    public void stop() {
        this.animating = false;
    }

    @Override
    public void setSpeed(float speed) {
        if (speed < 0.0f) {
            speed = 0.0f;
        }
        scrollSpeed = DisplayUtil.dipToPx(this.view.density, 0.1f + (0.2f * speed));
        scheduleRefresh();
    }

    @Override
    public void draw(Canvas c) {
        if (this.animating) {
            this.scrollPos += scrollSpeed;
        }
        // Example with view height 1920, margin 40 and the edge at 700: rows 0 to 700 come from
        // the current page and rows 700 to 1880 from the previous one, each drawn at the same
        // position on screen.
        int curPos = (int) (this.scrollPos + this.dragOffset);
        this.prevBitmap = null;
        this.curBitmap = null;
        this.nextBitmap = null;
        // The offset field of each present page is recorded every frame; a missing page leaves its
        // old value.
        if (PageManager.getInstance().getPrevPage() != null) {
            this.prevBitmap = PageManager.getInstance().getPrevPage().getBitmap();
            this.prevIndex = PageManager.getInstance().getPrevPage().offset;
        }
        if (PageManager.getInstance().getCurrentPage() != null) {
            this.curBitmap = PageManager.getInstance().getCurrentPage().getBitmap();
            this.curIndex = PageManager.getInstance().getCurrentPage().offset;
        }
        if (PageManager.getInstance().getNextPage() != null) {
            this.nextBitmap = PageManager.getInstance().getNextPage().getBitmap();
            this.nextIndex = PageManager.getInstance().getNextPage().offset;
        }
        c.clipRect(0, 0, this.view.width, this.view.height);
        int bottomY = this.view.height - this.bottomMargin;
        // The previous page is drawn first and the shadows last, so both gradients lie over the
        // bitmaps.
        if (this.prevBitmap != null) {
            this.srcRect.set(0, curPos, this.curBitmap.getWidth(), bottomY);
            this.dstRect.set(0, curPos, this.curBitmap.getWidth(), bottomY);
            c.drawBitmap(this.prevBitmap, this.srcRect, this.dstRect, null);
        }
        if (this.curBitmap != null) {
            this.srcRect.set(0, 0, this.curBitmap.getWidth(), curPos);
            this.dstRect.set(0, 0, this.curBitmap.getWidth(), curPos);
            c.drawBitmap(this.curBitmap, this.srcRect, this.dstRect, null);
        }
        this.topShadow.setBounds(0, curPos, this.view.width, curPos + this.shadowHeight);
        this.topShadow.draw(c);
        this.bottomShadow.setBounds(0, curPos - this.shadowHeight, this.view.width, curPos);
        this.bottomShadow.draw(c);
        if (this.animating) {
            checkPageEnd();
        }
    }

    @Override
    public void computeScroll(Scroller scroller) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, Scroller scroller, float ox, float oy) {
        float y = event.getY();
        int action = event.getAction();
        this.animating = false;
        if (this.firstTouch) {
            this.firstTouch = false;
            this.downY = y;
        }
        switch (action) {
            // ACTION_UP or ACTION_CANCEL folds the drag into scrollPos, so the edge stays where it
            // was released, and auto-scroll resumes.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.firstTouch = true;
                this.scrollPos += this.dragOffset;
                this.dragOffset = 0.0f;
                this.view.postInvalidate();
                this.animating = true;
                break;
            case MotionEvent.ACTION_MOVE:
                this.dragOffset = y - this.downY;
                if (this.dragOffset <= 0.0f) {
                    if (this.scrollPos + this.dragOffset <= this.minPos) {
                        this.dragOffset = 0.0f;
                        this.scrollPos = this.minPos;
                    }
                } else if (this.scrollPos + this.dragOffset >= this.viewHeight - this.bottomMargin) {
                    if (!DisplayUtil.hasPage(PageManager.getInstance().getNextPage())) {
                        this.view.notifyNext(false);
                        return true;
                    }
                    this.view.getPluginFormat().turnToNextPage();
                    if (PageManager.getInstance().getCurrentPage().canFlipNext() && PageManager.getInstance().getNextPage() != null) {
                        this.view.notifyNext(true);
                    }
                    this.dragOffset = 0.0f;
                    this.scrollPos = this.minPos;
                    this.view.postInvalidate();
                    // Setting firstTouch again makes the next move measure from its own position,
                    // because downY still holds the old anchor.
                    this.firstTouch = true;
                    this.animating = true;
                }
                this.view.postInvalidate();
                break;
        }
        return false;
    }

    @Override
    public void start() {
        this.animating = true;
    }

    @Override
    public void release() {
        // Calls cancel on the shared RenderTimer rather than only on refreshTask.
        RenderTimer.getInstance().cancel();
    }

    /**
     * Replaces any earlier task, so one refresh task of this instance stays scheduled, passing 100
     * and 33 to the RenderTimer.
     */
    void scheduleRefresh() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
        }
        this.refreshTask = new InvalidateTask();
        RenderTimer.getInstance().schedule(this.refreshTask, 100, 33);
    }
    /**
     * Timer tick that requests a redraw only while animating; the redraw is what moves the edge.
     */
    class InvalidateTask extends TimerTask {
        @Override
        public void run() {
            if (ShadowSlideAnim.this.animating) {
                ShadowSlideAnim.this.view.postInvalidate();
            }
        }
    }
}
