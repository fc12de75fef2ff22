/*
 * Checks that the first start of the main menu shows its buttons, hides the progress layout, and
 * has written the built-in package to storage as cars.cyp and as the puzzle file for "cars".
 */
package org.drameria.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@After
	public void tearDown()
	{
		Host.reset();
	}

	@Test
	public void firstStartInstallsTheBuiltInPackageAndShowsTheMenu()
	{
		MyApp app = Host.app();
		ActMain main = Host.startMain();

		assertEquals(View.VISIBLE, main.continueButton.getVisibility());
		assertEquals(View.VISIBLE, main.settingsButton.getVisibility());
		assertEquals(View.GONE, main.progressLayout.getVisibility());
		assertTrue(new File(app.getStorageDirPath() + "cars.cyp").isFile());
		assertTrue(app.getPuzzleFile("cars").isFile());
	}
}
