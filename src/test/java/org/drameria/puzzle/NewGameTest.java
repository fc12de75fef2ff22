/*
 * Covers the New Game grid. start() brings the menu up after the built-in "cars" install, and
 * add() writes a package row into the more-puzzles database, optionally copying "cars" files under
 * the new code. play() opens the screen and waits for the grid; tap, longPress and items drive a
 * cell and its options dialog; row reads the stored state back. Grid positions are 0 for More, 1
 * for Custom, then installed packages by order, "cars" first. started() drains the recorded
 * service starts, so each check sees only starts made since the previous call.
 */
package org.drameria.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.aa.puzzle.cars.R;
import org.drameria.database.DatabaseHelper2;
import org.drameria.database.ScoreDbHelper;
import org.drameria.puzzle.services.DownloadIconService;
import org.drameria.puzzle.services.DownloadZipReceiver;
import org.drameria.puzzle.services.DownloadZipService;
import org.drameria.puzzle.services.NetworkAvailableReceiver;
import org.drameria.puzzle.services.UpdatePuzzlesXmlService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest
{
	@After
	public void tearDown()
	{
		Host.reset();
	}

	/** The first start (built-in "cars" installed), then the packages the data helpers record. */
	static ActMain start()
	{
		return Host.startMain();
	}

	/**
	 * With files set, the ".cyp" file is always copied from "cars", but the puzzle file only when
	 * the status is not "notinstall", so a not-installed package has just the former.
	 */
	static void add(String code, int order, String url, String iconStatus, String installStatus, boolean files)
			throws Exception
	{
		MyApp app = Host.app();
		PuzzleInfo p = new PuzzleInfo();
		p.code = code;
		p.name = code.toUpperCase();
		p.order = order;
		p.version = 1;
		p.fileVersion = 1;
		p.iconUrl = code + ".png";
		p.packageUrl = url;
		p.iconStatus = iconStatus;
		p.installStatus = installStatus;
		SQLiteDatabase db = new DatabaseHelper2(app, app.getMorePuzzlesDataPath()).getWritableDatabase();
		DatabaseHelper2.insertPuzzleInfo(p, db);
		db.close();
		if (files)
		{
			String dir = app.getStorageDirPath();
			copy(new File(dir + "cars.cyp"), new File(dir + code + ".cyp"));
			if (!installStatus.equals("notinstall"))
			{
				copy(app.getPuzzleFile("cars"), app.getPuzzleFile(code));
			}
		}
	}

	static void copy(File from, File to) throws Exception
	{
		// Replaces an existing target, so re-adding a code does not fail.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static PuzzleInfo row(String code)
	{
		MyApp app = Host.app();
		// Opens a new connection on each call, so it reads whatever the app has stored by then.
		SQLiteDatabase db = new DatabaseHelper2(app, app.getMorePuzzlesDataPath()).getReadableDatabase();
		PuzzleInfo p = DatabaseHelper2.queryPuzzleInfo(code, db);
		db.close();
		return p;
	}

	/** Play on the main menu: the New Game screen once its list is loaded. */
	static NewGameActivity play(ActMain main)
	{
		main.playButton.performClick();
		return loaded((NewGameActivity) Host.nextActivity());
	}

	static NewGameActivity loaded(NewGameActivity activity)
	{
		// Waits until the progress bar is gone and every position has a child view, so cell can
		// read any tile.
		Host.idleUntil(() -> activity.progressBar.getVisibility() != View.VISIBLE
				&& grid(activity).getChildCount() == grid(activity).getCount());
		return activity;
	}

	static GridView grid(NewGameActivity activity)
	{
		return activity.findViewById(R.id.newGameGridView);
	}

	static NewGameViewHolder cell(NewGameActivity activity, int position)
	{
		return (NewGameViewHolder) grid(activity).getChildAt(position).getTag();
	}

	static void tap(GridView grid, int position)
	{
		// Goes through the grid's item-click listener with the real child view, then turns the
		// looper once.
		grid.performItemClick(grid.getChildAt(position), position, 0);
		Host.idleUntil(() -> true);
	}

	static AlertDialog longPress(NewGameActivity activity, int position)
	{
		GridView grid = grid(activity);
		// Calls the long-click listener directly and returns the latest dialog, which is the
		// options dialog whenever the listener shows one.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String items(AlertDialog dialog)
	{
		// The item labels are joined with commas, so a test compares the whole menu as one string.
		return String.join(",", shadowOf(dialog).getItems());
	}

	/** Whether the app started a service of this class since the last call (which forgets them). */
	static boolean started(Class<?> cls)
	{
		boolean found = false;
		Intent intent;
		while ((intent = shadowOf(Host.app()).getNextStartedService()) != null)
		{
			// The loop keeps draining after a match, so every recorded start is consumed; passing
			// Object.class is used only to drain, since no component has that name.
			found |= intent.getComponent().getClassName().equals(cls.getName());
		}
		return found;
	}

	/** Job 1: More tile with its badge, Custom tile, packages not "notinstall", last played framed. */
	@Test
	public void gridShowsMoreCustomAndPackagesBuiltInFirst() throws Exception
	{
		ActMain main = start();
		add("sea", 1, "sea.zip", "downloaded", "installed", true);
		add("desert", 3, "desert.zip", "downloaded", "pausing", true);
		add("forest", 2, "forest.zip", "downloaded", "notinstall", true);
		AppProperties.properties.setProperty("lastplay.package.code", "sea");
		UpdatePuzzlesXmlService.newPackageCount = 2;
		NewGameActivity activity = play(main);

		// Five cells: More, Custom, "cars", sea and desert; forest is left out because it is
		// "notinstall".
		assertEquals(5, grid(activity).getCount());
		assertEquals(View.VISIBLE, cell(activity, 0).remindTxt.getVisibility());
		// The More tile's badge shows the new-package count of 2.
		assertEquals("2", cell(activity, 0).remindTxt.getText().toString());
		String[] codes = { "cars", "sea", "desert" };
		for (int i = 0; i < codes.length; i++)
		{
			NewGameViewHolder holder = cell(activity, i + 2);
			Host.idleUntil(() -> !(holder.packageImg.getDrawable() instanceof AsyncBitmapDrawable));
			// Each icon must be the very bitmap cached under its package code, not a copy.
			assertSame(Host.app().bitmapCache.get(codes[i]), ((BitmapDrawable) holder.packageImg.getDrawable()).getBitmap());
		}
		// last played framed, not installed dimmed
		assertTrue(cell(activity, 3).packageImg.getPaddingLeft() > 0);
		assertEquals(0, cell(activity, 2).packageImg.getPaddingLeft());
		assertEquals(255, cell(activity, 2).packageImg.getImageAlpha());
		assertEquals(100, cell(activity, 4).packageImg.getImageAlpha());
	}

	/** Job 2. */
	@Test
	public void tapInstalledPackageOpensItsPictures()
	{
		NewGameActivity activity = play(start());
		// Position 2 is "cars", the installed built-in package.
		tap(grid(activity), 2);

		assertEquals("cars", MyApp.getPackageCode());
		assertTrue(Host.nextActivity() instanceof ActPicsGrid);
		assertTrue(activity.isFinishing());
	}

	/** The stored changes playPackage and loadIcon make when a package's files are gone. */
	@Test
	public void missingIconAndZipAreFetchedAgain() throws Exception
	{
		ActMain main = start();
		// The row claims an installed package with a downloaded icon, but no files were copied.
		add("sea", 1, "sea.zip", "downloaded", "installed", false);
		NewGameActivity activity = play(main);
		// Because the icon is missing, its status drops to "oldversion" and the icon download
		// service is started.
		Host.idleUntil(() -> "oldversion".equals(row("sea").iconStatus));
		assertTrue(started(DownloadIconService.class));

		tap(grid(activity), 3);
		// Because the zip is missing, tapping sea schedules the download instead of opening the
		// package, and the screen stays open.
		assertEquals("scheduled", row("sea").installStatus);
		assertTrue(started(DownloadZipService.class));
		assertFalse(activity.isFinishing());
	}

	/** A message still queued for a screen that is gone (its weak reference is empty) is dropped. */
	@Test
	public void messagesLeftForAScreenThatIsGoneAreDropped()
	{
		// Each handler is built with null as its screen, so every message kind from 1 to 4 meets
		// an empty reference; the test passes if none of them throws.
		Handler[] handlers = { new NewGameHandler(null), new MorePuzzlesHandler(null), new PiecesHandler(null),
				new ActMainHandler(null), new SettingsHandler(null) };
		for (Handler handler : handlers)
		{
			for (int what = 1; what <= 4; what++)
			{
				handler.handleMessage(Message.obtain(handler, what));
			}
		}
	}

	/** Job 3, Delete; the last played package is forgotten. */
	@Test
	public void deleteAsksThenRemovesPackageScoresFileAndLastPlayed() throws Exception
	{
		ActMain main = start();
		add("sea", 1, "sea.zip", "downloaded", "installed", true);
		AppProperties.properties.setProperty("lastplay.package.code", "sea");
		MyApp app = Host.app();
		// The score connection stays open for the whole test, so the check after deletion reads
		// through it.
		SQLiteDatabase scores = new ScoreDbHelper(app, app.getInnerDataPath()).getWritableDatabase();
		ScoreRecord score = new ScoreRecord();
		score.packageCode = "sea";
		score.date = new Date();
		ScoreDbHelper.insertScore(score, scores);
		NewGameActivity activity = play(main);

		AlertDialog options = longPress(activity, 3);
		assertEquals("Play,Download again,Delete", items(options));
		// Item 2 is Delete, which asks for confirmation before doing anything.
		shadowOf(options).clickOnItem(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this puzzle package?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion finishes through the looper, so the test waits for the file to disappear.
		Host.idleUntil(() -> !app.getPuzzleFile("sea").exists());

		assertEquals("notinstall", row("sea").installStatus);
		assertTrue(ScoreDbHelper.queryScores("sea", 0, scores).isEmpty());
		assertNull(AppProperties.properties.getProperty("lastplay.package.code"));
		// Only More, Custom and "cars" remain.
		assertEquals(3, grid(activity).getCount());
		scores.close();
	}

	/** Job 3, Rebuild, with the download service against the content-server stand-in. */
	@Test
	public void rebuildDownloadsThePackageAgain() throws Exception
	{
		Host.startServer();
		ActMain main = start();
		add("sea", 1, "sea.zip", "downloaded", "installed", true);
		NewGameActivity activity = play(main);

		// Item 1, Download again, marks the package scheduled and removes its puzzle file before
		// any download starts.
		shadowOf(longPress(activity, 3)).clickOnItem(1);
		assertEquals("scheduled", row("sea").installStatus);
		assertFalse(Host.app().getPuzzleFile("sea").exists());
		// Running the services performs the download from the local server and installs the file.
		Host.runServices();

		assertEquals("installed", row("sea").installStatus);
		assertEquals(7590, Host.app().getPuzzleFile("sea").length());
	}

	/** The first package: no Delete; no package URL: no Rebuild, and the second entry deletes. */
	@Test
	public void optionsOfferDeleteNeverForTheFirstAndRebuildOnlyWithUrl() throws Exception
	{
		ActMain main = start();
		add("sea", 1, "", "downloaded", "installed", true);
		NewGameActivity activity = play(main);

		// "cars" at position 2 offers only Play.
		assertEquals("Play", items(longPress(activity, 2)));
		AlertDialog options = longPress(activity, 3);
		// With an empty package URL there is no Download again, so Delete moves to item 1.
		assertEquals("Play,Delete", items(options));
		shadowOf(options).clickOnItem(1);
		assertEquals("Delete this puzzle package?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Nothing is deleted until the confirmation is accepted, so the status is still
		// "installed".
		assertEquals("installed", row("sea").installStatus);
	}

	/** Job 4. */
	@Test
	public void pausedPackageResumesOnTapOrContinue() throws Exception
	{
		ActMain main = start();
		add("sea", 1, "sea.zip", "downloaded", "pausing", true);
		add("desert", 3, "desert.zip", "downloaded", "pausing", true);
		NewGameActivity activity = play(main);
		// Discards the service starts made while the screen opened, so only later starts are
		// counted.
		started(Object.class);

		tap(grid(activity), 3);
		assertEquals("scheduled", row("sea").installStatus);
		assertTrue(started(DownloadZipService.class));
		Host.idleUntil(() -> cell(activity, 3).stateImg.getVisibility() == View.VISIBLE);

		AlertDialog options = longPress(activity, 4);
		// A paused package offers Continue downloading in place of Play; item 0 schedules it as a
		// tap does.
		assertEquals("Continue downloading,Delete", items(options));
		shadowOf(options).clickOnItem(0);
		assertEquals("scheduled", row("desert").installStatus);
		assertTrue(started(DownloadZipService.class));
	}

	/** What the services tell the screen: the percent, the network gone (told once) and back. */
	@Test
	public void downloadProgressAndNetworkChangesReachTheGrid() throws Exception
	{
		ActMain main = start();
		add("sea", 1, "sea.zip", "downloaded", "downloading", true);
		MyApp app = Host.app();
		NewGameActivity activity = play(main);
		// Discards the earlier starts, so the check after the network returns sees only the new
		// one.
		started(Object.class);

		// The action is the app's package name plus the receiver's suffix; the percent lands on
		// sea's tile at position 3.
		app.sendBroadcast(new Intent(app.getPackageName() + DownloadZipReceiver.downloadZipAction)
				.putExtra("INTENT_EXTRA_INT_DOWNLOADING_PERCENT", 40));
		Host.idleUntil(() -> cell(activity, 3).downloadProgress.getProgress() == 40);
		assertEquals(View.VISIBLE, cell(activity, 3).downloadProgress.getVisibility());

		Intent lost = new Intent(app.getPackageName() + NetworkAvailableReceiver.ACTION_AVAILABLE)
				.putExtra("IS_AVAILABLE", false).putExtra("ERROR_MSG", "The network is not available.");
		// The same loss is sent twice, yet only one toast must appear.
		app.sendBroadcast(lost);
		app.sendBroadcast(lost);
		Host.idleUntil(() -> true);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("The network is not available.", ShadowToast.getTextOfLatestToast());
		started(Object.class);

		// When the network comes back, the download service is started again for the package still
		// marked "downloading".
		app.sendBroadcast(new Intent(app.getPackageName() + NetworkAvailableReceiver.ACTION_AVAILABLE)
				.putExtra("IS_AVAILABLE", true));
		Host.idleUntil(() -> true);
		assertTrue(started(DownloadZipService.class));
	}
}
