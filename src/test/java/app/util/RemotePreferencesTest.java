/*
 * Tests RemotePreferences against a cache kept in Preferences: a data string of key=value lines
 * and a fetch time, under the "MyRemotePreferences13" keys. The first test reads a recent cache
 * and checks how the typed getters parse values and fall back to defaults. The second makes the
 * cache overdue, waits for the background download from the server started by Host, and checks
 * that the new data is stored and read on a later launch.
 */
package app.util;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alleto.boomballons.Host;

@RunWith(RobolectricTestRunner.class)
public class RemotePreferencesTest {
	private static final long DAY = 86400000L;
	private Preferences prefs;

	@Before
	public void setUp() {
		Preferences.clearInstance();
		prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Seeds the cache with data and moves its fetch time age milliseconds into the past before
	 * building the reader.
	 */
	private RemotePreferences cached(String data, long age) {
		prefs.putString("MyRemotePreferences13Data", data);
		prefs.putLong("MyRemotePreferences13", System.currentTimeMillis() - age);
		return new RemotePreferences("T", prefs, 1, false);
	}

	@Test
	public void cachedLinesAndDefaults() {
		// For the duplicate key n, the first line's 12 is kept. 9999999999 fits a long but not an
		// int, so getRemoteInt falls back to 7 while getRemoteLong reads it.
		RemotePreferences r = cached("!OK\nurl=a=b\nn=12\nn=13\nbad=x1\nbig=9999999999\noff=0\n!END", 2 * DAY);
		assertTrue("younger than the default 5 days: no download", Math.abs(prefs.getTimeSince("MyRemotePreferences13") - 2 * DAY) < 60000);
		assertNull("a value with '=' never matches", r.getRemoteValue("url"));
		assertEquals("d", r.getRemoteString("url", "d"));
		assertNull(r.getRemoteValue("!OK"));
		assertEquals("first match wins", 12, r.getRemoteInt("n", 0));
		assertEquals(7, r.getRemoteInt("bad", 7));
		assertEquals("too big for an int", 7, r.getRemoteInt("big", 7));
		assertEquals(9999999999L, r.getRemoteLong("big", 7));
		assertEquals(5L, r.getRemoteLong("missing", 5));
		// A boolean reads false for 0 and true for a nonzero number such as n=12; a non-number
		// gives the default.
		assertFalse(r.getRemoteBoolean("off", true));
		assertTrue(r.getRemoteBoolean("n", false));
		assertTrue("not a number: the default", r.getRemoteBoolean("bad", true));
		assertEquals("12", r.getRemoteString("n", "d"));
	}

	@Test
	public void downloadReplacesCacheWhenDue() throws Exception {
		Host.startServer();
		// the cached data shortens the refresh interval to 1 day, and the cache is 2 days old
		RemotePreferences r = cached("remotePrefsDTd=1\nytClassic=old", 2 * DAY);
		long mark = prefs.getTimeSince("MyRemotePreferences13");
		// Once the download has started, the stored fetch time reads 3 days back instead of 2.
		assertTrue("download started, retry marked 3 days back", Math.abs(mark - 3 * DAY) < 60000);
		for (int i = 0; i < 100 && "old".equals(r.getRemoteString("ytClassic", null)); i++) {
			Thread.sleep(100);
		}
		assertEquals("stubClassic", r.getRemoteString("ytClassic", null));
		// The downloaded data replaces the cache as a whole. remotePrefsDTd is no longer in it, so
		// the default 60 comes back.
		assertEquals(5, r.getRemoteInt("inGamPosObsDTs", 60));
		assertEquals(60, r.getRemoteInt("remotePrefsDTd", 60));
		String stored = prefs.getStringWithDefault("MyRemotePreferences13Data", "");
		assertTrue(stored, stored.startsWith("!OK\n") && stored.endsWith("\n!END"));
		assertTrue(prefs.getTimeSince("MyRemotePreferences13") < 60000);
		RemotePreferences later = new RemotePreferences("T", prefs, 2, false);
		assertEquals("a later launch reads the cache", "stubClassic", later.getRemoteString("ytClassic", null));
		assertTrue("and downloads nothing", prefs.getTimeSince("MyRemotePreferences13") < 60000);
	}
}
