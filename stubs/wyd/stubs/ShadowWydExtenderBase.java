/*
 * The native method gets a Java body here that only records the call; nothing reaches C++ or Lua.
 */
package wyd.stubs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import wyd.adapter.WydExtenderBase;

/**
 * Stand-in for the native game's C++ side of WydExtenderBase, which is not rebuilt here: it takes
 * each callbackByMethodName call as the game would, prints it on one line and keeps that line in
 * results for the example and the tests. Calls come on the game's GL thread.
 */
@Implements(WydExtenderBase.class)
public class ShadowWydExtenderBase {
	public static final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	
	@Implementation
	protected static void callbackByMethodName(long cppObjAddr, String methodName, String message) {
		String line = "callbackByMethodName " + cppObjAddr + " " + methodName + " " + message;
		System.out.println(line);
		results.add(line);
	}
}
