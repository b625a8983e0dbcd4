/*
 * Checks WydMediaPlayer end to end with the helpers of PlayVideoExample: each test starts a fresh
 * game in setUp, plays a JSON request, drives the surface, clock and size by hand, and compares
 * the lines the stub queued for Lua. Because those helpers and the stub keep static state, a test
 * reads s_mediaPlayer for the newest player, and results are cleared before each test.
 */
package wyd.os.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wyd.example.PlayVideoExample.*;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.zhwyd.tank.R;

import wyd.stubs.ShadowWydExtenderBase;

@RunWith(RobolectricTestRunner.class)
public class WydMediaPlayerTest {
	/**
	 * The closing brace is left off so a test can append more keys before adding it; ASSET + "}"
	 * alone is a plain play.
	 */
	private static final String ASSET = "{\"videoPath\":\"assets/intro.mp4\"";
	private static final String TO_LUA = "callbackByMethodName 1234 playLocalVideo ";
	/**
	 * Expected lines as the stub prints them: peer address 1234, method name, then the JSON
	 * message; RetCode 2 marks the end, 3 a failure.
	 */
	private static final String FINISH = TO_LUA + "{\"RetCode\":\"2\",\"RetMsg\":\"playVideo finish\"}";
	private static final String FAILED = TO_LUA + "{\"RetCode\":\"3\",\"RetMsg\":\"playVideo failed\"}";
	
	private WydMediaPlayer player;
	
	@Before
	public void setUp() {
		ShadowWydExtenderBase.results.clear();
		player = startGame();
	}
	
	/**
	 * Runs playLocalVideo through showVideo; if no activity was started, openVideo gives null and
	 * this throws.
	 */
	private ActivityController<MediaPlayerAndroid> play(String json) {
		player.playLocalVideo(json);
		ActivityController<MediaPlayerAndroid> video = openVideo();
		showVideo(video.get());
		return video;
	}
	
	/**
	 * Results keep their arrival order, so the assertions also check that FAILED comes before
	 * FINISH.
	 */
	private List<String> finish(ActivityController<MediaPlayerAndroid> video) throws InterruptedException {
		finishVideo(video);
		List<String> results = new ArrayList<String>();
		ShadowWydExtenderBase.results.drainTo(results);
		return results;
	}
	
	private static boolean touch(ActivityController<MediaPlayerAndroid> video) {
		// Returns whether the activity consumed the down event, which happens even when touch does
		// not skip.
		return video.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}
	
	private static int skipButtonVisibility(ActivityController<MediaPlayerAndroid> video) {
		return video.get().findViewById(R.id.skipBtn).getVisibility();
	}
	
