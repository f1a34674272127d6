/*
 * Draws and drives a SeekBar vertically. onMeasure and onSizeChanged hand the base class swapped
 * width and height, onDraw rotates the canvas so the base drawing stands upright with its start at
 * the bottom, and onTouchEvent turns the touch's Y position into progress itself. The change
 * listener is kept in a field instead of being given to the base class, and onTouchEvent and
 * setProgressAndThumb call it directly. Both share lastProgress, so onProgressChanged fires only
 * when the value differs from the last one reported.
 */
package com.mm.player.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class AVerticalSeekBar extends SeekBar{
 
	/**
	 * Must be set before any touch or setProgressAndThumb call, since both call it without a null
	 * check.
	 */
	private OnSeekBarChangeListener listener;
	private int lastProgress = 0;

 
    public AVerticalSeekBar(Context context) {
        super(context);
    }
    
    public AVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // swap width and height so the bar is laid out vertically
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	// invert h with w
    	super.onSizeChanged(h, w, oldh, oldw);
    }

    /**
     * Measures as a horizontal bar whose length is the height limit, then swaps the measured
     * result back.
     */
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// invert args
    	super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    	// invert dimensions
    	setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    // draw rotated through canvas
    protected void onDraw(Canvas c)
    {
    	// Rotating by -90 and shifting by the height maps the bar's start to the bottom edge and
    	// its end to the top.
    	c.rotate(-90);
    	c.translate(-getHeight(), 0);
    	super.onDraw(c);
    }

    // listener needs to be saved locally to connect to the bar
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
    {
    	this.listener = l;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if(!isEnabled())
          return false;

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
              this.listener.onStartTrackingTouch(this);
              this.setPressed(true);
              this.setSelected(true);
              break;

            case MotionEvent.ACTION_MOVE:
              // The base handler runs first, and any progress it sets is overwritten below from Y.
              // With max 100 and height 400, a Y of 100 gives 100 - 25 = 75, so the top reaches
              // max and the bottom reaches 0.
              super.onTouchEvent(event);

              // calculate progress value
              int progress = 
                this.getMax() - 
                (int) (this.getMax() * event.getY() / this.getHeight());

              // constrain between 0 and max
              if(progress < 0) progress = 0;
              // Dragging above the view gives a negative Y and a value past max, and dragging
              // below it gives a value under 0.
              if(progress > getMax()) progress = getMax();

              // update seekbar
              this.setProgress(progress);

              // notify listener
              if(progress != this.lastProgress)
              {
                this.lastProgress = progress;
                this.listener.onProgressChanged(this, progress, true);
              }

              // refresh layout
              this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
              this.setPressed(true);
              this.setSelected(true);

              break;

            case MotionEvent.ACTION_UP:
              this.listener.onStopTrackingTouch(this);
              this.setPressed(false);
              this.setSelected(false);
              break;

            case MotionEvent.ACTION_CANCEL:
              super.onTouchEvent(event);
              this.setPressed(false);
              this.setSelected(false);
              break;
        }
        return true;
    }

    // set progress and update the thumb position
 	  public synchronized void setProgressAndThumb(int progress)
    {
        // set bar
        this.setProgress(progress);
        
        // refresh layout
        this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
        
        // lastProgress is shared with touch handling, so setting a value already reached by
        // dragging does not notify again; otherwise the listener is told the change came from the
        // user.
        if(progress != this.lastProgress)
        {
          this.lastProgress = progress;
          this.listener.onProgressChanged(this, progress, true);
        }
    }

 	  public synchronized void setMaximum(int maximum)
    {
        this.setMax(maximum);
    }

    public synchronized int getMaximum()
    {
        return this.getMax();
    }
}
