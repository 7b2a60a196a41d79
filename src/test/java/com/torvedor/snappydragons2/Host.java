package com.torvedor.snappydragons2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adwhirl.AdWhirlLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the game under Robolectric: launches DragonsActivity and does what
 * GLSurfaceView's thread would, calling the GL view's own renderer for the surface and for each
 * frame, then idling the main looper.
 */
class Host {

	/** Milliseconds between two frames, as a 50 fps GL thread gives them */
	static final int FRAME_MILLIS = 20;

	ActivityController<DragonsActivity> m_Controller;
	DragonsActivity m_Activity;
	/** The activity's content, the CustomLayout */
	FrameLayout m_Layout;
	GLView m_GLView;
	/** The renderer that GLSurfaceView calls */
	GLRenderer m_Renderer;
	/** The sound pool made at init, kept after the engine cleans up */
	SoundPool m_SoundPool;

	/**
	 * Launches the game as a new process would, creates its surface at the GL view's size and
	 * runs the first frame.
	 */
	Host() {
		// The host's media: every music file lasts a second and is prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 0));
		// This static survives from one Host to the next within a test, and without the reset a
		// second Host would not start as a fresh launch.
		GLRenderer.m_IsFirstCreation = true;
		m_Controller = Robolectric.buildActivity(DragonsActivity.class).setup();
		m_Activity = m_Controller.get();
		shadowOf(getMainLooper()).idle();
		m_Layout = (FrameLayout) ((ViewGroup) m_Activity.findViewById(android.R.id.content)).getChildAt(0);
		m_GLView = (GLView) m_Layout.getChildAt(0);
		// The GL view's renderer is a private field, read by its name.
		m_Renderer = ReflectionHelpers.getField(m_GLView, "mRenderer");
		createSurface();
		frame();
		// The pool is read after the first frame because init makes it there, and it is kept here
		// because the exit sets the renderer's field to null.
		m_SoundPool = ReflectionHelpers.getField(m_Renderer, "m_SoundPool");
	}

	/** A new surface, at the GL view's size */
	void createSurface() {
		m_Renderer.onSurfaceCreated(null, null);
		m_Renderer.onSurfaceChanged(null, m_GLView.getWidth(), m_GLView.getHeight());
	}

	void frame() {
		m_Renderer.onDrawFrame(null);
		// Moving the clock 20 ms per frame is what makes the FPS counter read 50 fps; idling also
		// runs the UI work the frame posted.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
	}

	/**
	 * Dispatches a touch to the GL view: one finger at x, y, or two when a second pair of
	 * coordinates is given.
	 */
	void touch(int action, float... coordinates) {
		// An odd last coordinate is ignored, and no coordinates give an event with no pointers.
		int numTouches = coordinates.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[numTouches];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[numTouches];
		for (int i = 0; i < numTouches; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = coordinates[2 * i];
			coords[i].y = coordinates[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The trailing arguments are meta state, button state, x and y precision 1, device, edge
		// flags, source and flags, all 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, numTouches, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
		m_GLView.dispatchTouchEvent(event);
	}

	/** Presses the GL view with one finger the given number of times, then runs a frame */
	void press(int numPresses) {
		for (int i = 0; i < numPresses; i++)
			touch(MotionEvent.ACTION_DOWN, 10, 10);
		frame();
	}

	/** Presses and releases a key, pre-IME as the window hands it on; tells whether it was consumed */
	boolean key(int keyCode) {
		View decorView = m_Activity.getWindow().getDecorView();
		// Only the DOWN's result is returned, and the UP's result is ignored.
		boolean consumed = decorView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		decorView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		return consumed;
	}

	MediaPlayer music() {
		return ReflectionHelpers.getField(m_Renderer, "m_MediaPlayer");
	}

	boolean isMusicPlaying() {
		return music() != null && music().isPlaying();
	}

	/** The AdWhirl layout when the activity shows it, else null */
	AdWhirlLayout ads() {
		for (int i = 0; i < m_Layout.getChildCount(); i++)
			if (m_Layout.getChildAt(i) instanceof AdWhirlLayout)
				return (AdWhirlLayout) m_Layout.getChildAt(i);
		return null;
	}

	/** Every play of a sound so far; the sound ids are 0, as SoundPool.load is a no-op here */
	List<ShadowSoundPool.Playback> soundsPlayed() {
		// This is Robolectric's private list of plays, read by its field name.
		return ReflectionHelpers.getField(shadowOf(m_SoundPool), "playedSounds");
	}

	/** Runs the given steps and returns the lines that the engine stand-in printed meanwhile */
	static String engineLines(Runnable steps) {
		PrintStream out = System.out;
		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		// Autoflush makes each engine line reach the buffer at once. The finally puts System.out
		// back even when a step throws.
		System.setOut(new PrintStream(lines, true));
		try {
			steps.run();
		} finally {
			System.setOut(out);
		}
		return lines.toString();
	}
}
