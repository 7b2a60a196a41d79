package com.torvedor.snappydragons2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's start: launches DragonsActivity in its host, Robolectric, and plays the events of
 * -Dplay, separated by ';'. After each event one frame runs, and what a player would see or hear
 * is printed. Surefire's default patterns skip this class; run it by
 *   mvn -q test -Dtest=DragonsPlay -Dplay="touch 100 100; up 100 100; menu; back; back"
 * Events: touch|move|up X Y [X2 Y2] (pixels in the GL view, the optional pair a second finger),
 * back, menu, key CODE, pause, resume, focus on|off, frames N.
 */
@RunWith(RobolectricTestRunner.class)
public class DragonsPlay {

	@Test
	public void play() {
		Host host = new Host();
		show(host, "start");
		boolean isPaused = false;
		// An unset property gives one empty event, which the "" case skips.
		for (String event : System.getProperty("play", "").split(";")) {
			// For key, focus and frames, a missing number throws and ends the run.
			String[] words = event.trim().split("\\s+");
			int numFrames = 1;
			switch (words[0]) {
			case "touch":
			case "move":
			case "up":
				int action = words[0].equals("touch") ? MotionEvent.ACTION_DOWN
						: words[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
				// touch() uses the coordinates in pairs, so an odd last number is ignored.
				float[] coordinates = new float[words.length - 1];
				for (int i = 1; i < words.length; i++)
					coordinates[i - 1] = Float.parseFloat(words[i]);
				host.touch(action, coordinates);
				break;
			case "back":
				host.key(KeyEvent.KEYCODE_BACK);
				break;
			case "menu":
				host.key(KeyEvent.KEYCODE_MENU);
				break;
			case "key":
				System.out.println("key " + words[1] + (host.key(Integer.parseInt(words[1])) ? " consumed" : " not consumed"));
				break;
			case "pause":
				host.m_Controller.pause();
				isPaused = true;
				break;
			case "resume":
				// Android gives the resumed activity a new surface
				host.m_Controller.resume();
				host.createSurface();
				isPaused = false;
				break;
			case "focus":
				host.m_Controller.windowFocusChanged(words[1].equals("on"));
				break;
			case "frames":
				// "frames N" only advances time; "frames 0" runs no frame but still prints the
				// state.
				numFrames = Integer.parseInt(words[1]);
				break;
			case "":
				// Empty and unknown events run no frame and print nothing.
				continue;
			default:
				System.out.println("unknown event: " + event.trim());
				continue;
			}
			// GLSurfaceView's thread draws no frame while the activity is paused
			for (int i = 0; i < (isPaused ? 0 : numFrames); i++)
				host.frame();
			// Work the frames posted to the UI thread, such as opening the link, must run before
			// the state is printed.
			shadowOf(getMainLooper()).idle();
			show(host, event.trim());
		}
		// One more frame, for what the last event asked of the next one
		if (!isPaused)
			host.frame();
		show(host, "next frame");
	}

	/** Prints what a player would see or hear now */
	private static void show(Host host, String event) {
		// Child 1 is the FPS text view, as StartTest checks.
		TextView fpsView = (TextView) host.m_Layout.getChildAt(1);
		// getNextStartedActivity removes the intent it returns, so each link is printed only once.
		Intent link = shadowOf(host.m_Activity).getNextStartedActivity();
		System.out.println("== after " + event + ": " + fpsView.getText()
				+ ", ads " + (host.ads() != null ? "shown" : "hidden")
				+ ", music " + (host.isMusicPlaying() ? "playing" : "silent")
				+ ", sounds played " + host.soundsPlayed().size()
				+ (link != null ? ", link opened: " + link.getAction() + " " + link.getData() : "")
				+ (host.m_Activity.isFinishing() ? ", activity finished" : ""));
	}
}
