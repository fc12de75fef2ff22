/*
 * Checks MyApp.getNextLevel against score rows written the way the play screen writes them. The
 * grid size comes from the setting.rows and setting.cols settings, and each save inserts or
 * updates one row keyed by package, picture and grid size.
 */
package org.drameria.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.Host;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.ScoreRecord;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NextLevelTest
{
	@After
	public void tearDown()
	{
		Host.reset();
	}

	/** Stores a game as the play screen does when it is left or finished. */
	private static void save(String code, int picIndex, int rows, int cols, boolean finished)
	{
		MyApp app = Host.app();
		SQLiteDatabase db = new ScoreDbHelper(app, app.getInnerDataPath()).getWritableDatabase();
		// An existing row for the same package, picture and grid is reused, so a later save
		// updates it.
		ScoreRecord rec = ScoreDbHelper.findScore(code, picIndex, rows, cols, db);
		if (rec == null)
		{
			rec = new ScoreRecord();
			rec.packageCode = code;
			rec.picIndex = picIndex;
			rec.rows = rows;
			rec.cols = cols;
		}
		rec.time = 30;
		rec.steps = 12;
		if (finished)
		{
			rec.bestTime = rec.time;
			rec.bestSteps = rec.steps;
		}
		rec.date = new Date();
		rec.finished = finished;
		rec.pieces = finished ? null : "1,0,2,3";
		if (rec.id <= 0)
		{
			ScoreDbHelper.insertScore(rec, db);
		}
		else
		{
			ScoreDbHelper.updateScore(rec, db);
		}
		db.close();
	}

	@Test
	public void nextLevelFollowsTheHighestFinishedPictureAtTheGridSize()
	{
		MyApp app = Host.app();
		String code = app.getInnerPackageCode();
		MyApp.setPackageCode(code);
		AppProperties.properties.setProperty("setting.rows", "5");
		AppProperties.properties.setProperty("setting.cols", "4");

		// Picture 1 is stored for this package at 5 by 4, but unfinished. Picture 6 is finished at
		// 4 by 5, and the other finished row belongs to another package, so none counts and the
		// level is 0.
		save(code, 1, 5, 4, false);
		save(code, 6, 4, 5, true);
		save("sea", 6, 5, 4, true);
		assertEquals(0, app.getNextLevel());

		save(code, 2, 5, 4, true);
		assertEquals(3, app.getNextLevel());

		// finished, then replayed and left unfinished
		save(code, 4, 5, 4, true);
		// The replay rewrites picture 4's row as unfinished, and the expected 5 shows the earlier
		// finish still counts.
		save(code, 4, 5, 4, false);
		assertEquals(5, app.getNextLevel());
	}
}
