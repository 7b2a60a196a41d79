package com.torvedor.snappydragons2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Hosts the OpenGL surface and forwards touch, key, focus and lifecycle events to the renderer,
 * locking the renderer for each call so the GL thread sees them one at a time.
 */
public class GLView extends GLSurfaceView {

	/**
	 * Renderer for the OpenGL pipeline
	 */
	private GLRenderer m_Renderer;
	
	/**
	 * Constructor.  Create a GL context and then create a GLRenderer
	 * 
	 * @param context Context of this view
	 */
	public GLView(Context context) {
		super(context);
		
        // Set the format of the surface to RGBA_8888
        this.getHolder().setFormat(PixelFormat.RGBA_8888);

        // Define the color depth
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		// Create the renderer
		m_Renderer = new GLRenderer(context);

		// Set the renderer
		setRenderer(m_Renderer);

		// We need focus to be able to respond to key or d-pad events
		setFocusableInTouchMode(true);
	}

	/**
	 * Constructor.  Create a GL context and then create a GLRenderer
	 * 
	 * @param context Context of this view
	 * @param attr Attributes controlling this GLView
	 */
	public GLView(Context context, AttributeSet attr) {
		// The attributes are ignored, so a view inflated from a layout gets exactly the same setup
		// as one built in code.
		this(context);
	}
    
	/**
	 * Notify the renderer (on another thread) that the app is pausing
	 */
    public void notifyPause() {
    	if (m_Renderer != null) {
    		synchronized (m_Renderer) {
    			m_Renderer.notifyPause();
    		}
    	}
    }
    
    /**
     * Notify the renderer (on another thread) that the app is resuming
     */
    public void notifyResume() {
    	if (m_Renderer != null) {
    		synchronized (m_Renderer) {
    			m_Renderer.notifyResume();
    		}
    	}
    }   
    
    /**
     * Notify the renderer (on another thread) that a focus changed event occurred
     */
    public void notifyFocusChanged(boolean hasFocus) {
    	if (m_Renderer != null) {
    		synchronized (m_Renderer) {
    			m_Renderer.notifyFocusChanged(hasFocus);
    		}
    	}
    }

    /**
     * Touch event callback
     */
    @Override 
    public boolean onTouchEvent(MotionEvent event) { 
    	super.onTouchEvent(event);
        
    	// This is not null-checked like the notify methods, because m_Renderer is always set in
    	// the constructor.
    	synchronized (m_Renderer) {
            m_Renderer.doTouchEvent(event);    		    	
    	}
    	
	    // Every touch is reported as consumed, so this view keeps getting the rest of the gesture.
	    return true;
    }
   
    /**
     * Focus change callback
     */
    @Override
    public void onFocusChanged(boolean gainFocus,
        int direction, Rect previouslyFocusedRect) {
       // When focus is lost, the activity is asked to give it back to this view so key and d-pad
       // events keep arriving.
       if (!gainFocus) {
           DragonsActivity.m_Activity.requestChildFocus(this, findFocus());
       }
       super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Key event callbacks
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    	// Only the key press is acted on, so a back or menu tap fires one state event rather than
    	// one on press and one on release.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
          	synchronized (m_Renderer) {
              	m_Renderer.doStateEvent(new StateEvent(StateEvent.ACTION_BACK));    		
          	}
    		return true;   		
    	}
    	else if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
          	synchronized (m_Renderer) {
              	m_Renderer.doStateEvent(new StateEvent(StateEvent.ACTION_MENU));    		
          	}
  			return true;    		
    	}
    	else
    		super.onKeyPreIme(keyCode, event);
    	// Other keys return false even after the superclass call, so normal key handling still
    	// runs.
    	return false;
    }
    
	/**
	 * Unlike the other forwarding methods, this call is made without locking the renderer.
	 */
	public void setFPSHandler(Handler fpsHandler) {
		if (m_Renderer != null) {
			m_Renderer.setFPSHandler(fpsHandler);
		}
	}
}
