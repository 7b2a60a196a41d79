package com.torvedor.snappydragons2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's start */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstFrameInitializesTheEngineAndPlaysTheTheme() {
		// The array lets the lambda hand the Host out of engineLines.
		Host[] host = new Host[1];
		String lines = Host.engineLines(() -> host[0] = new Host());

		ViewGroup content = host[0].m_Activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof DragonsActivity.CustomLayout);
		assertSame(host[0].m_GLView, host[0].m_Layout.getChildAt(0));
		assertTrue(host[0].m_Layout.getChildAt(1) instanceof TextView);
		// The GL view holds the focus, so keys reach it first.
		assertTrue(host[0].m_GLView.isFocused());
		// The first surface has nothing to restore
		assertFalse(lines, lines.contains("restoreAllHandles"));
		// The engine got the level file's bytes, and the sound engine, whose sound pool it made
		assertTrue(lines, lines.contains("engine: setByteArray 26 bytes"));
		assertTrue(host[0].m_SoundPool != null);
		assertTrue(host[0].m_Renderer.m_Settings != null);
		assertTrue(host[0].isMusicPlaying());
		assertTrue(host[0].music().isLooping());
	}
}
