/*
 * Scrolls the reader's pages vertically as one continuous strip, joining the current page's
 * content band to a slice of the previous or next page's bitmap. The shift is pagePos plus
 * scrollDelta: draw lowers pagePos a little each frame for auto-scroll, onTouchEvent sets
 * scrollDelta from a finger drag, and computeScroll sets it from a Scroller fling started on
 * release. When the shift reaches half of pageHeight, the page is turned through the view's plugin
 * format and the shift is re-based by half a page the other way. A repeating InvalidateTask
 * requests redraws while animating is true, and those redraws drive the auto-scroll.
 */
package reader.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import com.dzbook.r.c.AkReaderView;
import com.dzbook.r.c.ReaderSettings;

import page.PageManager;
import util.DisplayUtil;

import java.util.TimerTask;

public class CoverScrollAnim extends PageAnim {
    /**
     * Pixels that pagePos drops per frame during auto-scroll. It is static, so every instance
     * shares the value last set by setSpeed.
     */
    private static float sSpeed = 1.0f;
    private boolean animating;
    private Bitmap curBitmap;
    private float downY;
    private Rect dstRect;
    private boolean flinging;
    private boolean newGesture;
    private Bitmap nextBitmap;
    /**
     * Settled shift of the content. A positive value shows the previous page above the current
     * one, and a negative value shows the next page below it.
     */
    private float pagePos;
    InvalidateTask refreshTask;
    private Bitmap prevBitmap;
    /**
     * Shift from the running drag or fling, added into pagePos when the gesture or fling ends.
     */
    private float scrollDelta;
    /**
     * Scroller Y that scrollDelta is measured from during a fling. It moves to the current Y after
     * each page turn, so the delta starts again from zero.
     */
    private int scrollStartY;
    private Rect srcRect;
    /**
     * Last Y velocity from the tracker, in pixels per second because computeCurrentVelocity is
     * called with 1000. Its sign picks the fling direction.
     */
    private int velocity;
    private VelocityTracker velocityTracker;
    private int viewHeight;
    private AkReaderView view;
    private boolean scrollEnabled;
    private int pageHeight;

