/*
 * Checks how touches, keys and lifecycle changes reach the engine, and how the FPS counter
 * updates. Input is queued when it is dispatched and is pushed to the engine only at the next
 * frame. For that reason most tests capture the engine's printed lines around Host.frame and match
 * them. Touch positions arrive as fractions of the surface, with y counted from the bottom.
 */
package com.torvedor.snappydragons2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input, the lifecycle and the FPS counter */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

	/** The surface and touches */
	@Test
	public void touchReachesTheEngineAtTheNextFrameAsFractionsOfTheSurface() {
		Host host = new Host();
		String beforeFrame = Host.engineLines(() -> {
			// The aspect ratio, 400 / 200 = 2.000, is passed to the engine at once.
			host.m_Renderer.onSurfaceChanged(null, 400, 200);
			// The touch is only queued here and is not pushed yet.
			host.touch(MotionEvent.ACTION_DOWN, 100, 50);
		});
		assertTrue(beforeFrame, beforeFrame.contains("engine: setAspectRatio 2.000"));
		assertFalse(beforeFrame, beforeFrame.contains("pushTouchEvent"));
		String frame = Host.engineLines(host::frame);
		// x is 100 / 400 = 0.250, and y is flipped: 1 - 50 / 200 = 0.750.
		assertTrue(frame, frame.contains("engine: pushTouchEvent 1 touch, action 1, 0.250 0.750"));
	}

	@Test
	public void twoFingersBringTheSecondPositionAndAtOneHeightCountAsARelease() {
		Host host = new Host();
		host.m_Renderer.onSurfaceChanged(null, 400, 200);
		String lines = Host.engineLines(() -> {
			// The second finger at (300, 150) becomes 0.750 0.250, and the move is pushed with
			// action 2.
			host.touch(MotionEvent.ACTION_MOVE, 100, 50, 300, 150);
			// With both fingers at a y of 50, this down is pushed with action 0 instead of the
			// action 1 of a single-finger down.
			host.touch(MotionEvent.ACTION_DOWN, 100, 50, 300, 50);
			host.frame();
		});
		assertTrue(lines, lines.contains("pushTouchEvent 2 touches, action 2, 0.250 0.750, 0.750 0.250"));
		assertTrue(lines, lines.contains("pushTouchEvent 2 touches, action 0, 0.250 0.750, 0.750 0.750"));
	}

	@Test
	public void cancelAndTouchesBeyond32AFrameAreDropped() {
		Host host = new Host();
		// The cancel comes in the same frame as the presses, before them.
		host.touch(MotionEvent.ACTION_CANCEL, 10, 10);
		// Forty presses in one frame, of which only 32 are queued.
		host.press(40);
		// Each press that reaches the engine plays a sound; a kept cancel would have taken a slot
		assertEquals(32, host.soundsPlayed().size());
	}

	/** The touch class of SDK 4 and below */
	@Test
	public void singleTouchEventConvertsTheSameWay() {
		TouchEvent event = new TouchEvent.TouchEventDonut();
		// The surface is the same 400 x 200, so (100, 50) becomes 0.25, 0.75, as in the
		// multi-touch path.
		event.setScreenSize(400, 200);
		assertTrue(event.processEvent(MotionEvent.obtain(0, 7, MotionEvent.ACTION_DOWN, 100, 50, 0)));
		assertEquals(TouchEvent.ACTION_PUSHED, event.m_Action);
		assertEquals(1, event.m_NumTouches);
		assertEquals(0.25f, event.m_FirstTouchX, 1e-6f);
		assertEquals(0.75f, event.m_FirstTouchY, 1e-6f);
		// The timestamp is the event time, which is 7 here.
		assertEquals(7, event.m_Timestamp);
		// A cancel is refused and returns false.
		assertFalse(event.processEvent(MotionEvent.obtain(0, 8, MotionEvent.ACTION_CANCEL, 100, 50, 0)));
	}

	/** Keys */
	@Test
	public void backAndMenuReachTheEngineAsTheLatestStateEventOnly() {
		Host host = new Host();
		String pressed = Host.engineLines(() -> {
			// Both keys are consumed, yet nothing reaches the engine until a frame runs.
			assertTrue(host.key(KeyEvent.KEYCODE_BACK));
			assertTrue(host.key(KeyEvent.KEYCODE_MENU));
		});
		assertEquals("", pressed);
		String frame = Host.engineLines(host::frame);
		assertTrue(frame, frame.contains("engine: pushStateEvent 1"));
		// MENU replaced BACK's event before the frame, so only one state event is pushed.
		assertFalse(frame, frame.contains("engine: pushStateEvent 0"));
		// MENU opened the link; BACK, outside gameplay, would have asked for exit
		host.frame();
		assertNotNull(shadowOf(host.m_Activity).getNextStartedActivity());
		assertFalse(host.m_Activity.isFinishing());
		// Other keys pass through without being consumed.
		assertFalse(host.key(KeyEvent.KEYCODE_A));
	}

	/** Pause and resume */
	@Test
	public void pauseRunsAnUnfocusedFrameAndResumeRestoresTheEngine() {
		Host host = new Host();
		// Pausing runs a frame by itself, reported as unfocused, and the music stops.
		String paused = Host.engineLines(host.m_Controller::pause);
		assertTrue(paused, paused.contains("engine: pushStateEvent 2"));
		assertTrue(paused, paused.contains(", unfocused"));
		assertFalse(host.isMusicPlaying());
		// Android gives the resumed activity a new surface
		String resumed = Host.engineLines(() -> {
			host.m_Controller.resume();
			host.createSurface();
		});
		// Unlike the first surface, the new surface after resume makes the engine restore its
		// handles.
		assertTrue(resumed, resumed.contains("engine: pushStateEvent 3"));
		assertTrue(resumed, resumed.contains("engine: restoreAllHandles"));
		// The music restarts only once focus returns.
		host.m_Controller.windowFocusChanged(true);
		assertTrue(host.isMusicPlaying());
	}

	/** The FPS counter */
	@Test
	public void everyFifthFrameShowsTheRateAtTheTopRight() {
		Host host = new Host();
		TextView fpsView = (TextView) host.m_Layout.getChildAt(1);
		// The FPS view is the layout's second child, aligned to the right.
		assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) fpsView.getLayoutParams()).gravity);
		// The constructor ran frame 1, so frames 2 to 5 bring the count to the fifth frame.
		for (int i = 2; i <= 5; i++)
			host.frame();
		String firstRate = fpsView.getText().toString();
		// For the first rate only the format is checked, along with the fact that it is not 30.00.
		assertTrue(firstRate, firstRate.matches("\\d+\\.\\d\\d fps") && !firstRate.equals("30.00 fps"));
		for (int i = 6; i <= 9; i++)
			host.frame();
		// Frames 6 to 9 leave the text unchanged.
		assertEquals(firstRate, fpsView.getText().toString());
		// Frame 10 updates the text: 5 frames / 0.1 s = 50.00.
		host.frame();
		// Five frames in 5 x 20 ms
		assertEquals("50.00 fps", fpsView.getText().toString());
	}
}
