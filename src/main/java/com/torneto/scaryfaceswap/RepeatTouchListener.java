package com.torneto.scaryfaceswap;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks once on press, then after 350 ms repeats every 80 ms until ACTION_UP or ACTION_CANCEL.
 */
public final class RepeatTouchListener implements View.OnTouchListener {

	private Handler handler = new Handler();

	private View touchedView;

	private int initialDelay;
	private final int repeatInterval;
	private final View.OnClickListener clickListener; 

	private Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() 
		{
			// The runnable reschedules itself first, so the chain ends only when removeCallbacks
			// runs.
			handler.postDelayed(this, repeatInterval);
			clickListener.onClick(touchedView);
		}
	};

	public RepeatTouchListener(View.OnClickListener listener) {
		initialDelay = 350;
		repeatInterval = 80;
		clickListener = listener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) 
	{
		switch(motionEvent.getAction()) 
		{  
			case MotionEvent.ACTION_DOWN: 
				// Clears any pending chain so a second press never runs two at once.
				handler.removeCallbacks(repeatRunnable);
				handler.postDelayed(repeatRunnable, initialDelay);
				touchedView = view;
				clickListener.onClick(view);	
				// Returns false for press, release and cancel so the view still handles them. Any
				// other action is consumed.
				return false;  

			case MotionEvent.ACTION_UP: 
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(repeatRunnable);
				touchedView = null;
				return false;  
		}  
		return true;
	}
}
