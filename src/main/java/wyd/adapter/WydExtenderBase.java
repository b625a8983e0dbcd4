/*
 * Keeps the game's activity and GL view in static fields shared by every extender, set by the game
 * before any is used, while each instance keeps its own C++ peer address; subclasses reach these
 * through getActivity, runOnGLThread and callbackByMethodName.
 */
package wyd.adapter;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * Base of the extenders that native code constructs through JNI with the address of their C++
 * peer. The game hands in its activity and GL view at start-up; results go back to the C++ peer,
 * and from there to Lua, through callbackByMethodName.
 */
public abstract class WydExtenderBase {
	private static Activity m_activity = null;
	private static GLSurfaceView m_glSurfaceView = null;
	
	protected long m_cppObjectAddr = 0;
	
	public WydExtenderBase(long cppObjAddr) {
		m_cppObjectAddr = cppObjAddr;
	}
	
	public static void setActivity(Activity activity) {
		m_activity = activity;
	}
	
	public static void setGLSurfaceView(GLSurfaceView glSurfaceView) {
		m_glSurfaceView = glSurfaceView;
	}
	
	public abstract String getVersion();
	
	protected Activity getActivity() {
		return m_activity;
	}
	
	/** Runs the runnable on the game's GL thread. */
	protected void runOnGLThread(Runnable runnable) {
		// If setGLSurfaceView was never called this throws NullPointerException, since the field
		// starts null.
		m_glSurfaceView.queueEvent(runnable);
	}
	
	/** Implemented by the game's C++ side, which passes the message to Lua. */
	protected static native void callbackByMethodName(long cppObjAddr, String methodName,
													  String message);
}
