/*
 * Base for page-turn effects: subclasses must draw, advance a Scroller in computeScroll and handle
 * touches given the gesture origin ox, oy, while start, stop, release and setSpeed do nothing
 * unless overridden.
 */
package reader.anim;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.Scroller;

public abstract class PageAnim
{
  protected final int stateIdle = 0;
  protected final int stateForward = 2;
  protected final int stateBackward = -2;
  protected final int stateCancel = -1;
  
  public void start() {}
  
  public void stop() {}
  
  public void release() {}
  
  public void setSpeed(float speed) {}
  
  public abstract void draw(Canvas canvas);
  
  public abstract void computeScroll(Scroller scroller);
  
  public abstract boolean onTouchEvent(MotionEvent event, Scroller scroller, float ox, float oy);
}
