/*
 * Shows the reading screen. A page animation, chosen by mode number, draws the current page of the
 * shared PageManager and receives the touch events, while ReaderPageView opens documents, restores
 * positions and runs text selection. Opening waits for the view's first size: openBook parks the
 * document until onSizeChanged supplies width and height. setAnim releases the old animation
 * before building the new one and writes the mode back to ReaderSettings, and currentAnim reads
 * that back after each size change. Each press first starts a long-press timer; if it fires,
 * touchMode becomes 1 and later moves and the lift go to the selection instead of the animation.
 */
package com.dzbook.r.c;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.Toast;

import java.util.Arrays;

import page.PageManager;
import reader.anim.CoverScrollAnim;
import reader.anim.NoneAnim;
import reader.anim.PageAnim;
import reader.anim.ShadowSlideAnim;
import reader.anim.SlideAnim;
import reader.anim.SlidePageAnimation;
import reader.render.ReaderPageView;

/**
 * The reader's View: draws the pages through the chosen page animation and hands it the touches;
 * a long press starts a selection, which becomes a note when the finger lifts.
 */
public class AkReaderView extends View {
    /** How a selection is kept: 1 underline, 2 highlight. */
    public static int markStyle = 1;
    /** A document's first page begins with its head mark. */
    public static boolean headMarkEnabled;

    /**
     * openBook casts this to Activity to close the screen, so the view must be created with an
     * Activity context.
     */
    public final Context hostContext;
    public final float density;
    /**
     * The shared instance; a null current page means nothing is open, and then drawing and press
     * tracking are skipped.
     */
    public final PageManager pageManager = PageManager.getInstance();
    public final DataHelper dataHelper;
    /**
     * Passed to the animation on every computeScroll and every forwarded touch event.
     */
    public final Scroller scroller;
    public Typeface typeface = Typeface.DEFAULT;
    /** 0: touches turn pages; 1: they select text. */
    public int touchMode;
    /** 0: idle; 1: dragged; 2: moving by itself. */
    public int animState;
    /**
     * Stays zero until onSizeChanged runs; openBook treats zero as not yet laid out.
     */
    public int width;
    public int height;

    private final ReaderPageView pluginFormat;
    private final TextStyle textStyle = new TextStyle();
    /**
     * How far a finger may drift during a press before it counts as a drag and the long-press
     * timer is dropped.
     */
    private final int touchSlop;
    private OnPageChangeListener listener;
    private PageAnim anim;
    /**
     * A document requested before the view had a size; a second request before layout replaces the
     * first.
     */
    private AkDocInfo pendingDoc;
    /**
     * True from a down on an open page until the press drags past touchSlop, lifts, ends otherwise
     * or becomes a selection; while true, small moves are swallowed.
     */
    private boolean pressing;
    /**
     * Where the current press began; given to the selection on a long press and to the animation
     * with every forwarded event.
     */
    private float ox;
    private float oy;
    /**
     * Posted on each down and removed whenever the press ends another way; if it runs, the
     * selection starts at the down point.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            pressing = false;
            touchMode = 1;
            pluginFormat.onTouchDown(ox, oy);
        }
    };

    public AkReaderView(Context context) {
        super(context);
        hostContext = context;
        density = getResources().getDisplayMetrics().density;
        dataHelper = new DataHelper(context);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pluginFormat = new ReaderPageView(this);
        // Picks up the last chosen mode from ReaderSettings; onSizeChanged rebuilds the animation
        // again once the size is known.
        setAnim(currentAnim());
    }

    public ReaderPageView getPluginFormat() {
        return pluginFormat;
    }

    public OnPageChangeListener getOnPageChangeListener() {
        return listener;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    /**
     * Opens the document at its position, once the view has its size; a document that can't be
     * opened leaves no page shown and closes the screen.
     */
    public void openBook(AkDocInfo docInfo) {
        if (width == 0) {
            pendingDoc = docInfo;
            return;
        }
        // On failure every slot of the shared page array is cleared, so no stale page is drawn.
        if (!pluginFormat.openBook(docInfo, width, height)) {
            Arrays.fill(pageManager.getPages(), null);
            ((Activity) hostContext).finish();
            return;
        }
        // The position is restored before the listener hears of the open and before the redraw;
        // the listener must already be set or this throws.
        pluginFormat.restoreDocPosition(docInfo);
        listener.onOpenBook();
        refresh();
    }

