/*
 * Exercises the main menu under Robolectric. Each test launches ActMain through Host.startMain,
 * then drives its buttons, the settings screen or its dialogs. It checks the results in the saved
 * settings file, the score database, AppProperties.properties and the next activity the menu
 * started. saveGame seeds a score row and marks it as last played, so Continue has a game to act
 * on. tearDown clears the process-wide state through Host.reset, so each test starts as on a fresh
 * install.
 */
package org.drameria.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.aa.puzzle.cars.R;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.drameria.database.ScoreDbHelper;
import org.drameria.puzzle.services.ApkUpdateService;
import org.drameria.puzzle.services.NetworkAvailableService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest
{
	/**
	 * Host.reset empties the static properties, running services and ActMain's launchCount;
	 * without it, for example, the runtimes counter would carry into the next test.
	 */
	@After
	public void tearDown()
	{
		Host.reset();
	}

	/**
	 * Returns only once the play button is visible, so the first-run install has finished and the
	 * default settings are already written.
	 */
	private static ActMain menu()
	{
		return Host.startMain();
	}

	/**
	 * Reads what was persisted to the ".cars" properties file in the app's storage directory, not
	 * the in-memory AppProperties.properties, so a test sees only settings that were actually
	 * saved.
	 */
	private static Properties savedSettings() throws Exception
	{
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(Host.app().getStorageDirPath() + ".cars"))
		{
			saved.load(in);
		}
		return saved;
	}

	/**
	 * Seeds a 3 x 4 game of the "cars" package; the pieces string has twelve entries to match rows
	 * * cols = 12.
	 */
	private static void saveGame(int picIndex, boolean finished)
	{
		ScoreRecord rec = new ScoreRecord();
		rec.packageCode = "cars";
		rec.picIndex = picIndex;
		rec.rows = 3;
		rec.cols = 4;
		rec.date = new Date();
		rec.finished = finished;
		rec.pieces = "1,0,2,3,4,5,6,7,8,9,10,11";
		SQLiteDatabase db = new ScoreDbHelper(Host.app(), Host.app().getInnerDataPath()).getWritableDatabase();
		ScoreDbHelper.insertScore(rec, db);
		// The row is read back by package, picture and grid size to learn its database id, which
		// the last line stores.
		rec = ScoreDbHelper.findScore("cars", picIndex, 3, 4, db);
		db.close();
		// The id is set in memory after the menu is already up; the tests show that Continue still
		// picks it up when clicked.
		AppProperties.properties.setProperty("lastplay.scoreid", String.valueOf(rec.id));
	}

	/**
	 * Continue always finishes the menu, whichever screen it opens; the returned intent tells
	 * which one.
	 */
	private static Intent clickContinue(ActMain main)
	{
		main.continueButton.performClick();
		assertTrue(main.isFinishing());
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Clicks a button of the most recently shown dialog; idleUntil with an always-true condition
	 * turns the main looper once, so work the click posted has run before the caller asserts.
	 */
	private static void clickDialogButton(int which)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		Host.idleUntil(() -> true);
	}

	/**
	 * With no settings file, the default test screen gets 4 columns by 5 rows, and this first
	 * start counts as runtime 1.
	 */
	@Test
	public void firstStartWritesWideScreenDefaultsAndStartsTheServices() throws Exception
	{
		menu();
		Properties saved = savedSettings();
		assertEquals("4", saved.getProperty("setting.cols"));
		assertEquals("5", saved.getProperty("setting.rows"));
		assertEquals("true", saved.getProperty("setting.music"));
		assertEquals("true", saved.getProperty("setting.sound"));
		assertEquals("true", saved.getProperty("setting.fullscreen"));
		assertEquals("1", saved.getProperty("application.runtimes"));
		// Class names are collected from every recorded start, so neither the order nor repeated
		// starts matter.
		List<String> started = new ArrayList<>();
		for (Intent intent : shadowOf(Host.app()).getAllStartedServices())
		{
			started.add(intent.getComponent().getClassName());
		}
		assertTrue(started.contains(NetworkAvailableService.class.getName()));
		assertTrue(started.contains(ApkUpdateService.class.getName()));
	}

	/**
	 * A 240dp-wide screen gets the smaller default of 3 columns by 4 rows instead of 4 by 5.
	 */
	@Test
	@Config(qualifiers = "w240dp-h320dp")
	public void narrowScreenDefaultsToThreeByFour() throws Exception
	{
		menu();
		assertEquals("3", savedSettings().getProperty("setting.cols"));
		assertEquals("4", savedSettings().getProperty("setting.rows"));
	}

	@Test
	public void playOpensNewGame()
	{
		ActMain main = menu();
		main.playButton.performClick();
		assertEquals(NewGameActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void continueWithoutSavedGameOpensNewGame()
	{
		Intent intent = clickContinue(menu());
		assertEquals(NewGameActivity.class.getName(), intent.getComponent().getClassName());
	}

	/**
	 * The saved game is 3 x 4, not the 4 x 5 defaults. Resuming adopts that grid and the "cars"
	 * package, and passes -1 as the picture index together with isResume.
	 */
	@Test
	public void continueResumesUnfinishedGameAtItsGridSize()
	{
		ActMain main = menu();
		saveGame(1, false);
		Intent intent = clickContinue(main);
		assertEquals(ActPieces.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isResume", false));
		assertEquals(-1, intent.getIntExtra("currentPicIndex", 0));
		assertEquals("cars", MyApp.getPackageCode());
		assertEquals("3", AppProperties.properties.getProperty("setting.rows"));
		assertEquals("4", AppProperties.properties.getProperty("setting.cols"));
	}

	@Test
	public void continueAfterFinishedPictureStartsTheNextOneUpToTheLast()
	{
		ActMain main = menu();
		// the built-in package has three pictures: after the second comes the last one
		saveGame(1, true);
		Intent intent = clickContinue(main);
		assertEquals(ActPieces.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("isResume", true));
		// Picture 1 was finished, so the next one, 2, starts fresh; the grid stays at 3 rows
		// because the package is not yet exhausted.
		assertEquals(2, intent.getIntExtra("currentPicIndex", 0));
		assertEquals("3", AppProperties.properties.getProperty("setting.rows"));
	}

	/**
	 * Picture 2 is the last of three, so Continue wraps to picture 0 and the grid must grow beyond
	 * 3 x 4 = 12 pieces; the exact new size is not pinned down here.
	 */
	@Test
	public void continueAfterLastPictureGrowsTheGridAndStartsAtTheFirst()
	{
		ActMain main = menu();
		saveGame(2, true);
		Intent intent = clickContinue(main);
		assertEquals(0, intent.getIntExtra("currentPicIndex", -1));
		assertFalse(intent.getBooleanExtra("isResume", true));
		int pieces = Integer.parseInt(AppProperties.properties.getProperty("setting.rows"))
				* Integer.parseInt(AppProperties.properties.getProperty("setting.cols"));
		assertTrue(pieces > 12);
	}

	@Test
	public void settingsSaveWritesTheChoicesAndReturnsToTheMenu() throws Exception
	{
		ActMain main = menu();
		main.settingsButton.performClick();
		ActSettings settings = (ActSettings) Host.nextActivity();
		// The label reads rows x cols, so the 5-row, 4-column defaults show as "5 x 4".
		assertEquals("5 x 4", settings.piecesValueText.getText().toString());

		((SeekBar) settings.findViewById(R.id.colsSeekBar)).setProgress(3);
		((SeekBar) settings.findViewById(R.id.rowsSeekBar)).setProgress(0);
		// The bars are offset: cols progress 3 gives 6 columns and rows progress 0 gives 4 rows,
		// hence "4 x 6". The label updates through the looper, so the test waits for it.
		Host.idleUntil(() -> settings.piecesValueText.getText().toString().equals("4 x 6"));
		// Music starts out on, so one click turns it off; sound is left alone and must stay saved
		// as true.
		settings.findViewById(R.id.settingsBtnMusic).performClick();
		((CheckBox) settings.findViewById(R.id.settingsCheckboxFullscreen)).setChecked(false);
		settings.findViewById(R.id.settingsSave).performClick();

		// The saved file must hold exactly the screen's choices after Save.
		Properties saved = savedSettings();
		assertEquals("6", saved.getProperty("setting.cols"));
		assertEquals("4", saved.getProperty("setting.rows"));
		assertEquals("false", saved.getProperty("setting.music"));
		assertEquals("true", saved.getProperty("setting.sound"));
		assertEquals("false", saved.getProperty("setting.fullscreen"));
		assertEquals(ActMain.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsBackReturnsWithoutSaving() throws Exception
	{
		ActMain main = menu();
		main.settingsButton.performClick();
		ActSettings settings = (ActSettings) Host.nextActivity();
		((SeekBar) settings.findViewById(R.id.colsSeekBar)).setProgress(5);
		settings.findViewById(R.id.settingsBack).performClick();

		// The column bar moved to progress 5, but Back saves nothing, so the file keeps the
		// default 4.
		assertEquals("4", savedSettings().getProperty("setting.cols"));
		assertEquals(ActMain.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ratePromptOnTheFifthStartUntilRated() throws Exception
	{
		MyApp app = Host.app();
		// With the counter preset to 4, re-running MyApp.onCreate and opening the menu makes this
		// the fifth start, which shows the rate prompt.
		AppProperties.properties.setProperty("application.runtimes", "4");
		app.onCreate();
		menu();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The positive answer is stored as israted, and that flag suppresses later prompts.
		assertEquals("true", savedSettings().getProperty("application.israted"));

		// the tenth start, rated: no prompt
		ShadowAlertDialog.reset();
		AppProperties.properties.setProperty("application.runtimes", "9");
		app.onCreate();
		// ActMain's static launchCount is zeroed as a new process would have it, so this launch is
		// treated like the earlier one apart from the stored counters.
		ReflectionHelpers.setStaticField(ActMain.class, "launchCount", 0);
		menu();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void exitYesEvictsTheCacheAndLeavesAWorkingHttpClient() throws Exception
	{
		Host.startServer();
		ActMain main = menu();
		MyApp app = Host.app();
		// A 4 x 4 bitmap gives the cache one entry to evict, and the first fetch proves the client
		// works before exit.
		app.bitmapCache.put("icon", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertEquals("2", fetchVersion(app));
		main.onBackPressed();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, app.bitmapCache.size());
		// After Yes the cache is empty, yet getHttpClient still returns a client that can reach
		// the server.
		assertEquals("2", fetchVersion(app));
	}

	/**
	 * Builds the URL from "server.host", so Host.startServer must have run first; the body is
	 * trimmed before comparing.
	 */
	private static String fetchVersion(MyApp app) throws Exception
	{
		String url = "http://" + AppProperties.properties.getProperty("server.host") + "/version.txt";
		return EntityUtils.toString(app.getHttpClient().execute(new HttpGet(url)).getEntity()).trim();
	}

	@Test
	public void exitMoreAsksTheMarketAndNoStays()
	{
		ActMain main = menu();
		main.onBackPressed();
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		// Neutral (More) opens a view intent for the market.
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

		main.onBackPressed();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		// Negative (No) keeps the menu open and starts nothing; the earlier view intent was
		// already taken by getNextStartedActivity, so null here reflects only the No click.
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
