/*
 * Runs one video play end to end in a fixed order: startGame, playLocalVideo, openVideo,
 * showVideo, runClock, finishVideo. startGame fills the static fields s_host, s_glSurfaceView and
 * s_mediaPlayer, which the other helpers read and which WydMediaPlayerTest imports to run the same
 * steps one at a time. Work posted to the main looper runs only when runClock or finishVideo idles
 * it, and finishVideo then waits on the GL view's queue.
 */
package wyd.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import com.zhwyd.tank.R;

import wyd.adapter.WydExtenderBase;
import wyd.os.media.MediaPlayerAndroid;
import wyd.os.media.WydMediaPlayer;

/**
 * Does the native game's part under Robolectric: hands its activity and GL view to the plug-in,
 * constructs WydMediaPlayer and plays the video named by -Djson, then does what the device would
 * until the player's activity has finished. Results are printed by the game's stand-in,
 * wyd.stubs.ShadowWydExtenderBase.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoExample {
	/**
	 * Passed to WydMediaPlayer as its C++ peer address; the stub prints it in every callback line,
	 * which is why the tests expect 1234 there.
	 */
	public static final long CPP_OBJ_ADDR = 1234;
	// The placeholder clip src/main/assets/intro.mp4: 2 s of 320x180.
	public static final int CLIP_MS = 2000;
	public static final int VIDEO_WIDTH = 320;
	public static final int VIDEO_HEIGHT = 180;
	
	public static Activity s_host;
	public static GLSurfaceView s_glSurfaceView;
	/**
	 * Set by the create listener in startGame, so it always holds the most recently created
	 * MediaPlayer; a new player after a pause shows up here as a different object.
	 */
	public static MediaPlayer s_mediaPlayer;
	
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		WydMediaPlayer player = startGame();
		System.out.println("getVersion: " + player.getVersion());
		player.playLocalVideo(System.getProperty("json", "{\"videoPath\":\"assets/intro.mp4\"}"));
		
		ActivityController<MediaPlayerAndroid> video = openVideo();
		// Null when playLocalVideo started no activity, as with an empty videoPath in the tests.
		if(video == null) {
			System.out.println("no video started");
			return;
		}
		showVideo(video.get());
		runClock(CLIP_MS);
		finishVideo(video);
		System.out.println("video activity finished: " + video.get().isFinishing());
	}
	
	/** The game's start-up: its activity and GL view handed in, then the extender constructed. */
	public static WydMediaPlayer startGame() {
		s_host = Robolectric.buildActivity(Activity.class).setup().get();
		s_glSurfaceView = new GLSurfaceView(s_host);
		// The renderer draws nothing; it is set only so the view has a GL thread for queueEvent,
		// which runOnGLThread and finishVideo use.
		s_glSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
			public void onSurfaceChanged(GL10 gl, int width, int height) {}
			public void onDrawFrame(GL10 gl) {}
		});
		WydExtenderBase.setActivity(s_host);
		WydExtenderBase.setGLSurfaceView(s_glSurfaceView);
		
		// Robolectric's MediaPlayer plays any source for the clip's length.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> s_mediaPlayer = mediaPlayer);
		return new WydMediaPlayer(CPP_OBJ_ADDR);
	}
	
	/** Builds the activity that playLocalVideo started, or returns null when none was. */
	public static ActivityController<MediaPlayerAndroid> openVideo() {
		// getNextStartedActivity removes the intent it returns, so a second call gives null until
		// another activity is started.
		Intent intent = shadowOf(s_host).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(MediaPlayerAndroid.class, intent).setup();
	}
	
	/**
	 * The fake holder never calls its callbacks itself, so surfaceCreated is sent to each
	 * registered one here, as the system would once the surface is ready.
	 */
	public static void createSurface(Activity video) {
		SurfaceView surfaceView = video.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}
	
	/**
	 * idleFor moves the main looper's clock forward by ms and runs every task due by then; 0 runs
	 * only what is already due.
	 */
	public static void runClock(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}
	
	/** Creates the surface, lets onPrepared arrive, then reports the size. */
	public static void showVideo(Activity video) {
		createSurface(video);
		runClock(0);
		reportVideoSize();
	}
	
	/** Reports the size to the player's size listener as the media framework does. */
	public static void reportVideoSize() {
		MediaPlayer.OnVideoSizeChangedListener listener =
				ReflectionHelpers.getField(s_mediaPlayer, "mOnVideoSizeChangedListener");
		if(listener != null) {
			listener.onVideoSizeChanged(s_mediaPlayer, VIDEO_WIDTH, VIDEO_HEIGHT);
		}
	}
	
	/** Destroys the activity once it has finished and waits until the GL thread ran all results. */
	public static void finishVideo(ActivityController<MediaPlayerAndroid> video) throws InterruptedException {
		// Runs pending main-thread work first, so isFinishing reflects any finish() still queued.
		shadowOf(Looper.getMainLooper()).idle();
		if(video.get().isFinishing()) {
			video.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		// The GL thread runs queued events in order, so the countdown happens only after every
		// result queued before it; after 10 s await returns anyway.
		s_glSurfaceView.queueEvent(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}
}
