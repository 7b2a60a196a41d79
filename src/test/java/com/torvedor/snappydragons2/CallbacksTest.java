/*
 * Checks what the engine's callbacks do on the Android side: saved scores, sound effects and their
 * stream ring, music players, the ad banner, the web link and exit. Each test builds a fresh Host
 * launch and feeds it touches, keys and lifecycle calls, then runs frames, because the engine acts
 * only inside onDrawFrame. Work that the renderer posts to the main thread shows up only after the
 * main looper idles, which Host.frame does after every frame. Results are read from shared
 * preferences, Robolectric shadows, the layout's children and private renderer fields fetched by
 * reflection.
 */
package com.torvedor.snappydragons2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.adwhirl.AdWhirlLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** What the engine asks of the renderer and the activity */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {

	/** Save data */
	@Test
	public void bestCountIsSavedAcrossLaunchesAndNeverLowered() {
		// Both launches in this test share the activity's SharedPreferences, so the second launch
		// sees what the first one saved.
		Host first = new Host();
		first.press(2);
		SharedPreferences saveData = first.m_Activity.getSharedPreferences("SaveData", 0);
		// Two presses in one frame count 2, and that count is saved as the best under the key
		// best.
		assertEquals(2, saveData.getInt("best", -1));
		// The next launch reads the best at init: one press does not beat it, three do
		Host second = new Host();
		second.press(1);
		assertEquals(2, saveData.getInt("best", -1));
		// The count carries on from the one press, so two more presses make 3, which beats the
		// saved 2.
		second.press(2);
		assertEquals(3, saveData.getInt("best", -1));
		// A key that was never saved reads as 0.
		assertEquals(0, second.m_Renderer.getSaveInteger("missing"));
		// A renderer constructed here, with no surface or frame run, returns 0 even for the saved
		// key.
		assertEquals(0, new GLRenderer(second.m_Activity).getSaveInteger("best"));
	}

	/** Sound effects */
	@Test
	public void pressPlaysTheSnapAtTheMusicStreamVolume() {
		Host host = new Host();
		AudioManager audioManager = host.m_Activity.getSystemService(AudioManager.class);
		// Sets the volume to 10 steps of the stream's maximum, whatever the emulated maximum is.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		host.press(1);
		// The expected volume is the stream volume as a fraction of its maximum, applied to both
		// channels. For example, 10 steps of a maximum of 15 would give about 0.667.
		float volume = 10f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(volume, host.soundsPlayed().get(0).leftVolume, 1e-6f);
		assertEquals(volume, host.soundsPlayed().get(0).rightVolume, 1e-6f);
	}

	@Test
	public void ringTracksTheLast16StreamsUntilStopAll() {
		Host host = new Host();
		// These are twenty plays with no frame between them, and the renderer keeps at most 16
		// streams.
		for (int i = 0; i < 20; i++)
			host.m_Renderer.playSoundFx(0);
		assertEquals(16, (int) ReflectionHelpers.getField(host.m_Renderer, "m_NumActiveStreams"));
		// The 17th to 20th streams took the places of the four oldest
		assertEquals(4, (int) ReflectionHelpers.getField(host.m_Renderer, "m_ActiveStreamIndex"));
		// Stopping empties the ring and rewinds its index to the start.
		host.m_Renderer.stopAllSoundFxs();
		assertEquals(0, (int) ReflectionHelpers.getField(host.m_Renderer, "m_NumActiveStreams"));
		assertEquals(0, (int) ReflectionHelpers.getField(host.m_Renderer, "m_ActiveStreamIndex"));
	}

	/** A sound pool that plays nothing, as for a sound that is not loaded */
	@Implements(SoundPool.class)
	public static class ShadowRefusingSoundPool extends ShadowSoundPool {
		/**
		 * Replaces the native play call that the shadow reaches, so that every play returns stream
		 * id 0, which SoundPool uses to report a failed play.
		 */
		@Implementation
		protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop,
				float rate, int playerIId) {
			return 0;
		}
	}

	@Test
	@Config(shadows = ShadowRefusingSoundPool.class)
	public void pressGivesUpOnASoundThatThePoolNeverPlays() throws InterruptedException {
		Host host = new Host();
		// The press is queued and reaches the engine, which then tries to play the snap, only
		// during the frame below.
		host.touch(MotionEvent.ACTION_DOWN, 10, 10);
		// The frame runs on its own thread, as on GLSurfaceView's, so that a hang shows
		Thread glThread = new Thread(() -> host.m_Renderer.onDrawFrame(null));
		// A daemon thread lets the JVM end even if the frame never returns.
		glThread.setDaemon(true);
		glThread.start();
		// Waits at most five seconds, and a frame still running after that fails the next
		// assertion.
		glThread.join(5000);
		assertFalse(glThread.isAlive());
		// A play that failed is not put in the stream ring.
		assertEquals(0, (int) ReflectionHelpers.getField(host.m_Renderer, "m_NumActiveStreams"));
	}

	/** Music */
	@Test
	public void newMusicStopsAndReleasesTheOldPlayerOnceItIsPrepared() {
		Host host = new Host();
		// This is the player that the theme started at launch.
		MediaPlayer oldPlayer = host.music();
		// By the time setMusic returns, the old player is in END, a state that MediaPlayer reaches
		// only through release, and the new player is PREPARED.
		host.m_Renderer.setMusic("theme");
		assertEquals(State.END, shadowOf(oldPlayer).getState());
		assertEquals(State.PREPARED, shadowOf(host.music()).getState());
	}

	/** Ads */
	@Test
	@Config(qualifiers = "hdpi")
	public void firstPressShowsTheAdsAtTheBottomAndBackInGameplayHidesThem() {
		Host host = new Host();
		// The first press makes the engine ask for the ads, and the frame's main-looper idle then
		// adds them to the layout.
		host.press(2);
		AdWhirlLayout ads = host.ads();
		// The banner is centred at the bottom and is not focusable.
		assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) ads.getLayoutParams()).gravity);
		assertFalse(ads.isFocusable());
		// 320 x 52 dp at a density of 1.5
		ads.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// 320 dp x 1.5 = 480 px wide and 52 dp x 1.5 = 78 px high, both well under the 1000 px
		// offered.
		assertEquals(480, ads.getMeasuredWidth());
		assertEquals(78, ads.getMeasuredHeight());
		// BACK during gameplay hides the ads at the next frame instead of finishing the activity.
		host.key(KeyEvent.KEYCODE_BACK);
		host.frame();
		assertNull(host.ads());
		assertFalse(host.m_Activity.isFinishing());
	}

	@Test
	public void repeatedShowOrHideChangesNothingAndPauseTakesTheAdsAway() {
		Host host = new Host();
		// Two shows add a single layout, so the GL view, the FPS view and the ads make 3 children.
		host.m_Activity.showAds();
		host.m_Activity.showAds();
		shadowOf(getMainLooper()).idle();
		assertEquals(3, host.m_Layout.getChildCount());
		// Pause removes the ads, and resume puts them back without another call to show them.
		host.m_Controller.pause();
		assertNull(host.ads());
		host.m_Controller.resume();
		assertTrue(host.ads() != null);
		// Two hides remove only the one layout, which leaves 2 children.
		host.m_Activity.hideAds();
		host.m_Activity.hideAds();
		shadowOf(getMainLooper()).idle();
		assertEquals(2, host.m_Layout.getChildCount());
	}

	/** The web link */
	@Test
	public void menuOpensTheLinkOnTheUiThreadAndHoldsTheMusicUntilFocusReturns() {
		Host host = new Host();
		host.key(KeyEvent.KEYCODE_MENU);
		// The frame asks for the link, but the intent is posted to the main thread and starts only
		// after the looper idles.
		host.m_Renderer.onDrawFrame(null);
		assertNull(shadowOf(host.m_Activity).getNextStartedActivity());
		shadowOf(getMainLooper()).idle();
		Intent link = shadowOf(host.m_Activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.com/", link.getDataString());
		// The browser takes the window focus; meanwhile the engine cannot start the music
		host.m_Controller.windowFocusChanged(false);
		assertFalse(host.isMusicPlaying());
		host.m_Renderer.playMusic(1);
		assertFalse(host.isMusicPlaying());
		// Regaining focus starts the music that was held back.
		host.m_Controller.windowFocusChanged(true);
		assertTrue(host.isMusicPlaying());
	}

	/** Exit */
	@Test
	public void backOutsideGameplayFinishesAtTheNextFrameAfterTheCleanUp() {
		Host host = new Host();
		// With BACK outside gameplay, the first frame only asks for exit, so the activity is not
		// finishing yet.
		host.key(KeyEvent.KEYCODE_BACK);
		host.frame();
		assertFalse(host.m_Activity.isFinishing());
		// The next frame cleans up the engine, frees the sound pool and finishes the activity.
		String exitFrame = Host.engineLines(host::frame);
		assertTrue(exitFrame, exitFrame.contains("engine: cleanUp"));
		assertNull(ReflectionHelpers.getField(host.m_Renderer, "m_SoundPool"));
		assertTrue(host.m_Activity.isFinishing());
		// After clean-up, a frame makes the engine print nothing.
		assertEquals("", Host.engineLines(host::frame));
		// Destroying the activity kills the process.
		host.m_Controller.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
