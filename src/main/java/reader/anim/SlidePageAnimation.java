/*
 * Implements a horizontal slide page turn: the current page bitmap follows the finger over the
 * next page, or the previous page slides in over the current one, with a gradient shadow at the
 * moving edge. onTouchEvent measures the drag offset from downX and, on release, picks a direction
 * and starts a Scroller run. computeScroll feeds the scroller position back into offset; when the
 * run ends, it turns the page in the plugin format and resets state. draw fetches the three
 * bitmaps from PageManager each frame and places them by offset. readerView.animState is shared: 0
 * idle, 1 dragging, 2 auto-scrolling.
 */
package reader.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.dzbook.r.c.AkReaderView;

import util.DisplayUtil;
import page.PageManager;

public class SlidePageAnimation extends PageAnim {

	private Bitmap prevPage; // 上一页页面bitmap
	private Bitmap curPage; // 当前页面bitmap
	private Bitmap nextPage; // 下一页页面bitmap

	private float offset = 0; // 拖动偏移
	private float downX = 0; // 按下位置x

	private int viewWidth = 0; // 屏幕宽度
	/**
	 * Static, so each constructor overwrites it with 20dp in pixels and every instance uses the
	 * latest value.
	 */
	private static int shadowWidth = 20; // 阴影宽度

	private AkReaderView readerView = null;

	// 动画翻页方向: 0 下一页, 2 上一页, -1 没有上一页, -2 没有下一页
	private int direction = 0;

	private GradientDrawable leftShadow=null; // 左阴影样式
	private GradientDrawable rightShadow = null; // 右阴影样式

	private boolean touchIdle = true;
	private boolean scrolling = false; // 是否正在滚动