	@Test
	public void constructionHandsTheGameActivityOn() {
		assertEquals("1.0.0", player.getVersion());
		player.playLocalVideo("{\"videoPath\":\"/clip.mp4\"}");
		assertEquals(MediaPlayerAndroid.class.getName(),
				shadowOf(s_host).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void assetPlaysToTheEndAndOnlyFinishGoesToLua() throws Exception {
		ActivityController<MediaPlayerAndroid> video = play(ASSET + "}");
		assertTrue(s_mediaPlayer.isPlaying());
		runClock(CLIP_MS);
		// The start message only goes to the log; the final assertion shows FINISH is the only
		// line Lua gets.
		assertTrue(ShadowLog.getLogsForTag("WydMediaPlayer").stream()
				.anyMatch(log -> log.msg.contains("{\"RetCode\":\"1\",\"RetMsg\":\"playVideo start\"}")));
		assertTrue(video.get().isFinishing());
		assertEquals(List.of(FINISH), finish(video));
	}
	
	@Test
	public void fileSystemVideoPlaysToTheEnd() throws Exception {
		File clip = File.createTempFile("clip", ".mp4");
		clip.deleteOnExit();
		// Copying the asset to an absolute temp path checks a video read from the file system
		// rather than from assets.
		Files.copy(Paths.get("src/main/assets/intro.mp4"), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ActivityController<MediaPlayerAndroid> video = play("{\"videoPath\":\"" + clip.getPath() + "\"}");
		assertTrue(s_mediaPlayer.isPlaying());
		runClock(CLIP_MS);
		assertEquals(List.of(FINISH), finish(video));
	}
	
	@Test
	public void missingFileSendsFailedThenFinishAndIsNotRetried() throws Exception {
		ActivityController<MediaPlayerAndroid> video = play("{\"videoPath\":\"/no/such/clip.mp4\"}");
		MediaPlayer failed = s_mediaPlayer;
		assertTrue(video.get().isFinishing());
		// A second surfaceCreated after a failure must not make a new MediaPlayer, which
		// assertSame checks.
		createSurface(video.get());
		assertSame(failed, s_mediaPlayer);
		assertEquals(List.of(FAILED, FINISH), finish(video));
	}
	
	@Test
	public void failureIsClearedByTheNextPlay() throws Exception {
		ActivityController<MediaPlayerAndroid> missing = play("{\"videoPath\":\"assets/missing.mp4\"}");
		assertEquals(List.of(FAILED, FINISH), finish(missing));
		// A fresh play after the failure plays normally, so the failed state does not stick.
		play(ASSET + "}");
		assertTrue(s_mediaPlayer.isPlaying());
	}
	
	@Test
	public void byDefaultButtonSkipsAndTouchIsConsumedWithoutSkipping() throws Exception {
		ActivityController<MediaPlayerAndroid> video = play(ASSET + "}");
		// Without enableTouchSkip the touch is consumed, but the video keeps playing and the
		// activity stays open.
		assertTrue(touch(video));
		assertFalse(video.get().isFinishing());
		assertTrue(s_mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, skipButtonVisibility(video));
		video.get().findViewById(R.id.skipBtn).performClick();
		assertEquals(List.of(FINISH), finish(video));
	}
	
	@Test
	public void touchSkipFinishes() throws Exception {
		ActivityController<MediaPlayerAndroid> video = play(ASSET + ",\"enableTouchSkip\":\"1\"}");
		touch(video);
		assertEquals(List.of(FINISH), finish(video));
	}
	
	@Test
	public void anyNonZeroShowsTheButtonButOnlyOneEnablesTouchSkip() {
		// Value 2 shows the button but, unlike 1, does not make touch skip; 0 hides it and "true"
		// shows it.
		ActivityController<MediaPlayerAndroid> video = play(ASSET + ",\"showSkipButton\":\"2\",\"enableTouchSkip\":\"2\"}");
		assertEquals(View.VISIBLE, skipButtonVisibility(video));
		touch(video);
		assertFalse(video.get().isFinishing());
		assertEquals(View.INVISIBLE, skipButtonVisibility(play(ASSET + ",\"showSkipButton\":\"0\"}")));
		assertEquals(View.VISIBLE, skipButtonVisibility(play(ASSET + ",\"showSkipButton\":\"true\"}")));
	}
	
	@Test
	public void pauseReleasesThePlayerAndANewSurfacePlaysFromTheStart() {
		ActivityController<MediaPlayerAndroid> video = play(ASSET + "}");
		MediaPlayer first = s_mediaPlayer;
		runClock(CLIP_MS / 2);
		video.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		video.resume();
		showVideo(video.get());
		assertNotSame(first, s_mediaPlayer);
		assertTrue(s_mediaPlayer.isPlaying());
		assertEquals(0, s_mediaPlayer.getCurrentPosition());
	}
	
	@Test
	public void playbackStartsWhenTheSizeComesBeforeOnPrepared() {
		player.playLocalVideo(ASSET + "}");
		createSurface(openVideo().get());
		// The size arrives before prepare has been delivered, so playback waits until runClock(0)
		// delivers it.
		reportVideoSize();
		assertFalse(s_mediaPlayer.isPlaying());
		runClock(0);
		assertTrue(s_mediaPlayer.isPlaying());
	}
	
	@Test
	public void emptyPathStartsNothingButRegistersTheHandler() {
		for(String json : new String[] {"{\"videoPath\":\"\"}", "{}", "[]"}) {
			// msgHandler is cleared before each request, so the assertNotNull shows playLocalVideo
			// sets it even when it starts no activity; the requests are an empty path, no path and
			// a JSON array.
			MediaPlayerAndroid.registerHandler(null);
			player.playLocalVideo(json);
			assertNull(shadowOf(s_host).getNextStartedActivity());
			assertNotNull(ReflectionHelpers.getStaticField(MediaPlayerAndroid.class, "msgHandler"));
		}
	}
}
