/*
 * Draws a horizontal progress bar on an Android Canvas, sized from the width and height given to
 * the constructor. A caller sets the maximum, calls advance once per finished step and calls draw
 * each frame. After each advance, draw slides the bar from the previous step to the current one
 * over ten draw calls.
 */
package app.progress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Progress bar.
 */
public class ProgressDrawer {

  private int animFrame;
  private int max              = 100;
  private int progress         = 0;
  private int width;
  private int height;
  private int padding;
  private float trackWidth;
  private float trackHeight;
  private float radius;
  private Paint backgroundPaint;
  private Paint highlightPaint;
  private Paint progressPaint;
  private Paint outlinePaint;

  public ProgressDrawer(int width, int height) {
    this.width  = width;
    this.height = height;

    // With width 1080 and height 1920: padding 67, trackWidth 946, trackHeight 1080/64+3 = 19 by
    // integer division, radius 9.5.
    padding     =  width / 16;
    trackWidth  =  width - padding * 2;
    trackHeight =  Math.min(width, height) / 64 + 3;
    radius      =  trackHeight / 2.0f;

    backgroundPaint = new Paint();
    backgroundPaint.setAntiAlias(true);
    backgroundPaint.setColor(0x55000000);
    backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    highlightPaint = new Paint();
    highlightPaint.setAntiAlias(true);
    highlightPaint.setColor(0xFF0072AB);
    highlightPaint.setStyle(Paint.Style.FILL);

    progressPaint = new Paint();
    progressPaint.setAntiAlias(true);
    progressPaint.setColor(0xFFFFD800);
    progressPaint.setStyle(Paint.Style.FILL);

    outlinePaint = new Paint();
    outlinePaint.setAntiAlias(true);
    outlinePaint.setColor(0x22000000);
    outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
  }

  /**
   * Draw progress bar at given vertical position.
   */
  public void draw(Canvas canvas, int top){
    // Counts draws since the last advance and stops at 10; advance resets it to 0, which restarts
    // the slide.
    if(animFrame<10)animFrame++;

    canvas.drawRoundRect(new RectF(padding, top, padding + trackWidth, top + trackHeight),trackHeight/4.0f,trackHeight/4.0f,backgroundPaint);

    float pw = trackWidth*progress/max;
    // Between the two ends, the width moves from step progress-1 to progress. For example,
    // trackWidth 946, max 100, progress 5 and animFrame 5 give 946*4.5/100 = 42.57.
    if(progress>1 && progress<max)pw = trackWidth*((progress-1) + animFrame/10.0f)/max;
    canvas.drawRoundRect(new RectF(padding, top, padding + pw, top + trackHeight),trackHeight/4.0f,trackHeight/4.0f,progressPaint);
    // The highlight stops radius short of the fill, so the progress paint shows as a band at the
    // leading edge.
    if(pw>radius)canvas.drawRoundRect(new RectF(padding, top, padding + pw-radius, top + trackHeight), trackHeight / 4.0f, trackHeight / 4.0f, highlightPaint);

  }


  /** Advance progress by one increment. */
  public void advance(){
    progress++;
    animFrame = 0;
    if(progress>max)progress = max;
  }

  public Paint getHighlightPaint() {
    return highlightPaint;
  }

  /** Set maximal progress value. */
  public void setMax(int max){
    this.max = max;
  }
}