    public CoverScrollAnim(AkReaderView view, boolean scroll) {
        this.newGesture = true;
        this.animating = true;
        this.scrollEnabled = true;
        this.view = view;
        this.viewHeight = view.height;
        // Height used for the half-page turn threshold. Example: a view height of 1920, top offset
        // 60 and margin 40 give 1820, so pages turn once the shift passes 910 either way.
        this.pageHeight = this.viewHeight - ((int) ReaderSettings.topOffset) - ((int) ReaderSettings.marginHeight);
        this.srcRect = new Rect();
        this.dstRect = new Rect();
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        } else {
            this.velocityTracker.clear();
        }
        // With scroll false the instance reacts only to drags and flings: draw never moves pagePos
        // and no refresh task is scheduled.
        if (scroll) {
            scheduleRefresh();
            this.scrollEnabled = true;
            return;
        }
        this.animating = false;
        this.scrollEnabled = false;
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
        }
    }

    /**
     * Starts a fling only at a speed of at least 5000 px/s; after a slower release, auto-scroll
     * simply resumes. The distance is a tenth of the speed and the duration is half the distance,
     * e.g. -8000 px/s scrolls 800 px up over 400. Auto-scroll stays paused until computeScroll
     * sees the fling end.
     */
    private void startFling(Scroller scroller, int startY) {
        if (Math.abs(this.velocity) >= 5000) {
            this.animating = false;
            this.flinging = true;
            this.scrollStartY = startY;
            int distance = (int) (Math.abs(this.velocity) * 0.1d);
            int time = (int) (distance / 2.0d);
            if (this.velocity < 0) {
                scroller.startScroll(0, startY, 0, -distance, time);
            } else {
                scroller.startScroll(0, startY, 0, distance, time);
            }
        }
    }

    /**
     * Cancels the previous task before scheduling a new one on the shared RenderTimer with 100 and
     * 22, so repeated calls from setSpeed leave one task of this instance scheduled.
     */
    private void scheduleRefresh() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
        }
        this.refreshTask = new InvalidateTask();
        RenderTimer.getInstance().schedule(this.refreshTask, 100, 22);
    }

    /**
     * Page-turn check for auto-scroll, called from draw after the frame is painted. Past half a
     * page it turns to the next page and sets pagePos to +pageHeight / 2, so the old page now
     * shows above the new one. With no next page it snaps back to 0, sends notifyNext(false) and
     * stops auto-scroll.
     */
    private void checkPageEnd() {
        if (Math.abs(this.pagePos + this.scrollDelta) >= this.pageHeight / 2.0f) {
            if (DisplayUtil.hasPage(PageManager.getInstance().getNextPage())) {
                this.view.getPluginFormat().turnToNextPage();
                // notifyNext(true) is sent only when the page just reached can go forward and
                // already has a next page.
                if (PageManager.getInstance().getCurrentPage().canFlipNext() && PageManager.getInstance().getNextPage() != null) {
                    this.view.notifyNext(true);
                }
                this.scrollDelta = 0.0f;
                this.pagePos = this.pageHeight / 2.0f;
                this.view.postInvalidate();
                this.newGesture = true;
                return;
            }
            this.scrollDelta = 0.0f;
            this.pagePos = 0.0f;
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
        sSpeed = DisplayUtil.dipToPx(this.view.density, 0.1f + (0.2f * speed));
        scheduleRefresh();
    }

    @Override
    public void draw(Canvas c) {
        // Auto-scroll moves pagePos toward negative values, so the content moves up toward the
        // next page.
        if (this.scrollEnabled && this.animating) {
            this.pagePos -= sSpeed;
        }
        // Rounds by adding 0.5 and then casting. For negative values the cast truncates toward
        // zero, e.g. -3.7 becomes -3.
        int offset = (int) ((this.scrollDelta + this.pagePos) + 0.5f);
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
        c.clipRect(0, 0, this.view.width, this.view.height);
        int topY = (int) ReaderSettings.marginHeight;
        int bottomY = this.viewHeight - ((int) ReaderSettings.marginHeight);
        // The header band above topY is copied straight from the current page before the clip is
        // narrowed, so it stays fixed while the content band scrolls.
        if (this.curBitmap != null) {
            this.srcRect.set(0, 0, this.curBitmap.getWidth(), topY);
            this.dstRect.set(0, 0, this.curBitmap.getWidth(), topY);
            c.drawBitmap(this.curBitmap, this.srcRect, this.dstRect, null);
        }
        // clipRect intersects with the earlier clip, so everything drawn after this stays inside
        // the content band between the margins.
        c.clipRect(0, topY, this.view.width, bottomY);
        if (this.curBitmap != null) {
            // Example with topY 40, bottomY 1880 and offset 100: rows 1780 to 1880 of the previous
            // page fill 40 to 140, and rows 40 to 1780 of the current page fill 140 to 1880.
            if (offset > 0) {
                if (this.prevBitmap != null) {
                    this.srcRect.set(0, bottomY - offset, this.prevBitmap.getWidth(), bottomY);
                    this.dstRect.set(0, topY, this.prevBitmap.getWidth(), topY + offset);
                    c.drawBitmap(this.prevBitmap, this.srcRect, this.dstRect, null);
                }
                this.srcRect.set(0, topY, this.curBitmap.getWidth(), bottomY - offset);
                this.dstRect.set(0, offset + topY, this.curBitmap.getWidth(), bottomY);
                c.drawBitmap(this.curBitmap, this.srcRect, this.dstRect, null);
            } else {
                this.srcRect.set(0, topY - offset, this.curBitmap.getWidth(), bottomY);
                this.dstRect.set(0, topY, this.curBitmap.getWidth(), bottomY + offset);
                c.drawBitmap(this.curBitmap, this.srcRect, this.dstRect, null);
                if (this.nextBitmap != null) {
                    this.srcRect.set(0, topY, this.nextBitmap.getWidth(), topY - offset);
                    this.dstRect.set(0, offset + bottomY, this.nextBitmap.getWidth(), bottomY);
                    c.drawBitmap(this.nextBitmap, this.srcRect, this.dstRect, null);
                }
            }
        }
        // The turn check runs after painting, so a turn shows on the next frame, which
        // checkPageEnd requests through postInvalidate.
        if (this.scrollEnabled && this.animating) {
            checkPageEnd();
        }
    }

    @Override
    public void computeScroll(Scroller scroller) {
        if (scroller.computeScrollOffset()) {
            int curY = scroller.getCurrY();
            if (this.velocity < 0) {
                this.scrollDelta = curY - this.scrollStartY;
                if (Math.abs(this.pagePos + this.scrollDelta) >= this.pageHeight / 2.0f) {
                    if (DisplayUtil.hasPage(PageManager.getInstance().getNextPage())) {
                        this.view.getPluginFormat().turnToNextPage();
                        if (PageManager.getInstance().getCurrentPage().canFlipNext() && PageManager.getInstance().getNextPage() != null) {
                            this.view.notifyNext(true);
                        }
                        this.scrollDelta = 0.0f;
                        this.pagePos = this.pageHeight / 2.0f;
                    } else {
                        this.scrollDelta = 0.0f;
                        this.pagePos = 0.0f;
                        this.view.notifyNext(false);
                    }
                    // Re-basing on curY keeps scrollDelta small after the reset, so the rest of
                    // the fling continues from the new page instead of turning again at once.
                    this.scrollStartY = curY;
                }
            } else {
                this.scrollDelta = curY - this.scrollStartY;
                if (this.pagePos + this.scrollDelta >= this.pageHeight / 2.0f) {
                    if (DisplayUtil.hasPage(PageManager.getInstance().getPrevPage())) {
                        this.view.getPluginFormat().turnToPrevPage();
                        if (PageManager.getInstance().getCurrentPage().canFlipPrev() && PageManager.getInstance().getPrevPage() != null) {
                            this.view.notifyPrev(true);
                        }
                        this.scrollDelta = 0.0f;
                        // Mirror of the forward case: the new current page starts shifted up by
                        // half a page, with the old page below it.
                        this.pagePos = -this.pageHeight / 2.0f;
                        this.view.postInvalidate();
                    } else {
                        this.scrollDelta = 0.0f;
                        this.pagePos = 0.0f;
                        this.view.notifyPrev(false);
                    }
                    this.scrollStartY = curY;
                }
            }
            this.view.postInvalidate();
        } else if (this.flinging) {
            if (this.scrollEnabled) {
                this.animating = true;
            }
            this.flinging = false;
            this.pagePos += this.scrollDelta;
            this.scrollDelta = 0.0f;
            this.view.postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, Scroller scroller, float ox, float oy) {
        float y = event.getY();
        int action = event.getAction();
        this.animating = false;
        if (this.newGesture) {
            this.newGesture = false;
            this.downY = oy;
            this.flinging = false;
            this.velocityTracker.clear();
            this.velocity = 0;
        }
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (this.scrollEnabled) {
                    this.animating = true;
                }
                this.newGesture = true;
                this.pagePos += this.scrollDelta;
                this.scrollDelta = 0.0f;
                // Velocity comes from this gesture's ACTION_MOVE events only; a tap without
                // movement has none.
                startFling(scroller, (int) y);
                this.view.animState = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a negative delta and heads for the next page; moving
                // down heads for the previous one.
                this.scrollDelta = y - this.downY;
                if (this.scrollDelta < 0.0f) {
                    // With no next page the shift snaps back to 0 and the method returns early,
                    // skipping velocity tracking and the redraw for this event.
                    if (Math.abs(this.pagePos + this.scrollDelta) >= this.pageHeight / 2.0f) {
                        if (!DisplayUtil.hasPage(PageManager.getInstance().getNextPage())) {
                            this.scrollDelta = 0.0f;
                            this.pagePos = 0.0f;
                            this.view.notifyNext(false);
                            return true;
                        }
                        this.view.getPluginFormat().turnToNextPage();
                        if (PageManager.getInstance().getCurrentPage().canFlipNext() && PageManager.getInstance().getNextPage() != null) {
                            this.view.notifyNext(true);
                        }
                        this.scrollDelta = 0.0f;
                        this.pagePos = this.pageHeight / 2.0f;
                        // The next move is measured from here, not from the gesture's first point.
                        this.downY = y;
                    }
                } else if (this.pagePos + this.scrollDelta >= this.pageHeight / 2.0f) {
                    if (!DisplayUtil.hasPage(PageManager.getInstance().getPrevPage())) {
                        this.scrollDelta = 0.0f;
                        this.pagePos = 0.0f;
                        this.view.notifyPrev(false);
                        return true;
                    }
                    this.view.getPluginFormat().turnToPrevPage();
                    if (PageManager.getInstance().getCurrentPage().canFlipPrev() && PageManager.getInstance().getPrevPage() != null) {
                        this.view.notifyPrev(true);
                    }
                    this.scrollDelta = 0.0f;
                    this.pagePos = -this.pageHeight / 2.0f;
                    this.downY = y;
                }
                // Only move events feed the tracker, and only those that did not snap back at a
                // missing page.
                this.velocityTracker.addMovement(event);
                this.velocityTracker.computeCurrentVelocity(1000);
                this.velocity = (int) this.velocityTracker.getYVelocity();
                this.view.postInvalidate();
                // animState is 1 while dragging here and 2 after release.
                this.view.animState = 1;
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
        RenderTimer.getInstance().cancel();
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }
    /**
     * Timer tick that requests a redraw only while animating, so it stops moving the page during
     * touches, during flings and after stop().
     */
    class InvalidateTask extends TimerTask {
        @Override
        public void run() {
            if (CoverScrollAnim.this.animating) {
                CoverScrollAnim.this.view.postInvalidate();
            }
        }
    }
}
