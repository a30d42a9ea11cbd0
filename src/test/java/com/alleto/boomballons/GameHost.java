package com.alleto.boomballons;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game's start: runs MainActivity in its host with the servers' stand-in, plays the script
 * given in -Dscript and saves every frame and dialog as a PNG in target/screens/.
 * mvn test -Dtest=GameHost -Dscript="until GameModeMenu; wait 1500; press buttonOk; wait 1000"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.FrameSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameHost {

	@Test
	public void play() {
		Host.startServer();
		File screens = new File("target/screens");
		if (screens.isDirectory()) {
			for (File f : screens.listFiles()) {
				f.delete();
			}
		}
		Host host = new Host(screens);
		host.run(System.getProperty("script", "wait 9000"));
		host.finish();
	}
}
