package app.util;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alleto.boomballons.Host;

// Under Robolectric like every test that starts the servers' stand-in: one started outside the
// sandbox fails the TLS handshakes of the sandboxed tests that follow.
@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

	@Test
	public void bodyOn200AndNullOtherwise() {
		Host.startServer();
		HashMap<String, String> q = new HashMap<String, String>();
		q.put("g", "0");
		q.put("s", "10");
		assertTrue(new HttpRequester("http://gamestudio.example/games/boom/p.php", q).executeGet().matches("o;\\d+;6"));
		q.put("typ", "0");
		String page = new HttpRequester("http://scores.example/games/boom/boom.php", q).executeGet();
		assertTrue("lines joined by \\n, no trailing newline", page.startsWith("<html>") && page.contains("<ol>\n") && page.endsWith("</html>"));
		assertNull("404", new HttpRequester("http://scores.example/nothing", q).executeGet());
		assertNull("404", new HttpRequester("http://scores.example/nothing", q).executePost());
		assertNull("no connection", new HttpRequester("http://offline.example/", q).executeGet());
		assertNull("no connection", new HttpRequester("http://offline.example/", q).executePost());
	}
}
