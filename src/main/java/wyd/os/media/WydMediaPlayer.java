/*
 * Connects a native object to MediaPlayerAndroid. It parses the JSON arguments, configures and
 * launches playback, and relays the player's events back to native code as JSON. Player messages
 * arrive on a Handler built on the UI thread. FINISH and FAILED are forwarded through
 * callbackByMethodName under the name "playLocalVideo", while START is only logged.
 */
package wyd.os.media;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import wyd.adapter.WydExtenderBase;

public class WydMediaPlayer extends WydExtenderBase {
	private static final String TAG = "WydMediaPlayer";
	private static Activity m_activity = null;
	private static Handler m_handler = null;
	
	@Override
	public String getVersion() {
		return "1.0.0";
	}
	
	private static final void printLog(String strContent) {
		if(strContent.length() > 0) {
			Log.i(TAG, strContent);
		}		
    }
	
	public WydMediaPlayer(long cppObjAddr) {
		super(cppObjAddr);
		printLog("Construct for " + TAG + ": " + cppObjAddr);
		// The player's static launcher is set here, and MediaPlayerAndroid.playLocalVideo depends
		// on it.
		m_activity = getActivity();
		MediaPlayerAndroid.setActivity(m_activity);
	}

	private void callbackMsgToLua(final String methodName, final String message) {
		// The native callback is posted through runOnGLThread rather than run on the UI thread
		// that handles the player messages.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				printLog("callbackByMethodName: " + methodName 
						 + ", " + message);
				callbackByMethodName(m_cppObjectAddr, methodName, message);
			}
		});
	}
	
	/**
	 * For example, (2, "playVideo finish") gives {"RetCode":"2","RetMsg":"playVideo finish"}, with
	 * the code written as a string. On a JSONException the result is "".
	 */
	private String jsonResultWithCodeAndMessage(int iCode, String strMessage) {
		String strResult = "";
		
		try {
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("RetCode", String.valueOf(iCode));
			jsonResult.put("RetMsg", strMessage);
			
			strResult = jsonResult.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		printLog("jsonResult = " + strResult);
		
		return strResult;
	}
	
	/**
	 * The expected argument has this form:
	 * {"videoPath":"assets/intro.mp4","showSkipButton":"0","enableTouchSkip":"1"}. Flags are read
	 * as strings and then parsed as integers.
	 */
	public void playLocalVideo(String jsonArg) {
		printLog("playLocalVideo jsonArg: " + jsonArg);		
		// With no activity, the call returns without any callback.
		if(m_activity == null) {
			return;
		}
		
		String strVideoPath = "";
		// The defaults are the skip button shown and touch skip off.
		int iShowSkipButton = 1;
		int iEnableTouchSkip = 0;
		
		try {
			JSONTokener jsonParser = new JSONTokener(jsonArg);
			JSONObject params = (JSONObject) jsonParser.nextValue();
			if(params.has("videoPath")) {
				strVideoPath = params.getString("videoPath");
			}
			printLog("videoPath: " + strVideoPath);
			
			if(params.has("showSkipButton")) {
				iShowSkipButton = Integer.parseInt(params.getString("showSkipButton"));
			}
			printLog("showSkipButton: " + iShowSkipButton);
			
			if(params.has("enableTouchSkip")) {
				iEnableTouchSkip = Integer.parseInt(params.getString("enableTouchSkip"));
			}
			printLog("enableTouchSkip: " + iEnableTouchSkip);
		} catch (JSONException | NumberFormatException | ClassCastException e) {
			e.printStackTrace();
		}
		
		// Any non-zero value shows the button, but touch skip is enabled only for exactly 1.
		MediaPlayerAndroid.setShowSkipButton(iShowSkipButton != 0);
		MediaPlayerAndroid.setEnableTouchSkip(1 == iEnableTouchSkip);
		
		// An empty path launches nothing, but the handler below is still registered.
		if(strVideoPath.length() > 0) {
			MediaPlayerAndroid.playLocalVideo(strVideoPath);
		}		
		
		// The handler is created on the UI thread so it binds to that thread's looper. Each call
		// replaces the previous one.
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_handler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what){
						// START is logged but not forwarded to native code.
						case MediaPlayerAndroid.MSGTYPE_START:
						{
							String strMsg = (String)(msg.obj);
							String strJson = jsonResultWithCodeAndMessage(MediaPlayerAndroid.MSGTYPE_START, strMsg);
							printLog("strJson: " + strJson);
						}
							break;
							
						case MediaPlayerAndroid.MSGTYPE_FINISH:
						{
							String strMsg = (String)(msg.obj);
							String strJson = jsonResultWithCodeAndMessage(MediaPlayerAndroid.MSGTYPE_FINISH, strMsg);
							printLog("strJson: " + strJson);
							callbackMsgToLua("playLocalVideo", strJson);
						}
							break;
							
						case MediaPlayerAndroid.MSGTYPE_FAILED:
						{
							String strMsg = (String)(msg.obj);
							String strJson = jsonResultWithCodeAndMessage(MediaPlayerAndroid.MSGTYPE_FAILED, strMsg);
							printLog("strJson: " + strJson);
							callbackMsgToLua("playLocalVideo", strJson);
						}
							break;

						default:
							break;
						}
					}
				};
				
				MediaPlayerAndroid.registerHandler(m_handler);
			}
		});
	}
}
