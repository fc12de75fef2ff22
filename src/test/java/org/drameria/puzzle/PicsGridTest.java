/*
 * Builds a package of 30 pictures by copying the built-in pictures into a new zip and making it
 * current, records one level as finished, then opens the picture grid. It checks where the grid
 * scrolls, which pictures are dimmed, and that tapping a cell opens the preview at the right
 * level. tearDown calls Host.reset after each test.
 */
package org.drameria.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicsGridTest
{
	@After
	public void tearDown()
	{
		Host.reset();
	}

	/** A package of 30 pictures (the built-in ones over and over) becomes current. */
	private static void installBigPackage(MyApp app) throws Exception
	{
		ZipFile cars = app.openZipFile("cars");
		// The built-in entries are copied into a list so they can be picked by index while the new
		// zip is written.
		ArrayList<ZipEntry> pics = new ArrayList<>(app.getZipEntries());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(app.getPuzzleFile("big"))))
		{
			for (int i = 0; i < 30; i++)
			{
				// The entries are named pics/00.jpg to pics/29.jpg, always two digits wide.
				out.putNextEntry(new ZipEntry(String.format("pics/%02d.jpg", i)));
				// Cycles through the built-in pictures. With three of them, entry 4 reuses picture
				// 4 % 3 = 1.
				try (InputStream in = cars.getInputStream(pics.get(i % pics.size())))
				{
					in.transferTo(out);
				}
			}
		}
		MyApp.setPackageCode("big");
	}

	@Test
	public void showsThePicturesNearTheNextLevelDimsThoseAfterItAndATapOpensThePreview() throws Exception
	{
		MyApp app = Play.install();
		installBigPackage(app);
		// Picture index 14 is finished, so index 15 is the next level: it is shown at full alpha,
		// and 16, which comes after it, is dimmed to 100.
		Play.finished(14, 40, 20);

		ActPicsGrid grid = Robolectric.buildActivity(ActPicsGrid.class).setup().get();
		// The scroll position is read only once all 30 items are in the adapter and no layout is
		// pending.
		Host.idleUntil(() -> grid.gridView.getCount() == 30 && !grid.gridView.isLayoutRequested());

		// the next level is 15: the grid is scrolled to show it a row below the top
		assertEquals(12, grid.gridView.getFirstVisiblePosition());
		// The thumbnail is set after layout, so its alpha is checked only once a drawable is
		// present.
		Host.idleUntil(() -> image(grid, 15).getDrawable() != null);
		assertEquals(255, image(grid, 15).getImageAlpha());
		assertEquals(100, image(grid, 16).getImageAlpha());

		// The click goes to the cell FrameLayout that holds the image, not to the image itself.
		assertTrue(((FrameLayout) image(grid, 16).getParent()).performClick());
		// Levels are shown one-based: position 16 reads "17/30".
		assertEquals("17/30", ((ActPreview) Host.nextActivity()).levelText.getText().toString());
	}

	private static ImageView image(ActPicsGrid grid, int position)
	{
		// getChildAt counts only the visible children, so the position is offset by the first
		// visible one. For example, 15 - 12 gives child 3.
		FrameLayout cell = (FrameLayout) grid.gridView.getChildAt(position - grid.gridView.getFirstVisiblePosition());
		return (ImageView) cell.getChildAt(0);
	}
}
