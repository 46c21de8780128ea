/*
 * A relative layout that gates touch delivery on a BooleanListener, so events reach the children
 * only while a listener is set and its isReady() returns true.
 */
package com.torneto.scaryfaceswap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.torneto.scaryfaceswap.listeners.BooleanListener;

public class RelativeLayoutCustom extends RelativeLayout {

	private BooleanListener dispatchListener = null;
	
	public RelativeLayoutCustom(Context context) 
	{
		super(context);
	}

	public RelativeLayoutCustom(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public RelativeLayoutCustom(Context context, AttributeSet attrs,
								int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public void setDispachTouchEventListener(BooleanListener listener) 
	{
		this.dispatchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// Returning false without calling super keeps the event from both the children and this
		// layout; with no listener set, every touch is blocked.
		if(dispatchListener != null) 
		{
			// isReady() is checked on every event, so a gesture that began while ready loses its
			// remaining events once the listener turns false.
			if(dispatchListener.isReady()) 
			{
				return super.dispatchTouchEvent(ev);
			} 
			else 
			{
				return false;
			}
		} 
		else 
		{
			return false;
		}
	}
}
