/*
 * Covers the More Puzzles screen, reached from the New Game grid's first tile. NewGameTest's
 * helpers seed package rows and files, more() opens the screen and waits for its list, and cell
 * reads a tile's view holder. A tap on a downloaded, not-installed package schedules its install
 * and returns to the New Game screen, where the tile shows its state.
 */
package org.drameria.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import org.aa.puzzle.cars.R;
import org.drameria.puzzle.services.UpdatePuzzlesXmlService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MorePuzzlesTest
{
	@After
	public void tearDown()
	{
		Host.reset();
	}

	/** The More tile of the New Game screen: More Puzzles once its list is loaded. */
	static MorePuzzlesActivity more(NewGameActivity newGame)
	{
		// Position 0 of the New Game grid is the More tile.
		NewGameTest.tap(NewGameTest.grid(newGame), 0);
		MorePuzzlesActivity activity = (MorePuzzlesActivity) Host.nextActivity();
		GridView grid = activity.findViewById(R.id.morePuzzlesGridView);
		// The wait requires every position to have a child view, so cell can read any position by
		// child index.
		Host.idleUntil(() -> activity.progress.getVisibility() != View.VISIBLE
				&& grid.getChildCount() == grid.getCount());
		return activity;
	}

	static MorePuzzlesViewHolder cell(GridView grid, int position)
	{
		// The view holder is kept as the cell view's tag; child index and position agree only
		// while all cells are laid out without scrolling.
		return (MorePuzzlesViewHolder) grid.getChildAt(position).getTag();
	}

	/** Job 5. */
	@Test
	public void listsEveryPackageAndTapSchedulesOneForTheNewGameScreen() throws Exception
	{
		ActMain main = NewGameTest.start();
		// Together with the built-in "cars" these give four entries, listed by order; each name is
		// the code upper-cased by add.
		NewGameTest.add("sea", 1, "sea.zip", "downloaded", "notinstall", true);
		NewGameTest.add("forest", 2, "forest.zip", "downloaded", "oldversion", true);
		NewGameTest.add("desert", 3, "desert.zip", "oldversion", "notinstall", false);
		UpdatePuzzlesXmlService.newPackageCount = 2;
		MorePuzzlesActivity activity = more(NewGameTest.play(main));
		GridView grid = activity.findViewById(R.id.morePuzzlesGridView);

		// Opening the screen clears the new-package count.
		assertEquals(0, UpdatePuzzlesXmlService.newPackageCount);
		assertEquals(4, grid.getCount());
		String[] names = { "Cars", "SEA", "FOREST", "DESERT" };
		for (int i = 0; i < names.length; i++)
		{
			assertEquals(names[i], cell(grid, i).nameText.getText().toString());
		}
		MorePuzzlesViewHolder sea = cell(grid, 1);
		// Waits until the loading drawable is replaced by the real icon, which for a downloaded
		// icon is drawn at full alpha.
		Host.idleUntil(() -> !(sea.packageImg.getDrawable() instanceof ThumbnailLoaderDrawable));
		assertEquals(255, sea.packageImg.getImageAlpha());
		assertEquals(View.GONE, sea.updateImg.getVisibility());
		// forest's "oldversion" install status shows the update badge, and desert's "oldversion"
		// icon with no files shows a progress bar.
		assertEquals(View.VISIBLE, cell(grid, 2).updateImg.getVisibility());
		assertEquals(View.VISIBLE, cell(grid, 3).progressBar.getVisibility());

		// installed, or its icon not there yet: nothing to schedule
		NewGameTest.tap(grid, 0);
		NewGameTest.tap(grid, 3);
		// peek leaves the record in place, so any start by these two taps would be seen.
		assertNull(shadowOf(Host.app()).peekNextStartedActivity());

		NewGameTest.tap(grid, 1);
		assertEquals("scheduled", NewGameTest.row("sea").installStatus);
		assertTrue(activity.isFinishing());
		// sea becomes position 3 of the New Game grid, after More, Custom and "cars", and its
		// state image shows the schedule.
		NewGameActivity newGame = NewGameTest.loaded((NewGameActivity) Host.nextActivity());
		assertEquals(View.VISIBLE, NewGameTest.cell(newGame, 3).stateImg.getVisibility());
	}

	/** Job 6. */
	@Test
	public void backGoesFromMorePuzzlesToNewGameToTheMenu()
	{
		NewGameActivity newGame = NewGameTest.play(NewGameTest.start());
		MorePuzzlesActivity more = more(newGame);

		// Each Back finishes its screen and starts the one before it, ending at a menu whose play
		// button is shown.
		more.onBackPressed();
		assertTrue(more.isFinishing());
		NewGameActivity back = (NewGameActivity) Host.nextActivity();
		back.onBackPressed();
		assertTrue(back.isFinishing());
		Activity menu = Host.nextActivity();
		assertTrue(menu instanceof ActMain);
		assertTrue(((ActMain) menu).playButton.isShown());
	}
}