    /**
     * 0 none, 1 slide, 2 curl, 3 vertical scroll: turning by hand; 4 vertical and 5 covering
     * auto-scroll.
     */
    public void setAnim(int mode) {
        if (anim != null) {
            anim.release();
        }
        // Any other number, including 0, falls back to NoneAnim.
        switch (mode) {
            case 1:
                anim = new SlidePageAnimation(this);
                break;
            case 2:
                anim = new SlideAnim(this);
                break;
            case 3:
                anim = new CoverScrollAnim(this, false);
                break;
            case 4:
                anim = new CoverScrollAnim(this, true);
                break;
            case 5:
                anim = new ShadowSlideAnim(this);
                break;
            default:
                anim = new NoneAnim(this);
        }
        // Modes 4 and 5 go into pageMode; modes below 4 clear pageMode and are stored in pageAnim,
        // where currentAnim finds them. E.g. setAnim(5) after setAnim(1) leaves pageAnim at 1, and
        // currentAnim returns 5 until a mode below 4 is set.
        ReaderSettings.pageMode = mode < 4 ? 0 : mode;
        if (mode < 4) {
            ReaderSettings.pageAnim = mode;
        }
        animState = 0;
        refresh();
    }

    public void setAutoScrollSpeed(float speed) {
        anim.setSpeed(speed);
    }

    public void startAutoScroll() {
        anim.start();
    }

    public void stopAutoScroll() {
        anim.stop();
    }

    /**
     * Drops a pending long press so it cannot run on a released view.
     */
    public void release() {
        removeCallbacks(longPress);
        anim.release();
    }

    public void refresh() {
        // Can be called from any thread; the redraw happens later on the UI thread.
        postInvalidate();
    }

    public void notifyNext(boolean hasNext) {
        if (!hasNext) {
            Toast.makeText(hostContext, "已经是最后一页", Toast.LENGTH_SHORT).show();
        }
    }

    public void notifyPrev(boolean hasPrev) {
        if (!hasPrev) {
            Toast.makeText(hostContext, "已经是第一页", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stored first, because openBook and scrollToPosition both need the size.
        width = w;
        height = h;
        if (pendingDoc != null) {
            openBook(pendingDoc);
            pendingDoc = null;
        } else if (pageManager.getCurrentPage() != null) {
            pluginFormat.scrollToPosition(w, h, true);
        }
        // Rebuilt from the settings after every size change, whichever branch ran.
        setAnim(currentAnim());
    }

    private static int currentAnim() {
        // An auto-scroll mode wins, otherwise the hand-turning mode; e.g. pageMode 0 with pageAnim
        // 2 gives 2, SlideAnim.
        return ReaderSettings.pageMode != 0 ? ReaderSettings.pageMode : ReaderSettings.pageAnim;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageManager.getCurrentPage() != null) {
            anim.draw(canvas);
            // Selection marks are drawn over the page only while selecting.
            if (touchMode == 1) {
                pluginFormat.drawItems(canvas);
            }
        }
    }

    @Override
    public void computeScroll() {
        anim.computeScroll(scroller);
    }

    /** The press is held back from the animation until it moves or lifts, so it may become a selection. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ox = x;
                oy = y;
                // A press is tracked only on an open page. The down itself never reaches the
                // animation; the animation later gets ox and oy as the origin.
                pressing = pageManager.getCurrentPage() != null;
                if (pressing) {
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // While selecting, moves extend the selection and never reach the animation.
                if (touchMode == 1) {
                    pluginFormat.onTouchMove(x, y);
                    return true;
                }
                // Moves within touchSlop on both axes are swallowed while the press may still
                // become a long press; e.g. with a slop of 16, a move from (100,200) to (110,205)
                // is ignored, and one to (120,200) is forwarded.
                if (pressing && Math.abs(x - ox) < touchSlop && Math.abs(y - oy) < touchSlop) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A lift during selection finishes it at the lift point and returns to page
                // turning.
                if (touchMode == 1) {
                    pluginFormat.getSelectedText(x, y);
                    touchMode = 0;
                    refresh();
                    return true;
                }
                break;
            default:
                // A cancel ends the animation's gesture as a lift does, once the animation has it.
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && !pressing && touchMode == 0) {
                    break;
                }
                // Other actions, and a cancel that arrives while the press is still held back or a
                // selection runs, only end the press.
                pressing = false;
                removeCallbacks(longPress);
                return true;
        }
        // Reached by a drag past the slop, a lift or a late cancel; a quick tap reaches the
        // animation only as this lift.
        pressing = false;
        removeCallbacks(longPress);
        anim.onTouchEvent(event, scroller, ox, oy);
        return true;
    }
}
