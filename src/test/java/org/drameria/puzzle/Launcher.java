/*
 * Holds one end-to-end start test that is run for its screenshot rather than for assertions.
 */
package org.drameria.puzzle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric creates MyApp from the manifest; this launches the launcher activity,
 * lets the first-run install finish, runs the services the app starts against the content-server
 * stand-in, and saves the screen it ends on as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@After
	public void tearDown()
	{
		Host.reset();
	}

	@Test
	public void start() throws Exception
	{
		// The server is started before the menu, so the services the menu starts fetch from it
		// when runServices drives them.
		Host.startServer();
		ActMain main = Host.startMain();
		Host.runServices();
		System.out.println("screen: " + Host.screenshot(main, "start.png").getAbsolutePath());
	}
}
