package com.torvedor.snappydragons2;

import android.view.MotionEvent;

/**
 * Abstract class used to define touch events.  A derivation of TouchEvent is passed
 * to the doTouchEvent method of the Renderer on the OpenGL thread.
 * 
 * Inner class TouchEventMulti supports multitouch detection.
 */
public abstract class TouchEvent {
	public static final int ACTION_RELEASED = 0;
	public static final int ACTION_PUSHED = 1;
	public static final int ACTION_MOVED = 2;	
	public int m_Action;

	/* Number of touches available (up to two) */
	public int m_NumTouches;

	/* First touch x, y */
	public float m_FirstTouchX;	
	public float m_FirstTouchY;	
	
	/* Second touch x, y */
	public float m_SecondTouchX;
	public float m_SecondTouchY;
	
	/* Timestamp of the event */
	public long m_Timestamp;

	protected boolean m_IsEverythingReleased;
	protected int m_ScreenWidth;  
	protected int m_ScreenHeight;

	public void setScreenSize(int width, int height) {
		m_ScreenWidth = width;
		m_ScreenHeight = height;
		m_IsEverythingReleased = true;
	}

	protected abstract boolean processEventInternal(MotionEvent event);

	/**
	 * Coordinates are turned into screen fractions with y flipped, so 0 is the bottom. For
	 * example, y = 200 on an 800-pixel-high screen becomes 0.75. setScreenSize must be called
	 * first, or the division by a zero width or height gives infinity or NaN.
	 */
	public boolean processEvent(MotionEvent event) {
		boolean bSuccess = processEventInternal(event);
	
		if (bSuccess) {			
			// The second touch is scaled even for single-touch events, so its fields may hold
			// stale values. Read them only when m_NumTouches is above 1.
			m_FirstTouchX /= m_ScreenWidth;
			m_FirstTouchY /= m_ScreenHeight;
			m_SecondTouchX /= m_ScreenWidth;
			m_SecondTouchY /= m_ScreenHeight;
			
			// Flip y
			m_FirstTouchY = 1.0f - m_FirstTouchY;
			m_SecondTouchY = 1.0f - m_SecondTouchY;

			// Timestamp
			m_Timestamp = event.getEventTime();
		}
		
		return bSuccess;
	}
	
	/**
	 * Class used if we're running on a single touch device (or at least believe so)
	 *
	 */
	public static class TouchEventDonut extends TouchEvent {
		@Override
		public boolean processEventInternal(MotionEvent event) {
			// Any other action, such as cancel, returns false and leaves the coordinates unscaled
			// and the timestamp unchanged.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				m_Action = ACTION_PUSHED;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				m_Action = ACTION_RELEASED;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				m_Action = ACTION_MOVED;
			}
			else {
				return false;
			}

			// Always only one pointer
			m_NumTouches = 1;
			m_FirstTouchX = event.getX();
			m_FirstTouchY = event.getY();
			
			return true;
		}
	}
	
	public static class TouchEventMulti extends TouchEvent {
		private final int SECOND_TOUCH_INDEX = 1;
		
		@Override
		public boolean processEventInternal(MotionEvent event) {
			// The whole action value is compared, so a second finger going down or up is not one
			// of these three and gets rejected.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				m_Action = ACTION_PUSHED;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				m_Action = ACTION_RELEASED;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				m_Action = ACTION_MOVED;
			}
			else {
				return false;
			}
			
			// Two pointers at the same height are treated as a release
			if (event.getPointerCount() == 2 && event.getY() == event.getY(SECOND_TOUCH_INDEX)) {
				m_Action = ACTION_RELEASED;
			}			
			
			// Get pointer count
			m_NumTouches = event.getPointerCount();
			m_FirstTouchX = event.getX();
			m_FirstTouchY = event.getY();
			
			// Handle case of second touch
			if (m_NumTouches > 1) {
				m_SecondTouchX = event.getX(SECOND_TOUCH_INDEX);
				m_SecondTouchY = event.getY(SECOND_TOUCH_INDEX);				
			}
			
			return true;
		}
	}
}
