/*
 * Drives app start-up through Host and checks the packages database and files it leaves behind.
 * The helpers open and close their own database handle for each query or insert, so each check
 * reads what start-up committed.
 */
package org.drameria.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.drameria.puzzle.ActMain;
import org.drameria.puzzle.Host;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.PuzzleInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallTest
{
	@After
	public void tearDown()
	{
		Host.reset();
	}

	private static void start()
	{
		Host.startMain();
	}

	private static PuzzleInfo query(String code)
	{
		MyApp app = Host.app();
		SQLiteDatabase db = new DatabaseHelper2(app, app.getMorePuzzlesDataPath()).getReadableDatabase();
		PuzzleInfo info = DatabaseHelper2.queryPuzzleInfo(code, db);
		db.close();
		return info;
	}

	private static void insert(String code, String installStatus)
	{
		MyApp app = Host.app();
		PuzzleInfo info = new PuzzleInfo();
		info.code = code;
		info.name = code;
		info.installStatus = installStatus;
		SQLiteDatabase db = new DatabaseHelper2(app, app.getMorePuzzlesDataPath()).getWritableDatabase();
		DatabaseHelper2.insertPuzzleInfo(info, db);
		db.close();
	}

	@Test
	public void firstStartRecordsTheBuiltInPackageInstalled()
	{
		MyApp app = Host.app();
		start();

		PuzzleInfo info = query(app.getInnerPackageCode());
		assertEquals("installed", info.installStatus);
		assertEquals("downloaded", info.iconStatus);
		assertEquals(app.getInnerPackageVersion(), info.fileVersion);
		// The recorded size must equal the length of the built-in package file on disk.
		assertEquals(app.getPuzzleFile(info.code).length(), info.fileSize);
	}

	@Test
	public void anOldScoreDatabaseIsRemovedOnlyOnceItIsCopied() throws Exception
	{
		MyApp app = Host.app();
		// An older score database in the app's databases folder, filled with four known bytes.
		File old = app.getDatabasePath("app.db");
		old.getParentFile().mkdirs();
		byte[] scores = { 1, 2, 3, 4 };
		Files.write(old.toPath(), scores);
		// the copy can't be written where a folder stands
		File copy = new File(app.getInnerDataPath());
		copy.mkdirs();
		// onCreate is called directly to run start-up again in the same process, and the old file
		// must survive a failed copy.
		app.onCreate();
		assertTrue(old.exists());

		copy.delete();
		app.onCreate();
		// With the folder gone the copy succeeds, the old file is removed, and the copy holds
		// exactly the original bytes.
		assertFalse(old.exists());
		assertArrayEquals(scores, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void secondStartCopiesNothingAndPausesACutDownload()
	{
		MyApp app = Host.app();
		start();
		File thumbnail = new File(app.getStorageDirPath() + app.getInnerPackageCode() + ".cyp");
		File puzzle = app.getPuzzleFile(app.getInnerPackageCode());
		// Both files get a fixed timestamp, so an unchanged value later shows that start-up did
		// not copy them again.
		thumbnail.setLastModified(1000000000L);
		puzzle.setLastModified(1000000000L);
		insert("sea", "downloading");
		insert("forest", "scheduled");

		// the next process
		ReflectionHelpers.setStaticField(ActMain.class, "launchCount", 0);
		start();

		// The cut download is paused rather than resumed, while the scheduled one is left as it
		// was.
		assertEquals("pausing", query("sea").installStatus);
		assertEquals("scheduled", query("forest").installStatus);
		assertEquals("installed", query(app.getInnerPackageCode()).installStatus);
		assertEquals(1000000000L, thumbnail.lastModified());
		assertEquals(1000000000L, puzzle.lastModified());
	}
}
