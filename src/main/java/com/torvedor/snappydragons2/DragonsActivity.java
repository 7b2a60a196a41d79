/*
 * Hosts the game: it builds a frame layout holding the OpenGL rendering view and an FPS text
 * overlay, adds an ad banner on demand, and forwards lifecycle and focus changes to the rendering
 * view. Other threads reach the UI only through three handlers created in onCreate. These handlers
 * show or hide the banner and open a URL in a viewing activity, and showAds, hideAds and
 * launchActivity just post messages to them. Static fields expose the asset manager and the
 * current instance to the renderer, so onCreate must have run before the renderer loads assets or
 * calls back into the activity.
 */
package com.torvedor.snappydragons2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;

import java.lang.ref.WeakReference;

public class DragonsActivity extends Activity implements AdWhirlLayout.AdWhirlInterface {

	/** The tag used with Log */
	public static final String LOG_TAG = "TorveDor";
	/** The application asset manager instance */
	public static AssetManager m_AssetManager = null;
	/** The activity instance */
	public static DragonsActivity m_Activity = null;
	
	/** A flag indicating whether the main layout has been created */
	private boolean m_MainLayoutCreated = false;
	/** The view which is used for rendering */
	private GLView m_GLView = null;
	/** The view which displays the FPS counter */
	private TextView m_FPSView = null;
	/** The view to display banner-style ads (AdWhirl-based) */
	private AdWhirlLayout m_AdWhirlLayout = null;
	/** A flag indicating whether the AdWhirl layout is displayed or not */
	private boolean m_AreAdsActive = false;
	/** A flag indicating whether the AdWhirl layout must be restored after a pause event */
	private boolean m_MustRestoreAds = false;
	/** Handler to add/create the AdWhirl layout */
	private Handler m_ShowAdsHandler = null;
	/** Handler to remove the AdWhirl layout */
	private Handler m_HideAdsHandler = null;
	/** Handler to request activity launch */
	private Handler m_LaunchActivityHandler = null;
	/** The application layout */
	private FrameLayout m_Layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		                
        // The handlers are created here, on the UI thread, so their messages are handled on that
        // thread; showAds, hideAds and launchActivity all depend on them existing.
        initHandlers();
		// These statics are set before the layout, and so before the renderer exists, so the
		// renderer can reach assets and this activity from its GL thread.
		m_AssetManager = getAssets();
		m_Activity = this;
		
		if (!m_MainLayoutCreated)
			createMainLayout();
		
		// Hardware volume keys then adjust the music stream, the same stream the renderer's sound
		// pool plays on and reads its effect volume from.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override 
	protected void onPause() {
		super.onPause();
		if (m_GLView != null) {
			// The banner is removed while paused and rebuilt in onResume; m_MustRestoreAds records
			// that it was showing.
			if (m_AreAdsActive) {
				destroyAdWhirlLayout();
				m_MustRestoreAds = true;
			}
			// The renderer is told first, so it pauses music and runs its focus-lost update before
			// the surface view pauses rendering.
			m_GLView.notifyPause();
			m_GLView.onPause();
		}
	}
	
