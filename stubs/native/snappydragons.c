/*
 * A plain stand-in for libsnappydragons, the game's native engine, which is not rebuilt. It
 * binds GLRenderer's ten native methods, prints one "engine: ..." line for each call through
 * System.out, and answers from its input by calling GLRenderer back: it loads the texture, the
 * level file and the sounds, plays the theme, counts presses as the score, keeps the best one in
 * the save data, shows the ads during gameplay, opens a link on MENU and asks for exit on BACK.
 * It draws nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

/* Codes of TouchEvent and StateEvent */
#define ACTION_PUSHED 1
#define ACTION_BACK 0
#define ACTION_MENU 1
#define ACTION_FOCUS_LOST 2

/* The engine's state, started afresh in init() */
static int m_SnapSoundID = 0;
static int m_Best = 0;
static int m_NumPresses = 0;
static int m_IsInGameplay = 0;
static int m_NumFrames = 0;
static int m_ByteArraySize = 0;

/* Prints one line through System.out, unless a Java exception is pending */
static void say(JNIEnv *env, const char *format, ...)
{
	char line[256];
	va_list args;

	if ((*env)->ExceptionCheck(env))
		return;
	va_start(args, format);
	vsnprintf(line, sizeof(line), format, args);
	va_end(args);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, printStream);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, system);
}

/*
 * Calls the renderer's method of the given name and signature, unless a Java exception is
 * pending (it then reaches the Java caller when the native method returns). Returns the int
 * result of a method that has one, else 0.
 */
static jint callBack(JNIEnv *env, jobject renderer, const char *name, const char *signature, ...)
{
	jint result = 0;
	va_list args;

	if ((*env)->ExceptionCheck(env))
		return 0;
	jclass rendererClass = (*env)->GetObjectClass(env, renderer);
	jmethodID method = (*env)->GetMethodID(env, rendererClass, name, signature);
	(*env)->DeleteLocalRef(env, rendererClass);
	if (method == NULL)
		return 0;
	va_start(args, signature);
	if (signature[strlen(signature) - 1] == 'I')
		result = (*env)->CallIntMethodV(env, renderer, method, args);
	else
		(*env)->CallVoidMethodV(env, renderer, method, args);
	va_end(args);
	return result;
}

static jstring text(JNIEnv *env, const char *chars)
{
	return (*env)->NewStringUTF(env, chars);
}

static jint loadTexture(JNIEnv *env, jobject renderer)
{
	return callBack(env, renderer, "loadTexture",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I",
			text(env, "textures/"), text(env, "dragon"), text(env, ".png"));
}

JNIEXPORT void JNICALL Java_com_torvedor_snappydragons2_GLRenderer_init(JNIEnv *env, jobject renderer)
{
	m_NumPresses = 0;
	m_IsInGameplay = 0;
	m_NumFrames = 0;
	m_ByteArraySize = 0;

	callBack(env, renderer, "initSaveManager", "()V");
	callBack(env, renderer, "initSoundEngine", "(I)V", 4);
	jint textureID = loadTexture(env, renderer);
	callBack(env, renderer, "loadFile", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
			text(env, "data/"), text(env, "level"), text(env, ".txt"));
	m_SnapSoundID = callBack(env, renderer, "loadSoundFx", "(Ljava/lang/String;)I", text(env, "snap"));
	callBack(env, renderer, "setMusic", "(Ljava/lang/String;)V", text(env, "theme"));
	callBack(env, renderer, "playMusic", "(I)V", 1);
	m_Best = callBack(env, renderer, "getSaveInteger", "(Ljava/lang/String;)I", text(env, "best"));
	say(env, "engine: init, texture %d, level file %d bytes, snap sound %d, best %d",
			textureID, m_ByteArraySize, m_SnapSoundID, m_Best);
}

JNIEXPORT void JNICALL Java_com_torvedor_snappydragons2_GLRenderer_setByteArray(JNIEnv *env, jobject renderer,
		jbyteArray array, jint size)
{
	m_ByteArraySize = size;
	say(env, "engine: setByteArray %d bytes", size);
}

