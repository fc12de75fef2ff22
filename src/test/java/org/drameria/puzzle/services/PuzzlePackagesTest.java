/*
 * Robolectric tests of puzzle packages served by the local content server. Play on the main screen
 * leads to New Game, whose first tile opens More Puzzles; a package chosen there is scheduled,
 * downloaded by the services and recorded in the DatabaseHelper2 database. The helpers walk these
 * screens by tapping grid positions and wait for each screen to finish loading. stored reads a
 * package row back, and setNetwork fakes connectivity changes, so tests can cut the server, the
 * network or both and check how a download pauses, waits and resumes.
 */
package org.drameria.puzzle.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.aa.puzzle.cars.R;
import org.drameria.database.DatabaseHelper2;
import org.drameria.puzzle.ActMain;
import org.drameria.puzzle.ActPicsGrid;
import org.drameria.puzzle.Host;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.NewGameActivity;
import org.drameria.puzzle.PuzzleInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ContentServer;

/**
 * The package list, icons and package downloads from the content-server stand-in, driven from the
 * New Game and More Puzzles screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzlePackagesTest
{
	@After
	public void tearDown()
	{
		// Runs after every test, so the next one starts from Host.reset's state rather than from
		// this test's database rows or server.
		Host.reset();
	}

	// the first start with its services run, then Play: the New Game screen once loaded
	private static Activity openNewGame()
	{
		// The Play button is taken before the services run, from the activity that startMain
		// returns.
		View play = Host.startMain().findViewById(R.id.mainBtnPlay);
		Host.runServices();
		play.performClick();
		// nextActivity gives the screen Play started; click treats a null from it as nothing
		// opened.
		return loaded(Host.nextActivity());
	}

	private static Activity loaded(Activity activity)
	{
		View progress = activity.findViewById(R.id.InitAllPuzzlesProgressBar);
		// A screen without this bar yields null and counts as loaded at once; otherwise this waits
		// until the bar is hidden or gone.
		Host.idleUntil(() -> progress == null || progress.getVisibility() != View.VISIBLE);
		return activity;
	}

	private static GridView grid(Activity activity)
	{
		// Any activity that is not NewGameActivity is taken to be More Puzzles.
		return (GridView) activity.findViewById(activity instanceof NewGameActivity ? R.id.newGameGridView
				: R.id.morePuzzlesGridView);
	}

	private static View cell(Activity activity, int position)
	{
		// getChildAt counts only the visible children, so the adapter position is shifted by the
		// first visible one. For example, position 3 with first visible 1 gives child 2; a cell
		// scrolled out of view gives null.
		return grid(activity).getChildAt(position - grid(activity).getFirstVisiblePosition());
	}

	// taps a cell; returns the screen it opens, loaded, or null
	private static Activity click(Activity activity, int position)
	{
		// The item id passed is always 0.
		grid(activity).performItemClick(cell(activity, position), position, 0);
		Activity next = Host.nextActivity();
		return next == null ? null : loaded(next);
	}

	// the More tile, then "sea" (More Puzzles' second cell): New Game, with "sea" its fourth cell
	private static Activity scheduleSea(Activity newGame)
	{
		return click(click(newGame, 0), 1);
	}

	private static PuzzleInfo stored(String code)
	{
		MyApp app = Host.app();
		// A new helper is opened for each read and closed afterwards, so every call sees the rows
		// the services have written so far.
		SQLiteDatabase db = new DatabaseHelper2(app, app.getMorePuzzlesDataPath()).getReadableDatabase();
		PuzzleInfo info = DatabaseHelper2.queryPuzzleInfo(code, db);
		db.close();
		return info;
	}

	// what Android does when the network goes up or down
	private static void setNetwork(boolean up)
	{
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo())
		{
			// Every network entry gets the same state, then CONNECTIVITY_ACTION tells the app's
			// receivers, and one idle pass lets them run.
			shadowOf(info).setConnectionStatus(up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idleUntil(() -> true);
	}

	@Test
	public void morePuzzlesListsTheServerPackagesWithIconsAndNewGameCountsTheNewOnes() throws Exception
	{
		MyApp app = Host.app();
		Host.startServer();
		Activity newGame = openNewGame();
		TextView badge = (TextView) cell(newGame, 0).findViewById(R.id.newgameItemRemindTxt);
		// With nothing installed, all three served packages count as new. The later test, where
		// only "desert" is notinstall, shows 1.
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());

		Activity more = click(newGame, 0);
		// Three package cells plus the fixed cell at position 0, which is the only one left when
		// the network is down.
		assertEquals(4, grid(more).getCount());
		String[] codes = { "sea", "forest", "desert" };
		String[] names = { "Sea", "Forest", "Desert" };
		for (int i = 0; i < codes.length; i++)
		{
			String code = codes[i];
			View item = cell(more, i + 1);
			ImageView icon = (ImageView) item.findViewById(R.id.morePuzzlesPackageImg);
			// Icons arrive asynchronously, so this waits until the cell shows exactly the bitmap
			// cached under the package code.
			Host.idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) icon.getDrawable()).getBitmap() == app.bitmapCache.get(code));
			assertEquals(names[i], ((TextView) item.findViewById(R.id.packageNameTxt)).getText().toString());
			// Nothing is scheduled yet, so no cell shows a download bar.
			assertEquals(View.GONE, item.findViewById(R.id.morepuzzlesItemProgressBar).getVisibility());
		}
	}

	@Test
	public void aPackageScheduledOnMorePuzzlesDownloadsWithProgressAndBecomesPlayable() throws Exception
	{
		Host.startServer();
		Activity newGame = scheduleSea(openNewGame());
		// The state image marks "sea" as scheduled but not yet downloaded.
		assertEquals(View.VISIBLE, cell(newGame, 3).findViewById(R.id.newgameItemStateImg).getVisibility());

		Host.runServices();
		// the percentage the screen's receiver keeps for the cell's progress bar
		assertEquals(100, (int) ReflectionHelpers.getStaticField(NewGameActivity.class, "downloadPercent"));
		assertEquals("installed", stored("sea").installStatus);
		assertEquals(1, stored("sea").fileVersion);
		assertEquals(View.GONE, cell(newGame, 3).findViewById(R.id.newgameItemStateImg).getVisibility());
		Activity pictures = click(newGame, 3);
		assertTrue(pictures instanceof ActPicsGrid);
		// Opening an installed package also makes it the current package.
		assertEquals("sea", MyApp.getPackageCode());
	}

	@Test
	public void aDownloadCutByTheNetworkPausesAndResumesFromNewGame() throws Exception
	{
		MyApp app = Host.app();
		ContentServer server = Host.startServer();
		Activity newGame = scheduleSea(openNewGame());
		// the connection goes before the download
		server.stop();
		Host.runServices();
		// With the server gone but the network still up, the download is marked "pausing" and no
		// zip is left to open.
		assertEquals("pausing", stored("sea").installStatus);
		assertNull(app.openZipFile("sea"));
		// a tap on the paused package opens nothing and schedules it again
		assertNull(click(newGame, 3));
		Host.startServer();
		// Once a server is back, the services finish the download that the tap rescheduled.
		Host.runServices();
		assertEquals("installed", stored("sea").installStatus);
		assertNotNull(app.openZipFile("sea"));
	}

	@Test
	public void aDownloadCutByLosingTheNetworkStartsAgainWhenTheNetworkIsBack() throws Exception
	{
		MyApp app = Host.app();
		ContentServer server = Host.startServer();
		Activity newGame = scheduleSea(openNewGame());
		server.stop();
		setNetwork(false);
		Host.runServices();
		// When the network itself is down, the row stays "downloading" instead of "pausing".
		assertEquals("downloading", stored("sea").installStatus);
		assertNull(app.openZipFile("sea"));

		Host.startServer(server.port());
		// The connectivity broadcast alone is expected to restart the download, with no tap
		// needed.
		setNetwork(true);
		Host.runServices();
		assertEquals("installed", stored("sea").installStatus);
		assertTrue(click(newGame, 3) instanceof ActPicsGrid);
		assertEquals("sea", MyApp.getPackageCode());
	}

	@Test
	public void theListKeepsAPackageInstalledAtItsVersionAndMarksAnOlderOne() throws Exception
	{
		// installed before: "sea" at the list's version, "forest" at an older one
		MyApp app = Host.app();
		SQLiteDatabase db = new DatabaseHelper2(app, app.getMorePuzzlesDataPath()).getWritableDatabase();
		String[] codes = { "sea", "forest" };
		for (int i = 0; i < codes.length; i++)
		{
			PuzzleInfo info = new PuzzleInfo();
			info.code = codes[i];
			info.name = codes[i];
			info.order = i + 1;
			// i = 0 stores "sea" at version 1, and i = 1 stores "forest" at version 0.
			info.version = 1 - i;
			info.fileVersion = 1 - i;
			info.iconUrl = codes[i] + ".png";
			info.packageUrl = codes[i] + ".zip";
			info.iconStatus = "oldversion";
			info.installStatus = "installed";
			DatabaseHelper2.insertPuzzleInfo(info, db);
		}
		db.close();
		Host.startServer();
		Activity newGame = openNewGame();
		assertEquals("installed", stored("sea").installStatus);
		// "forest" was stored as installed, but its older version turns it into "oldversion".
		// "desert", never stored, comes out "notinstall".
		assertEquals("oldversion", stored("forest").installStatus);
		assertEquals("notinstall", stored("desert").installStatus);
		// Only one package now counts as new, against 3 when nothing is installed.
		assertEquals("1", ((TextView) cell(newGame, 0).findViewById(R.id.newgameItemRemindTxt)).getText().toString());

		Activity more = click(newGame, 0);
		assertEquals(View.GONE, cell(more, 1).findViewById(R.id.morepuzzlesItemUpdateImg).getVisibility());
		// Only the outdated "forest" cell (position 2) shows the update mark.
		assertEquals(View.VISIBLE, cell(more, 2).findViewById(R.id.morepuzzlesItemUpdateImg).getVisibility());
	}

	@Test
	public void theScreensHearWhenTheNetworkGoesAndTheListIsReadWhenItComes() throws Exception
	{
		Host.startServer();
		setNetwork(false);
		Activity more = click(openNewGame(), 0);
		// With the network down, More Puzzles lists only its fixed cell.
		assertEquals(1, grid(more).getCount());

		setNetwork(true);
		Host.runServices();
		// The open screen fills in the served packages without being reopened.
		assertEquals(4, grid(more).getCount());
		// Losing the network while More Puzzles is open shows the service's message.
		setNetwork(false);
		// More Puzzles shows the service's message
		assertEquals("The network is not available.", ShadowToast.getTextOfLatestToast());
	}
}
