package com.torvedor.snappydragons2;

/**
 * Class used to define state events.  A StateEvent is passed
 * to the doStateEvent method of the Renderer on the OpenGL thread.
 */
public class StateEvent {
  	/**
  	 * These values are the codes a StateEvent carries; getAction returns whichever one was passed
  	 * in.
  	 */
  	public static final int ACTION_BACK = 0;
	public static final int ACTION_MENU = 1;
	public static final int ACTION_FOCUS_LOST = 2;
	public static final int ACTION_FOCUS_GAINED = 3;	
	
	private int m_Action;

	public StateEvent(int action) {
		m_Action = action;
	}
	
	public int getAction() {
		return m_Action;
	}
}