JNIEXPORT void JNICALL Java_com_torvedor_snappydragons2_GLRenderer_setAspectRatio(JNIEnv *env, jobject renderer,
		jfloat aspectRatio)
{
	say(env, "engine: setAspectRatio %.3f", aspectRatio);
}

JNIEXPORT void JNICALL Java_com_torvedor_snappydragons2_GLRenderer_pushTouchEvent(JNIEnv *env, jobject renderer,
		jint numTouches, jint action, jfloat firstTouchX, jfloat firstTouchY,
		jfloat secondTouchX, jfloat secondTouchY, jlong timestamp)
{
	if (numTouches > 1)
		say(env, "engine: pushTouchEvent %d touches, action %d, %.3f %.3f, %.3f %.3f",
				numTouches, action, firstTouchX, firstTouchY, secondTouchX, secondTouchY);
	else
		say(env, "engine: pushTouchEvent %d touch, action %d, %.3f %.3f",
				numTouches, action, firstTouchX, firstTouchY);

	if (action != ACTION_PUSHED)
		return;
	// A press snaps: the game starts at the first one, and the count is the score
	if (!m_IsInGameplay) {
		m_IsInGameplay = 1;
		callBack(env, renderer, "enteringGameplay", "()V");
	}
	callBack(env, renderer, "playSoundFx", "(I)V", m_SnapSoundID);
	m_NumPresses++;
	if (m_NumPresses > m_Best) {
		m_Best = m_NumPresses;
		callBack(env, renderer, "setSaveInteger", "(Ljava/lang/String;I)V", text(env, "best"), m_Best);
	}
}

JNIEXPORT void JNICALL Java_com_torvedor_snappydragons2_GLRenderer_pushStateEvent(JNIEnv *env, jobject renderer,
		jint action)
{
	say(env, "engine: pushStateEvent %d", action);
	if (action == ACTION_BACK) {
		// BACK leaves the game, then the program
		if (m_IsInGameplay) {
			m_IsInGameplay = 0;
			callBack(env, renderer, "exitingGameplay", "()V");
		}
		else
			callBack(env, renderer, "askForExit", "()V");
	}
	else if (action == ACTION_MENU)
		callBack(env, renderer, "goToWebLink", "(Ljava/lang/String;)V", text(env, "http://www.example.com/"));
	else if (action == ACTION_FOCUS_LOST)
		callBack(env, renderer, "stopAllSoundFxs", "()V");
}

JNIEXPORT void JNICALL Java_com_torvedor_snappydragons2_GLRenderer_frameManage(JNIEnv *env, jobject renderer,
		jlong currentTime, jboolean hasFocus)
{
	m_NumFrames++;
	say(env, "engine: frameManage %d, %s", m_NumFrames, hasFocus ? "focused" : "unfocused");
}

JNIEXPORT jint JNICALL Java_com_torvedor_snappydragons2_GLRenderer_frameDisplay(JNIEnv *env, jobject renderer)
{
	say(env, "engine: frameDisplay");
	return 0;
}

JNIEXPORT void JNICALL Java_com_torvedor_snappydragons2_GLRenderer_endOfFrame(JNIEnv *env, jobject renderer,
		jboolean isFrameDrawn)
{
	say(env, "engine: endOfFrame");
}

JNIEXPORT void JNICALL Java_com_torvedor_snappydragons2_GLRenderer_restoreAllHandles(JNIEnv *env, jobject renderer)
{
	// The GL objects were lost with the surface
	jint textureID = loadTexture(env, renderer);
	say(env, "engine: restoreAllHandles, texture %d", textureID);
}

JNIEXPORT void JNICALL Java_com_torvedor_snappydragons2_GLRenderer_cleanUp(JNIEnv *env, jobject renderer)
{
	say(env, "engine: cleanUp");
	callBack(env, renderer, "stopAllSoundFxs", "()V");
	callBack(env, renderer, "freeSoundFx", "(I)V", m_SnapSoundID);
	callBack(env, renderer, "stopMusic", "()V");
	callBack(env, renderer, "cleanUpSoundEngine", "()V");
}
