/*
 * Bridges the GL surface view to a native game engine loaded from the snappydragons library. Each
 * frame it feeds queued touch and state events to the engine, runs the engine's update and draw,
 * and reports the measured frame rate to a UI handler. Touch and state events arrive from the UI
 * thread and are stored, under the object's lock, in a fixed pool of 32 touch slots plus one state
 * slot that onDrawFrame drains on the GL thread. The protected methods offer the engine services:
 * asset textures and files, sound effects through a sound pool, music through a media player,
 * saved integers, exit, web links and ads. Pause, resume and focus calls from the activity keep
 * the music and the engine's focus state in step.
 */
package com.torvedor.snappydragons2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Touches that arrive while all 32 slots are full are dropped until the next frame drains the
	 * pool.
	 */
	final private int MAX_PENDING_EVENTS = 32;
	final private int MESHES_BUFF_SIZE = 1024;
	/**
	 * Holds the last nonzero frameDisplay result; while it is nonzero, the next frame only calls
	 * frameDisplay again and skips events and updates.
	 */
	private int m_FrameDisplayCode = 0;
	private int m_NumPendingEvents;
	private TouchEvent[] m_PendingEvents;
	private StateEvent m_PendingStateEvent;
	final private int MAX_ACTIVE_STREAMS = 16;
	final private int MAX_PLAY_TRIES = 20;
	/**
	 * Ring of up to 16 recent stream ids, so stopAllSoundFxs can stop them.
	 */
	private int[] m_ActiveStreams;
	private int m_NumActiveStreams;
	private int m_ActiveStreamIndex;
	private final String SETTINGS_NAME = "SaveData";
	SharedPreferences m_Settings;
	private Context m_Context;
	private boolean m_IsEngineInitialized;
	/**
	 * Static so it carries over to a renderer created in the same process; it turns false once the
	 * engine has initialised, after which each new surface restores handles instead.
	 */
	public static boolean m_IsFirstCreation = true;
	private long m_LastTime;
	/**
	 * The FPS figure is recomputed every 5 frames.
	 */
	private final int NUM_FRAMES_BEFORE_FPS_UPDATE = 5;
	private float m_CurrentFPS;
	private int m_NumFPSFrames;
	private Handler m_FPSHandler;
	private boolean m_HasLostFocus = false;
	private boolean m_MustRestoreMediaPlayer = false;
	private boolean m_IsInGameplay = false;
	private boolean m_MustExitAtNextFrame = false;
	private boolean m_HasExited = false;
	private SoundPool m_SoundPool;
	private AudioManager m_AudioManager;
	private MediaPlayer m_MediaPlayer;
	/**
	 * While true, playMusic starts nothing.
	 */
	private boolean m_DoNotStartSounds = false;
	
	static {
		// Loads the native engine before any native method can be called.
		System.loadLibrary("snappydragons");
		m_IsFirstCreation = true;
	}
	
	public GLRenderer(Context context) {
		m_Context = context;
        m_NumPendingEvents = 0;
        
        // Android 1.6 and older get the Donut event slots and later versions the multi-touch ones;
        // every slot is allocated here and reused.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
	        m_PendingEvents = new TouchEvent.TouchEventDonut[MAX_PENDING_EVENTS];
			for (int i = 0; i < MAX_PENDING_EVENTS; i++)
				m_PendingEvents[i] = new TouchEvent.TouchEventDonut();
        }
        else {
	        m_PendingEvents = new TouchEvent.TouchEventMulti[MAX_PENDING_EVENTS];
			for (int i = 0; i < MAX_PENDING_EVENTS; i++)
				m_PendingEvents[i] = new TouchEvent.TouchEventMulti();
        }
        
        m_PendingStateEvent = null;
        m_IsEngineInitialized = false;
        m_LastTime = SystemClock.uptimeMillis();
        // The counter reports 30 until the first 5-frame measurement.
        m_CurrentFPS = 30.0f;
        m_NumFPSFrames = 0;
	}
	
	public void onDrawFrame(GL10 gl) {
        updateFPSCounter();
        
        // An exit requested since the last frame runs here, on the GL thread; once the renderer
        // has exited, nothing else reaches the engine.
        if (m_MustExitAtNextFrame)
        	doExit();
        
        if (m_HasExited)
        	return;

        // Queued events stay queued until frameDisplay returns 0.
        if (m_FrameDisplayCode != 0)
        	m_FrameDisplayCode = frameDisplay();
        else {
        	if (m_NumPendingEvents != 0) {
        		// Events are replayed in arrival order while holding the lock, so the UI thread
        		// cannot add a touch mid-drain; zeroing the count frees every slot.
        		synchronized (this) {
        			for (int i = 0; i < m_NumPendingEvents; i++)
        				pushTouchEvent(m_PendingEvents[i].m_NumTouches, m_PendingEvents[i].m_Action,
        							   m_PendingEvents[i].m_FirstTouchX, m_PendingEvents[i].m_FirstTouchY,
        							   m_PendingEvents[i].m_SecondTouchX, m_PendingEvents[i].m_SecondTouchY,
        							   m_PendingEvents[i].m_Timestamp);
        			m_NumPendingEvents = 0;
        		}
        	}
        	
        	if (m_PendingStateEvent != null) {
        		StateEvent stateEvent;
        		// Locks against doStateEvent, so that a newer event waits for the next frame.
        		synchronized (this) {
        			stateEvent = m_PendingStateEvent;
        			m_PendingStateEvent = null;
        		}
        		pushStateEvent(stateEvent.getAction());
        	}
        	
        	// The engine is initialised lazily on the first full frame, after that frame's events
        	// have been pushed, so init runs on the GL thread.
        	if (!m_IsEngineInitialized) {
        		m_IsFirstCreation = false;
            	init();
            	m_IsEngineInitialized = true;
        	}
            
        	// Update, draw and end of frame run under the lock, so notifyPause's forced update
        	// cannot interleave with them.
        	synchronized (this) {
        		frameManage(SystemClock.uptimeMillis(), true);
        		m_FrameDisplayCode = frameDisplay();
        		endOfFrame(true);
        	}
        }
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Fixed GL state for the engine: textures and depth test on, dithering and lighting off,
		// premultiplied-alpha blending, and 5-pixel lines and points.
		GLES11.glEnable(GLES11.GL_TEXTURE_2D);
		GLES11.glEnable(GLES11.GL_DEPTH_TEST);
		GLES11.glDisable(GLES11.GL_DITHER);
		GLES11.glDisable(GLES11.GL_LIGHTING);
		GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
		GLES11.glLineWidth(5);
		GLES11.glPointSize(5);
		
		GLES11.glViewport(0, 0, width, height);
		// Float division, e.g. 800x480 gives 1.667.
		setAspectRatio((float)width / height);

		for (int i = 0; i < MAX_PENDING_EVENTS; i++)
			m_PendingEvents[i].setScreenSize(width, height);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Once the engine has initialised, each new surface runs restoreAllHandles under the lock,
		// so it cannot overlap a frame update.
		if (!m_IsFirstCreation) {
			synchronized (this) {
				restoreAllHandles();	
			}		
		}
		
		// A pause recorded before this surface existed is answered with focus-gained here, and the
		// flag is cleared so notifyResume doesn't push it again.
		if (m_HasLostFocus) {
			pushStateEvent(StateEvent.ACTION_FOCUS_GAINED);
			m_HasLostFocus = false;
		}
	}

	public void notifyPause() {
		// Set even after exit, so a later surface or resume still reports focus-gained.
		m_HasLostFocus = true;

		if (m_HasExited)
			return;

		// Pauses the music and stops playMusic from starting during the forced frame. Music that
		// was playing is resumed later through m_MustRestoreMediaPlayer.
		m_DoNotStartSounds = true;
		stopMediaPlayerIfNeeded();
		// Under the lock the engine gets focus-lost and one update without focus, and the frame
		// ends undrawn; sounds are unblocked only after that update, so music it requests stays
		// silent.
		synchronized (this) {
			pushStateEvent(StateEvent.ACTION_FOCUS_LOST);
			frameManage(SystemClock.uptimeMillis(), false);
			endOfFrame(false);
			m_DoNotStartSounds = false;
		}
	}
	
	public void notifyResume() {
		if (m_HasLostFocus) {
			pushStateEvent(StateEvent.ACTION_FOCUS_GAINED);
			m_HasLostFocus = false;
		}
	}
	
	public void notifyFocusChanged(boolean hasFocus) {
		if (!hasFocus)
			stopMediaPlayerIfNeeded();
		else
			restartMediaPlayerIfNeeded();
	}

	public void stopAll() {
		cleanUp();
	}

	public void doTouchEvent(MotionEvent event) {
		synchronized (this) { 
			// When the pool is full the event is dropped; a slot is counted only when processEvent
			// accepts the event, otherwise it is reused by the next event.
			if (m_NumPendingEvents < MAX_PENDING_EVENTS) {
				if (m_PendingEvents[m_NumPendingEvents].processEvent(event))
					m_NumPendingEvents++;
			}
		}
	}
	
	public void doStateEvent(StateEvent event) {
		synchronized (this) {
			// Only the latest state event is kept; one stored since the last frame is replaced.
			m_PendingStateEvent = event;
		}
	}
	
	public void setFPSHandler(Handler handler) {
		m_FPSHandler = handler;
	}
	
	/**
	 * Creates a texture with linear filtering and repeat wrapping, uploads the asset decoded as
	 * ARGB_8888, and returns its id, or 0 when the asset cannot be opened; the GL calls need the
	 * GL thread.
	 */
	protected int loadTexture(String path, String textureFileName, String textureFileExtension) {		
		// Parts are joined with no separator, e.g. "tex/", "dragon", ".png" gives
		// "tex/dragon.png".
		String fileName = path + textureFileName + textureFileExtension; 
		int[] textureIDs = new int[1];
		GLES11.glGenTextures(1, textureIDs, 0);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureIDs[0]);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
		InputStream iStream = null;
		try {
			iStream = DragonsActivity.m_AssetManager.open(fileName);
		} catch (IOException e) {
			return 0;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeStream(iStream, null, options);
		try {
			iStream.close();
		} catch (IOException e) {
		}
        GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
		return textureIDs[0];
	}
	
	protected void loadFile(String path, String fileName, String fileExtension) {
		String filePath = path + fileName + fileExtension;
		// A file that cannot be opened gives no bytes.
		byte[] buffer = new byte[0];
		
		try {
			InputStream iStream = DragonsActivity.m_AssetManager.open(filePath);
			// The buffer is sized from available() and filled by a single read, then handed whole
			// to the engine.
			int size = iStream.available();
			buffer = new byte[size];
			iStream.read(buffer);
			iStream.close();
		} catch (IOException e) {
		}
		
		setByteArray(buffer, buffer.length);	
	}

	protected void initSoundEngine(int maxSources) {
        // maxSources caps how many sound-pool streams play at once; there is no music player until
        // setMusic succeeds.
        m_SoundPool = new SoundPool(maxSources, AudioManager.STREAM_MUSIC, 0);
        m_AudioManager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
        m_MediaPlayer = null;
        
        m_ActiveStreams = new int[MAX_ACTIVE_STREAMS];
        m_NumActiveStreams = 0;
        m_ActiveStreamIndex = 0;
	}
	
	protected void cleanUpSoundEngine() {
        m_ActiveStreams = null;
        if (m_MediaPlayer != null)
        	m_MediaPlayer.release();
        m_MediaPlayer = null;
        m_AudioManager = null;
        m_SoundPool.release();
        m_SoundPool = null;
	}
	
	/**
	 * Loads sounds/<name>.ogg and returns the pool's sound id, or 0 if the asset can't be opened;
	 * SoundPool loads asynchronously, which is why playSoundFx retries.
	 */
	protected int loadSoundFx(String soundName) {
		int  id = 0;
		String fileName = "sounds/" + soundName + ".ogg";
		
		try {
	        AssetFileDescriptor afd = DragonsActivity.m_AssetManager.openFd(fileName);
			id = m_SoundPool.load(afd, 1);
			afd.close();
		} catch (IOException e) {
		}
		
		return id;
	}
	
	protected void freeSoundFx(int soundID) {
		m_SoundPool.unload(soundID);
	}
	
	protected void playSoundFx(int soundID) {
		if (m_AudioManager != null) {
			// Volume is the music stream's level as a fraction, e.g. level 9 of 15 gives 0.6 on
			// both channels.
			float volume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volume = volume / m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			// Retries while the sound pool refuses the sound, as it does until the sound is loaded;
			// a sound that is still refused after 20 tries (200 ms) is not played.
			int streamID = 0;
			for (int tries = 0; tries < MAX_PLAY_TRIES; tries++) {
				streamID = m_SoundPool.play(soundID, 
						volume, volume, 
						1, 0, 1.0f);
				if (streamID != 0)
					break;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			if (streamID == 0)
				return;

			// Until 16 streams are tracked, ids fill the array in order.
			if (m_NumActiveStreams != MAX_ACTIVE_STREAMS) {
				m_ActiveStreams[m_ActiveStreamIndex] = streamID;
				m_ActiveStreamIndex++; 
				m_NumActiveStreams++;
				return;
			}
			
			// Full: overwrite the oldest tracked stream
			if (m_ActiveStreamIndex >= MAX_ACTIVE_STREAMS)
				m_ActiveStreamIndex = 0;
			
			// E.g. after the 16th stream the index is 16 and wraps to 0, so the 17th id replaces
			// slot 0.
			m_ActiveStreams[m_ActiveStreamIndex] = streamID;
			m_ActiveStreamIndex++;
		}
	}

	/**
	 * Stops every tracked stream and resets the ring to empty.
	 */
	protected void stopAllSoundFxs() {
		for (int i = 0; i < m_NumActiveStreams; i++)
			m_SoundPool.stop(m_ActiveStreams[i]);
		m_NumActiveStreams = 0;
		m_ActiveStreamIndex = 0;
	}	

	/**
	 * Prepares sounds/<name>.mp3 in a new player and releases the old one only once the new one is
	 * ready; the new music waits for playMusic.
	 */
	protected void setMusic(String musicName) {
		final String fileName = "sounds/" + musicName + ".mp3";
		final MediaPlayer oldPlayer = m_MediaPlayer;
		
		try {
	        AssetFileDescriptor afd = DragonsActivity.m_AssetManager.openFd(fileName);
			m_MediaPlayer = new MediaPlayer();
			m_MediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			m_MediaPlayer.prepare();
		} catch (IOException e) {
			// Keeps the old music when the new file cannot be played.
			if (m_MediaPlayer != oldPlayer)
				m_MediaPlayer.release();
			m_MediaPlayer = oldPlayer;
			return;
		}
		
		if (oldPlayer != null) {
			if (oldPlayer.isPlaying()) {
				oldPlayer.stop();
			}
			oldPlayer.release();
		}
	}
	
	protected void playMusic(int isLooping) {
		// There is no player when the first music file could not be played.
		if (!m_DoNotStartSounds && m_MediaPlayer != null) {
			// Any nonzero value means looping.
			m_MediaPlayer.setLooping(isLooping != 0);
			m_MediaPlayer.start();
		}
	}
	
	/**
	 * Pauses rather than stops, so a later playMusic resumes from the same position.
	 */
	protected void stopMusic() {
		if (m_MediaPlayer != null)
			m_MediaPlayer.pause();
	}

	/**
	 * The restore flag is set only when music was actually playing, so regaining focus doesn't
	 * start music that had been stopped.
	 */
	protected void stopMediaPlayerIfNeeded() {
		if (m_MediaPlayer != null) {
			if (m_MediaPlayer.isPlaying()) {
				m_MediaPlayer.pause();
				m_MustRestoreMediaPlayer = true;
			}
		}
	}
	
	protected void restartMediaPlayerIfNeeded() {
		if (m_MediaPlayer != null) {
			if (m_MustRestoreMediaPlayer) {
				m_MediaPlayer.start();
				m_MustRestoreMediaPlayer = false;
			}
		}
	}
	
	protected void initSaveManager() {
		m_Settings = m_Context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Requires initSaveManager to have run; each write is committed immediately.
	 */
	protected void setSaveInteger(String key, int value) {
		SharedPreferences.Editor editor = m_Settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Missing keys, and any read before initSaveManager, give 0.
	 */
	protected int getSaveInteger(String key) {
		if (m_Settings != null)
			return m_Settings.getInt(key, 0);
		else
			return 0;
	}
	
	/**
	 * Music pauses now; the exit itself is deferred to the start of the next onDrawFrame.
	 */
	protected void askForExit() {
		stopMediaPlayerIfNeeded();
		m_MustExitAtNextFrame = true;
	}

	/**
	 * Cleans up the engine, marks the renderer exited so later frames return at once, and finishes
	 * the activity, whose onDestroy ends the process.
	 */
	protected void doExit() {
		cleanUp();
		m_HasExited = true;
		m_MustExitAtNextFrame = false;
		DragonsActivity.m_Activity.finish();
	}
	
	protected void goToWebLink(String url) {
		// Music stays silent while the link is open; music that is playing now is resumed when
		// focus returns.
		m_DoNotStartSounds = true;
		// Only music that is playing now is marked for restoring.
		if (m_MediaPlayer != null && m_MediaPlayer.isPlaying())
			m_MustRestoreMediaPlayer = true;
		DragonsActivity.m_Activity.launchActivity(url);
	}
	
	protected void enteringGameplay() {
		// The flag makes repeated calls post only one show message; exitingGameplay does the same
		// for hide.
		if (!m_IsInGameplay) {
			m_IsInGameplay = true;
			DragonsActivity.m_Activity.showAds();
		}
	}
	
	protected void exitingGameplay() {
		if (m_IsInGameplay) {
			m_IsInGameplay = false;
			DragonsActivity.m_Activity.hideAds();
		}
	}

	protected void updateFPSCounter() {
		m_NumFPSFrames++;
		if (m_NumFPSFrames >= NUM_FRAMES_BEFORE_FPS_UPDATE) {
			long currentTime = SystemClock.uptimeMillis();
			// E.g. 5 frames over 83 ms gives 5000 / 83, about 60.24 fps; the value is posted to
			// the UI handler, if one is set, and the 5-frame window starts again.
			m_CurrentFPS = (1000.0f * m_NumFPSFrames) / (currentTime - m_LastTime); 
			m_NumFPSFrames = 0;
			
	        if (m_FPSHandler != null) {
	        	Message message = m_FPSHandler.obtainMessage();
	        	Bundle messageBundle = new Bundle();
	        	messageBundle.putFloat("fps", m_CurrentFPS);
	        	message.setData(messageBundle);
	        	m_FPSHandler.sendMessage(message);
	        }
	        
	        m_LastTime = currentTime;
		}
	}

	/**
	 * Entry points of the native engine in the snappydragons library.
	 */
	public native void setAspectRatio(float aspectRatio);
    public native void pushTouchEvent(int  numTouches, int action, float firstTouchX, float firstTouchY, float secondTouchX, float secondTouchY, long timestamp);
    public native void pushStateEvent(int action);
	public native int  frameDisplay();
	public native void frameManage(long  currentTime, boolean hasFocus);
	public native void endOfFrame(boolean isFrameDrawn);
	public native void init();
	public native void restoreAllHandles();
	public native void cleanUp();
	public native void setByteArray(byte[] array, int size);
	
}
