/*
 * A full-screen, landscape activity plays one video, either from an absolute file path or from the
 * app's assets, and reports start, finish and failure through a Handler registered from outside.
 * The static setters configure the next playback before playLocalVideo launches this activity: the
 * launching activity, the file, the skip button and touch skip. Once the surface exists, playVideo
 * opens the file and prepares the player synchronously. Playback starts only after both onPrepared
 * and a non-zero onVideoSizeChanged have arrived, in either order. The skip button, a touch,
 * completion or an error finishes the activity, and onPause and onDestroy release the player.
 */
package wyd.os.media;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.zhwyd.tank.R;

import java.io.FileInputStream;

public class MediaPlayerAndroid extends Activity
						implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
						MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
						MediaPlayer.OnVideoSizeChangedListener
{
	private static final String TAG = "MediaPlayerAndroid";
	/**
	 * These message codes travel in Message.what, and WydMediaPlayer also sends the same number
	 * back as RetCode.
	 */
	public static final int MSGTYPE_START = 1;
	public static final int MSGTYPE_FINISH = 2;
	public static final int MSGTYPE_FAILED = 3;
	
	/**
	 * Logs at error level, and empty strings are dropped.
	 */
	private static final void printLog(String strContent) {
		if(strContent.length() > 0) {
			Log.e(TAG, strContent);
		}		
    }
	
	private MediaPlayer m_mediaPlayer = null;
    private SurfaceView m_surfaceView;
    private SurfaceHolder m_surfaceHolder;
    private int m_videoWidth;
    private int m_videoHeight;
    /**
     * Static fields are set by callers before any instance exists and are read later in onCreate
     * and playVideo. This one is the Intent context for playLocalVideo, so setActivity must run
     * first.
     */
    private static Activity m_activity = null;    

    private static Handler msgHandler = null;
    private static Button m_btnSkip;
    private static String m_fileName = "";
    private static boolean m_bTouchSkip = false;
    private static boolean m_bShowSkipBtn = true;
    /**
     * Set when playVideo fails, so that surfaceCreated does not retry playback before the activity
     * finishes. Only playLocalVideo clears it.
     */
    private static boolean m_bException = false;
    
    public static void setActivity(Activity activity)  { 
        m_activity = activity; 
    }
    
    public static void registerHandler(Handler handler) {
    	msgHandler = handler;
    }
    
    /**
     * If no handler has been registered yet, the event is dropped without notice.
     */
    private void sendMsg(int iType, String strContent) {
    	if(msgHandler != null) {    		
    		Message msg = new Message();
    		msg.what = iType;
    		msg.obj = strContent;
    		
    		msgHandler.sendMessage(msg);
    	}    	
    }
    
    /**
     * For example, "assets/intro.mp4" is stored as "intro.mp4" and later opened through
     * AssetManager, while "/sdcard/intro.mp4" is kept as is and opened as a file. Any path not
     * starting with "/" is treated as an asset.
     */
    public static void playLocalVideo(String filePath) {    	
    	m_bException = false;        
		
		if(filePath.startsWith("assets/")) {
			m_fileName = filePath.substring("assets/".length());
			printLog("### m_fileName = " + m_fileName);
		} else {
			m_fileName = filePath;
		}		
       
		// start to play
        Intent intent = new Intent();
        // The activity starts asynchronously, so playback begins only when its surface is created.
        intent.setClass(m_activity, MediaPlayerAndroid.class);
        m_activity.startActivity(intent);        
    }
    
    public static void setEnableTouchSkip(boolean bValue) {
    	m_bTouchSkip = bValue;
    }
    
    public static void setShowSkipButton(boolean bValue) {
    	m_bShowSkipBtn = bValue;
    }
    
	private void backToActivity() {
		printLog("backToActivity");
		// Only finishes the activity; the player is released in onPause and onDestroy.
		finish();
	}
    
    
	@Override
	public void onStop() {
	    printLog("onStop");		    
	    super.onStop();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        printLog("onCreate");
        
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The layout must provide the surface and skipBtn views used below.
        setContentView(R.layout.wydmediaplayer);        
        
        m_surfaceView = findViewById(R.id.surface);
        m_surfaceHolder = m_surfaceView.getHolder();
        m_surfaceHolder.addCallback(this);
        m_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // video play fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
    		                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // video play landscape
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // skip button from layout
        m_btnSkip = findViewById(R.id.skipBtn);
        // Visibility is read only here, so setShowSkipButton must be called before playLocalVideo
        // to take effect.
        if(m_bShowSkipBtn) {
        	m_btnSkip.setVisibility(View.VISIBLE);
        } else {
        	m_btnSkip.setVisibility(View.INVISIBLE);
        }
                
        m_btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				printLog("Click Button-Skip");
				backToActivity();				
			}	        	
        });   
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	printLog("onConfigurationChanged");
    	
        super.onConfigurationChanged(newConfig);
        if(getResources().getConfiguration().
        		orientation==Configuration.ORIENTATION_LANDSCAPE){
        }
        
        if(getResources().getConfiguration().
            orientation==Configuration.ORIENTATION_PORTRAIT){
        }
    }
    
    /**
     * Every touch is consumed, and the activity finishes only when touch skip is enabled.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	printLog("onTouchEvent");    	
    	
    	if(m_bTouchSkip) {
    		backToActivity();
    	}
    	
    	return true;
	}       
       
    private void playVideo() {
    	printLog("playVideo");    	        
        
        // Resets the size and ready flags, so state left from an earlier run cannot start playback
        // early.
        doCleanUp();
        
        try{
        	// Create a new media player and set the listeners
            m_mediaPlayer = new MediaPlayer();
            
            // if file is on sdcard, path starts from "/"
        	if(m_fileName.startsWith("/")) {
        		// Absolute paths are read from the file system. The stream can be closed once
        		// setDataSource returns.
        		try (FileInputStream fileInputStream = new FileInputStream(m_fileName)) {
        			m_mediaPlayer.setDataSource (fileInputStream.getFD());
        		}
            } else { // in assets
            	// Offset and length select the asset's bytes inside the APK. openFd works only for
            	// assets stored uncompressed.
            	try (AssetFileDescriptor assetFileDescriptor = getAssets().openFd(m_fileName)) {
            		m_mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), 
            			assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            	}
        	}
        	
        	// Binds video output to the surface whose creation triggered this call.
        	m_mediaPlayer.setDisplay(m_surfaceHolder);
			m_mediaPlayer.prepare();            
            m_mediaPlayer.setOnBufferingUpdateListener(this);
            m_mediaPlayer.setOnCompletionListener(this);
            m_mediaPlayer.setOnPreparedListener(this);
            m_mediaPlayer.setOnVideoSizeChangedListener(this);
            m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch(Exception e) {
			releaseMediaPlayer();
			printLog("playVideo error: " + e.getLocalizedMessage());
			
			m_bException = true;
			
			sendMsg(MSGTYPE_FAILED, "playVideo failed");
			backToActivity();
		}   	
    }
    
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		printLog("onBufferingUpdate percent:" + percent);		
	}

	/**
	 * Finishing here leads to onPause and onDestroy, which release the player and send FINISH.
	 */
	public void onCompletion(MediaPlayer mp) {
		printLog("onCompletion");		
		backToActivity();
	}
	
	
	/**
	 * Playback waits until both flags are set, because the prepared and size callbacks can arrive
	 * in either order.
	 */
	private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    
    /**
     * Called to indicate the video size
     *
     * The video size (width and height) could be 0 if there was no video,
     * no display surface was set, or the value was not determined yet.
     *
     * @param mp        the MediaPlayer associated with this callback
     * @param width     the width of the video
     * @param height    the height of the video
     */
     public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    	 printLog("onVideoSizeChanged");
         // A zero size means there is no video or it is not known yet, so the method waits for a
         // later callback.
         if (width == 0 || height == 0) {
             printLog("invalid video width(" + width + ") or height(" + height + ")");
             return;
         }
         mIsVideoSizeKnown = true;
         m_videoWidth = width;
         m_videoHeight = height;         
         // This covers the case where onPrepared came first: the size now arriving starts
         // playback.
         if (mIsVideoReadyToBePlayed) {
             startVideoPlayback();
         }
     }
     
     /** Called when MediaPlayer is ready */
     public void onPrepared(MediaPlayer mp) {
    	 printLog("onPrepared");
         mIsVideoReadyToBePlayed = true;
         // Starts only if the size has already been reported; otherwise onVideoSizeChanged will
         // start it.
         if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
             startVideoPlayback();
         }
     }

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		printLog("surfaceChanged");		
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		printLog("surfaceDestroyed");		
	}

	public void surfaceCreated(SurfaceHolder holder) {
		printLog("surfaceCreated");		
		
		// Surface creation drives playback, so no video starts before a display surface exists.
		if(!m_bException) {
			playVideo();
		}
	}

	@Override
    protected void onPause() {
		printLog("onPause");
		
    	super.onPause();
        // Releasing here means that when the surface is created again, surfaceCreated calls
        // playVideo, which opens the file from the start.
        releaseMediaPlayer();
        doCleanUp();
    }
 
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// FINISH is sent on every destroy, including after a failure that already sent FAILED.
    	sendMsg(MSGTYPE_FINISH, "playVideo finish");
    	finish();
    	
        releaseMediaPlayer();
        doCleanUp();
    }
 
    /**
     * Both onPause and onDestroy call this, so the null check makes a second call do nothing.
     */
    private void releaseMediaPlayer() {
        if (m_mediaPlayer != null) {
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
    }
 
    private void doCleanUp() {
        m_videoWidth = 0;
        m_videoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }
 
    private void startVideoPlayback() {
        printLog("startVideoPlayback");
        // Sizes the surface buffer to the reported video dimensions before starting.
        m_surfaceHolder.setFixedSize(m_videoWidth, m_videoHeight);
        m_mediaPlayer.start();
        
        sendMsg(MSGTYPE_START, "playVideo start");
    }

    
}