	@Override protected void onResume() {
		super.onResume();
		if (m_GLView != null) {
			if (m_MustRestoreAds) {
				initAdWhirlLayout();
				m_MustRestoreAds = false;
			}
			// Pushes focus-gained only if a pause was recorded; onSurfaceCreated does the same,
			// and whichever runs first clears the flag.
			m_GLView.notifyResume();
			m_GLView.onResume();
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ending the process also discards static state, so a later launch reloads the native
		// library and starts again with a first creation.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Window focus drives the music: losing focus pauses music that is playing, and regaining
		// it resumes music paused that way.
		if (m_GLView != null)
			m_GLView.notifyFocusChanged(hasFocus);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

	/**
	 * Empty callback required by the ad layout's interface.
	 */
	public void adWhirlGeneric() {
        
	}

    public void showAds() {
        // Callable from any thread; the message makes the banner be built on the UI thread.
        m_ShowAdsHandler.sendEmptyMessage(0);                
    }

    public void hideAds() {
        m_HideAdsHandler.sendEmptyMessage(0);
    }
    
    public void requestFocus() {
        m_Layout.requestFocus();
    }
    
    public void requestChildFocus(View child, View focused)
    {
        m_Layout.requestChildFocus(child, focused);
    }
    
    public void launchActivity(String url) {
        // The URL travels in the message bundle under the key "url", which the launch handler
        // reads back.
        Message message = m_LaunchActivityHandler.obtainMessage();
        Bundle messageBundle = new Bundle();
        messageBundle.putString("url", url);
        message.setData(messageBundle);
        m_LaunchActivityHandler.sendMessage(message);
    }

    protected void createMainLayout() {
		m_Layout = new CustomLayout(getApplication());
		m_GLView = new GLView(getApplication());
        m_GLView.setFocusable(true);
        m_GLView.setFocusableInTouchMode(true);
        // Index 0 keeps the GL view beneath the FPS text and any banner added later.
        m_Layout.addView(m_GLView, 0);
        m_GLView.setNextFocusDownId(0);
        m_GLView.setNextFocusLeftId(0);
        m_GLView.setNextFocusRightId(0);
        m_GLView.setNextFocusUpId(0);
        m_GLView.requestFocus();
        // The layout is offered focus before its children; together with CustomLayout this keeps
        // key focus on the GL view.
        m_Layout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        m_FPSView = new TextView(getApplication());
        // Starts at the renderer's initial estimate of 30 fps until the first measured update
        // arrives.
        m_FPSView.setText("30.00 fps");
        m_FPSView.setVisibility(View.VISIBLE);
        LayoutParams fpsViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
        m_FPSView.setLayoutParams(fpsViewParams);
        m_Layout.addView(m_FPSView);
        setContentView(m_Layout);
		// Built on the UI thread, so the renderer's FPS messages update the text there; the value
		// is shown with two decimals, e.g. 59.5 becomes "59.50 fps".
		Handler fpsHandler = new ActivityHandler(this) {
			@Override
			public void doHandleMessage(Message message, DragonsActivity activity) {
				float currentFPS = message.getData().getFloat("fps");
				activity.m_FPSView.setText(
						String.format("%.2f", currentFPS) + " fps");
			}
		};
		m_GLView.setFPSHandler(fpsHandler);        
        
		m_MainLayoutCreated = true;
    }

    protected void initAdWhirlLayout() {
    	// The guard makes repeated show requests add only one banner.
    	if (!m_AreAdsActive) {
			// Set the timeout period for the Ad Whirl ad configuration
	    	AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

	    	// Set some host user data for ad whirl
	    	AdWhirlTargeting.setAge(16);
	    	AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.MALE);
	    	AdWhirlTargeting.setKeywords("online games gaming android");
	    	AdWhirlTargeting.setPostalCode("94123");
	    	
	    	AdWhirlTargeting.setTestMode(false);

	    	// Construct the AdWhirlLayout
	    	m_AdWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_SDK_KEY");
	    	final int AD_WIDTH = 320;
	    	final int AD_HEIGHT = 52;
	    	// Caps the banner at 320x52 density-independent pixels; at density 1.5 that is 480x78
	    	// physical pixels.
	    	final float scale = getResources().getDisplayMetrics().density;
	    	m_AdWhirlLayout.setMaxWidth((int) (AD_WIDTH * scale));
	    	m_AdWhirlLayout.setMaxHeight((int) (AD_HEIGHT * scale));
	    	// Not focusable, so the banner cannot take key focus from the GL view.
	    	m_AdWhirlLayout.setFocusable(false);
	    	m_AdWhirlLayout.setFocusableInTouchMode(false);
	    	
	        // Add the adView to it (using FrameLayout's params)
	        int gravity = Gravity.BOTTOM | Gravity.CENTER;
            LayoutParams adWhirlLayoutParams = new LayoutParams(
                		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
            m_Layout.addView(m_AdWhirlLayout, adWhirlLayoutParams);
            
            m_AreAdsActive = true;
    	}
    }
    
    protected void destroyAdWhirlLayout() {
    	// Hiding with no banner does nothing; clearing the reference lets a later show build a
    	// fresh layout.
    	if (m_AreAdsActive) {
            m_Layout.removeView(m_AdWhirlLayout);
            m_AdWhirlLayout = null;
            m_AreAdsActive = false;
    	}
    }
    
    protected void initHandlers() {
		m_ShowAdsHandler = new ActivityHandler(this) {
			@Override
			public void doHandleMessage(Message message, DragonsActivity activity) {
				activity.initAdWhirlLayout();
        	}
        };
        
        m_HideAdsHandler = new ActivityHandler(this) {
			@Override
			public void doHandleMessage(Message message, DragonsActivity activity) {
				activity.destroyAdWhirlLayout();
        	}
        };

        m_LaunchActivityHandler = new ActivityHandler(this) {
			@Override
			public void doHandleMessage(Message message, DragonsActivity activity) {
            	// Opens the URL with whichever activity handles ACTION_VIEW for it.
            	String url = message.getData().getString("url");
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
            	myIntent.setData(Uri.parse(url));
            	DragonsActivity.m_Activity.startActivity(myIntent);
        	}
        };
    }
    
    
    /**
     * A specialized Handler meant for Activity-static handlers.
     */
    static abstract class  ActivityHandler extends Handler {
		/**
		 * Held weakly so that queued messages don't keep the activity alive; get() may return null
		 * after collection, and that null is passed on to doHandleMessage as is.
		 */
		private final WeakReference<DragonsActivity> m_Activity; 
		
		ActivityHandler(DragonsActivity activity) {
			m_Activity = new WeakReference<DragonsActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message m) {
			doHandleMessage(m, m_Activity.get());
		}
		
		protected abstract void doHandleMessage(Message m, DragonsActivity activity);
	}    
    
    class CustomLayout extends FrameLayout {
    	
    	public CustomLayout(Application application) {
    		super(application);
    	}
    	
    	@Override
    	public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
    		// After the normal search, any focused descendant other than the GL view gives up its
    		// focus, so only the GL view keeps it.
    		boolean result = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    		View v = findFocus();
    		if (v != null)
    			if (v != m_GLView)
            		v.clearFocus();
    		return result;
    	}
    	
    	@Override
    	public void requestChildFocus(View child, View focused) {
    		// A request from the GL view passes through; a request from another child is reported
    		// as coming from the GL view, unless the focused view is the GL view itself, in which
    		// case it is ignored.
    		if (child == m_GLView)
    			super.requestChildFocus(child, focused);
    		else if (focused != m_GLView)
   				super.requestChildFocus(m_GLView, focused);
    	}
    	
    	@Override
    	public boolean dispatchKeyEventPreIme(KeyEvent event) {
    		// Every key goes to the GL view before any input method sees it, whichever view holds
    		// focus.
    		return m_GLView.dispatchKeyEventPreIme(event);
    	}
    }
}