	public SlidePageAnimation(AkReaderView readerView) {
		this.readerView = readerView;

		viewWidth = readerView.width;
		shadowWidth = DisplayUtil.dip2px(readerView.hostContext, 20);

		// Alpha fades from translucent black to fully transparent across the shadow strip.
		int[] shadowColors = new int[] { 0x66000000, 0x33000000, 0x11000000,0x00000000 };

		leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadowColors);
		rightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, shadowColors);
	}

	@Override
	public void draw(Canvas canvas) {
		// 获取各页面bitmap

		prevPage = null;
		curPage = null;
		nextPage = null;
		
		if (PageManager.getInstance().getPrevPage() != null) {
			prevPage = PageManager.getInstance().getPrevPage().getBitmap();
		}
		if(PageManager.getInstance().getCurrentPage() != null) {
			curPage = PageManager.getInstance().getCurrentPage().getBitmap();
		}
		if(PageManager.getInstance().getNextPage() != null) {
			nextPage = PageManager.getInstance().getNextPage().getBitmap();
		}
		

	

		// 剪切显示的区域
		canvas.clipRect(0, 0, viewWidth, readerView.height);

		// A negative offset is a leftward drag: the next page stays still underneath and the
		// current page shifts left, with the shadow just past its right edge. With viewWidth 1080
		// and offset -300, the current page spans -300..780 and the shadow starts at 780.
		if (offset < 0) {
			// 从当前页过度到下一页

			if (this.nextPage != null){
				canvas.drawBitmap(this.nextPage, 0, 0, null);
			}
			if (this.curPage != null){
				canvas.drawBitmap(this.curPage, this.offset, 0, null);
				// 状态 0 为空闲
				if (this.readerView.animState != 0) {
					leftShadow.setBounds((int) (this.offset+ viewWidth), 0,(int) (this.offset + viewWidth + shadowWidth * 2), readerView.height);
					leftShadow.draw(canvas);
				}
			}
		}else {
			// 从当前页面  过度到上一页
			
			if (this.prevPage != null) {
				if (this.curPage != null) {
					canvas.drawBitmap(this.curPage, 0, 0, null);
				}
				// The previous page's right edge sits at offset minus twice shadowWidth, so at
				// offset 0 it and its shadow are fully off screen, and the shadow trails it on the
				// right.
				canvas.drawBitmap(this.prevPage, -viewWidth-shadowWidth*2 + this.offset, 0, null);

				if (this.readerView.animState != 0) {
					leftShadow.setBounds((int) (this.offset-shadowWidth*2), 0, (int) (this.offset), readerView.height);
					leftShadow.draw(canvas);
				}
			} else {

				// With no previous page, the current page itself follows the finger rightwards,
				// shadowed on its left edge.
				if (this.curPage != null){
					canvas.drawBitmap(this.curPage, this.offset, 0, null);
				}

				if (this.readerView.animState != 0) {
					rightShadow.setBounds((int) (this.offset-shadowWidth*2), 0, (int) (this.offset),	readerView.height);
					rightShadow.draw(canvas);
				}
			}
		}

	}

	@Override
	public void computeScroll(Scroller scroller) {
		if (scroller.computeScrollOffset()) {
			// 返回当前滚动位置和downX偏移值
			offset = scroller.getCurrX() - downX;
			readerView.postInvalidate();
		} else if (scrolling) {
			// 翻页
			if (direction == 0) {
				readerView.getPluginFormat().turnToNextPage();
				if (PageManager.getInstance().getCurrentPage().canFlipNext() && PageManager.getInstance().getNextPage() != null) {
					readerView.notifyNext(true);
				}
			} else if (direction == 2) {
				readerView.getPluginFormat().turnToPrevPage();
				if (PageManager.getInstance().getCurrentPage().canFlipPrev() && (PageManager.getInstance().getPrevPage() != null)) {
					readerView.notifyPrev(true);
				}
			}

			// Clearing scrolling stops later computeScroll calls from turning the page again.
			scrolling = false;
			offset = 0;
			readerView.animState = 0;
			readerView.postInvalidate();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event, Scroller scroller, float startX, float startY) {
		boolean isRedrawBitmap = false;

		float x = event.getX();

		
		
		int action = event.getAction();
		
		
		// Only the first event of a gesture records downX, so each gesture is measured from its
		// own start; ACTION_UP or ACTION_CANCEL sets touchIdle again. A slide still running ends
		// first, its page turned.
		if (touchIdle) {
			touchIdle = false;
			scroller.abortAnimation();
			computeScroll(scroller);
			downX = x;
			scrolling = false;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			offset = x - downX;
			readerView.postInvalidate();
			// 状态 1 为拖动中
			readerView.animState = 1;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchIdle = true;

			// 判断方向
			if (Math.abs(x - startX) < shadowWidth / 4) {
				if (x < viewWidth / 2) {
					direction = DisplayUtil.hasPage(PageManager.getInstance().getPrevPage())?2:-1;
				} else {					
					direction = DisplayUtil.hasPage(PageManager.getInstance().getNextPage())?0:-2;
				}
			} else if (x < startX) {
				direction = DisplayUtil.hasPage(PageManager.getInstance().getNextPage())?0:-2;
			} else {
				direction = DisplayUtil.hasPage(PageManager.getInstance().getPrevPage())?2:-1;
			}

			// With no page in that direction, the view snaps back at once, and the return value
			// asks the caller to redraw.
			if (direction == -1) {
				offset = 0;
				readerView.animState = 0;
				readerView.postInvalidate();
				readerView.notifyPrev(false);
				isRedrawBitmap = true;
			} else if (direction == -2) {
				offset = 0;
				readerView.animState = 0;
				readerView.postInvalidate();
				readerView.notifyNext(false);
				isRedrawBitmap = true;
			} else if (direction == 0) {
				scrolling = true;
				
				// The run ends at offset -(viewWidth + 2·shadowWidth). With x=500, downX=800,
				// viewWidth 1080 and shadowWidth 40, dx is -860, ending at currX -360, which gives
				// offset -1160.
				scroller.startScroll((int) x, 0, -(int)(viewWidth +shadowWidth * 2 + offset), 0, 500);
				// 状态 2 为自动滚动中
				readerView.animState = 2;
				readerView.postInvalidate();
			}else {
				scrolling = true;
				
				// The run ends at offset viewWidth + 2·shadowWidth, which puts the previous page
				// at x 0.
				scroller.startScroll((int) x, 0, (int)(viewWidth +shadowWidth * 2 - offset), 0, 500);
				readerView.animState = 2;
				readerView.postInvalidate();
			}

			break;

		}
		return isRedrawBitmap;
	}
}
