/*
 * Walks every package row from getAllPuzzles on the worker thread and fetches each missing icon in
 * turn. One failing icon does not stop the others.
 */
package org.drameria.puzzle.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Map;

import org.drameria.database.DatabaseHelper2;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.PuzzleInfo;
import org.drameria.puzzle.PuzzleUtils;

/**
 * Fetches the icon of every package that lacks it into "<data dir><code>.cyp", marks it
 * "downloaded" and tells the screens after each. The app's isIconServiceRunning() is true while
 * it runs (the screens start it only when it is false).
 */
public class DownloadIconService extends IntentService {

	public DownloadIconService() {
		super("DownloadIconService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MyApp app = (MyApp) getApplication();
		// Set before the database opens and cleared after the finally. Every exception is caught,
		// so the flag is cleared after both normal and failed runs.
		app.setIconServiceRunning(true);
		SQLiteDatabase db = null;
		try {
			DatabaseHelper2 helper = new DatabaseHelper2(this, app.getMorePuzzlesDataPath());
			db = helper.getWritableDatabase();
			Map puzzles = DatabaseHelper2.getAllPuzzles(db);
			for (Object o : puzzles.values()) {
				PuzzleInfo puzzleInfo = (PuzzleInfo) o;
				// Rows already marked downloaded, or with no icon address, are skipped, so an icon
				// is fetched once unless its status is changed back.
				if (puzzleInfo.iconStatus.equalsIgnoreCase("downloaded")
						|| puzzleInfo.iconUrl == null || puzzleInfo.iconUrl.trim().equals("")) {
					continue;
				}
				// a failed icon keeps its status and is tried again on the next start
				try {
					File iconFile = new File(app.getStorageDirPath() + puzzleInfo.code + ".cyp");
					// The status changes and the screens are told only when copyStreamToFile
					// reports success.
					if (PuzzleUtils.copyStreamToFile(
							UpdatePuzzlesXmlService.getServerFile(app, puzzleInfo.iconUrl).getContent(), iconFile)) {
						puzzleInfo.iconStatus = "downloaded";
						// Each row is saved at once, so icons fetched before a later failure stay
						// marked.
						helper.updatePuzzle(puzzleInfo, db);
						sendBroadcast(new Intent(getPackageName() + DownloadIconReceiver.downloadIconAction));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		app.setIconServiceRunning(false);
	}
}
