/*
 * Plain JUnit tests of VideoController and VideoOptions, without Robolectric. The first captures
 * System.out to see what a lifecycle callback prints when the remote controller calls it, then
 * reads the flags a VideoOptionsParcel carries. The second records each callback the controller
 * hands to a remote controller and drives the wrapped callbacks.
 */
package app.video;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.client.VideoLifecycleCallbacksWrapper;
import app.client.VideoOptionsParcel;

public class VideoControllerTest {

	/** The README's "video library" example, as written there. */
	@Test
	public void readmeExample() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The original stream is restored in finally, so a failing step does not leave System.out
		// captured for later tests.
		System.setOut(new PrintStream(printed, true));
		boolean muted;
		VideoOptions options;
		try {
			VideoController controller = new VideoController();
			controller.setLifecycleCallback(new VideoController.VideoLifecycleCallbacks() {
				@Override public void onVideoEnd() { System.out.println("ended"); }
			});
			controller.setRemoteController(callbacks -> callbacks.onVideoEnd());   // prints "ended"
			// The parcel's first boolean feeds getStartMuted, and its second feeds
			// getCustomControlsRequested and getCustomControlsRequestedFlag.
			options = new VideoOptions(new VideoOptionsParcel(true, false, false));
			muted = options.getStartMuted();                               // true
		} finally {
			System.setOut(out);
		}
		assertEquals("ended", printed.toString().trim());
		assertTrue(muted);
		assertFalse(options.getCustomControlsRequested());
		VideoOptions other = new VideoOptions(new VideoOptionsParcel(false, true, false));
		assertFalse(other.getStartMuted());
		assertTrue(other.getCustomControlsRequested());
		assertTrue(other.getCustomControlsRequestedFlag());
	}

	/** A callback set later goes to the remote side at once, wrapped; null clears it there but is not handed to a new controller. */
	@Test
	public void callbacksFollowTheRemoteController() throws Exception {
		final List<VideoLifecycleCallbacksWrapper> got = new ArrayList<VideoLifecycleCallbacksWrapper>();
		final List<String> events = new ArrayList<String>();
		VideoController controller = new VideoController();
		// got::add acts as the remote controller, so got's size counts how many times a callback
		// was handed over.
		controller.setRemoteController(got::add);
		assertTrue("no callback yet: nothing handed over", got.isEmpty());
		controller.setLifecycleCallback(new VideoController.VideoLifecycleCallbacks() {
			@Override public void onVideoStart() { events.add("start"); }
			@Override public void onVideoPlay() { events.add("play"); }
			@Override public void onVideoPause() { events.add("pause"); }
			@Override public void onVideoEnd() { events.add("end"); }
			@Override public void onVideoMute(boolean m) { events.add("mute " + m); }
		});
		// Each call on the wrapper reaches the matching method of the callback set just before, in
		// the same order.
		got.get(0).onVideoStart();
		got.get(0).onVideoPlay();
		got.get(0).onVideoPause();
		got.get(0).onVideoEnd();
		got.get(0).onVideoMute(true);
		assertEquals("[start, play, pause, end, mute true]", events.toString());
		// Clearing the callback hands null to the current remote controller. Setting a remote
		// controller afterwards hands nothing over, so the size stays 2.
		controller.setLifecycleCallback(null);
		assertEquals(2, got.size());
		assertNull(got.get(1));
		controller.setRemoteController(got::add);
		assertEquals(2, got.size());
	}
}
