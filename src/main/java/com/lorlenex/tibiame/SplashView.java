/*
 * Shows a loading message near the bottom of an image view, followed by one to three dots that
 * cycle once per second on a background timer. updateText and the timer tick both change state
 * under the view's lock and request a redraw with postInvalidate, since the timer runs off the UI
 * thread; stop cancels the timer.
 */
package com.lorlenex.tibiame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class SplashView extends ImageView 
{
    private String mText = "Loading";
	private int mCounter = 1;
	private Timer mTimer = null;
	
	public SplashView(Context context) 
	{
		super(context);
		
		mTimer = new Timer();
		mTimer.schedule( new TimerTask()
			{
				@Override
				public void run()
				{
					updateCounter();
				}
			}, 1000, 1000);
	}
	
	public void updateText(String aText)
	{
		synchronized(this)
		{
			if( aText != null )
				mText = aText;
			else
				mText = "Loading";
			postInvalidate();
		}
	}
	
	private void updateCounter()
	{
		synchronized(this)
		{
			if( mCounter == 3 )
				mCounter = 1;
			else
				mCounter++;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		Paint textPaint = new Paint(Paint.LINEAR_TEXT_FLAG);
		textPaint.setColor(0xffffffff);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(16);

		// The width is measured on the text without dots, so the start position stays fixed as
		// dots are added.
		int textWidth = (int)Math.ceil(textPaint.measureText(mText));

		String lDotsText;
		synchronized(this)
		{
			lDotsText = mText;
			for(int i=0; i<mCounter; i++)
			{
				lDotsText += ".";
			}
		}
			
		canvas.drawText(lDotsText, canvas.getWidth() / 2 - textWidth / 2, canvas.getHeight() - 50, textPaint);
	}

	public void stop()
	{
		if( mTimer != null )
			mTimer.cancel();
	}
}
