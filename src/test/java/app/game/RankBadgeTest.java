/*
 * Tests RankBadge, which reads rank replies of the form "o;RANK;SECONDS" and sends scores at most
 * once per interval. Private fields and parseReply are reached through reflection. Each badge is
 * built on remote preferences seeded, with a fetch time of now, into a newly obtained Preferences
 * instance.
 */
package app.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alleto.boomballons.Host;

import app.util.Preferences;
import app.util.RemotePreferences;

@RunWith(RobolectricTestRunner.class)
public class RankBadgeTest {

	private static RankBadge badge(String remote) {
		Preferences.clearInstance();
		Preferences prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
		// Writes the remote data string and marks it as fetched now, so RemotePreferences reads
		// this string as its cache.
		prefs.putString("MyRemotePreferences13Data", remote);
		prefs.putLong("MyRemotePreferences13", System.currentTimeMillis());
		return new RankBadge(new RemotePreferences("T", prefs, 0, false), RuntimeEnvironment.getApplication());
	}

	private static Object get(RankBadge b, String name) throws Exception {
		Field f = RankBadge.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(b);
	}

	@Test
	public void replies() throws Exception {
		RankBadge b = badge("");
		assertEquals(60L, get(b, "intervalSeconds"));
		Method parse = RankBadge.class.getDeclaredMethod("parseReply", String.class);
		parse.setAccessible(true);
		// A valid reply sets the rank and starts the countdown. Its 30 seconds is raised to the
		// floor of 60.
		parse.invoke(b, "o;4;30");
		assertEquals(4, b.rank);
		assertTrue(b.isCountingDown());
		assertEquals("never below 60 s", 60L, get(b, "intervalSeconds"));
		parse.invoke(b, "o;7;120");
		assertEquals(120L, get(b, "intervalSeconds"));
		// Each malformed reply hides the badge: a wrong tag, non-numbers, too few fields or too
		// many. It keeps the rank 7 and interval 120 set by the good reply just before it.
		for (String bad : new String[] { "x;1;2", "o;a;b", "o;5", "o;5;6;7" }) {
			parse.invoke(b, "o;7;120");
			parse.invoke(b, bad);
			assertFalse(bad + " hides the badge", b.isCountingDown());
			assertEquals(bad, 7, b.rank);
			assertEquals(bad, 120L, get(b, "intervalSeconds"));
		}
	}

	@Test
	public void requests() throws Exception {
		Host.startServer();
		// The remote value sets the interval to 5 seconds. A score of 9 sends nothing, so
		// lastSubmitTime stays 0.
		RankBadge b = badge("inGamPosObsDTs=5");
		assertEquals(5L, get(b, "intervalSeconds"));
		b.submitScore(9, 0);
		Thread.sleep(1000);
		assertEquals("below 10 nothing is sent", 0L, get(b, "lastSubmitTime"));
		b.submitScore(10, 0);
		// Polls for up to 5 s until the server's reply starts the countdown.
		for (int i = 0; i < 50 && !b.isCountingDown(); i++) {
			Thread.sleep(100);
		}
		assertTrue(b.isCountingDown());
		assertTrue(b.rank >= 1);
		Thread.sleep(300);
		Object sent = get(b, "lastSubmitTime");
		// A score sent within the interval leaves lastSubmitTime unchanged.
		b.submitScore(20, 0);
		Thread.sleep(1000);
		assertEquals("within the interval nothing is sent", sent, get(b, "lastSubmitTime"));
	}
}
