/*
 * Picks packages one by one with findScheduled, marks each downloading, streams it with download,
 * records the outcome and then looks for the next. Every status change is written before the
 * matching percentage is sent, so a screen reacting to the broadcast reads the new status. The
 * loop ends when no package is scheduled or downloading, or when a failure happens while the
 * network is down.
 */
package org.drameria.puzzle.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.drameria.database.DatabaseHelper2;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.PuzzleInfo;

/**
 * Downloads the "scheduled" packages one at a time into app.getPuzzleFile(code): each is
 * "downloading" while its percentage is broadcast, then "installed"; a download that fails while
 * the network is up is left "pausing". One cut by the network stays "downloading" and the service
 * stops: its next start downloads it again. The app's isZipServiceRunning() is true while it runs.
 */
public class DownloadZipService extends IntentService {

	public DownloadZipService() {
		super("DownloadZipService");
	}

	// the first package still waiting for its download, or cut off in it, or null
	private static PuzzleInfo findScheduled(SQLiteDatabase db) {
		Map puzzles = DatabaseHelper2.getAllPuzzles(db);
		for (Object o : puzzles.values()) {
			PuzzleInfo puzzleInfo = (PuzzleInfo) o;
			if (puzzleInfo.installStatus.equalsIgnoreCase("scheduled")
					|| puzzleInfo.installStatus.equalsIgnoreCase("downloading")) {
				return puzzleInfo;
			}
		}
		return null;
	}

	private void sendPercent(int percent) {
		Intent intent = new Intent(getPackageName() + DownloadZipReceiver.downloadZipAction);
		intent.putExtra("INTENT_EXTRA_INT_DOWNLOADING_PERCENT", percent);
		sendBroadcast(intent);
	}

	private void download(MyApp app, PuzzleInfo puzzleInfo) throws IOException {
		HttpEntity entity = UpdatePuzzlesXmlService.getServerFile(app, puzzleInfo.packageUrl);
		long totalSize = entity.getContentLength();
		InputStream is = entity.getContent();
		FileOutputStream fos = null;
		try {
			// FileOutputStream truncates an existing file, so a retried package starts again from
			// byte 0.
			fos = new FileOutputStream(app.getPuzzleFile(puzzleInfo.code));
			byte[] buffer = new byte[8192];
			long downloadedSize = 0;
			int percent = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				downloadedSize += len;
				// told once per whole percent
				if (totalSize > 0 && (int) (downloadedSize * 100 / totalSize) != percent) {
					percent = (int) (downloadedSize * 100 / totalSize);
					sendPercent(percent);
				}
			}
			// a connection closed before the end gives a short file
			if (downloadedSize < totalSize) {
				throw new IOException(puzzleInfo.packageUrl + ": " + downloadedSize + " of " + totalSize + " bytes");
			}
		} finally {
			is.close();
			if (fos != null) {
				fos.close();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MyApp app = (MyApp) getApplication();
		app.setZipServiceRunning(true);
		SQLiteDatabase db = null;
		try {
			DatabaseHelper2 helper = new DatabaseHelper2(this, app.getMorePuzzlesDataPath());
			db = helper.getWritableDatabase();
			PuzzleInfo puzzleInfo = findScheduled(db);
			// findScheduled is asked again after each package, so packages scheduled during this
			// run are picked up in the same start.
			while (puzzleInfo != null) {
				puzzleInfo.installStatus = "downloading";
				helper.updatePuzzle(puzzleInfo, db);
				sendPercent(0);
				try {
					download(app, puzzleInfo);
					puzzleInfo.installStatus = "installed";
					// fileVersion is set from the listed version only after a complete download.
					puzzleInfo.fileVersion = puzzleInfo.version;
					helper.updatePuzzle(puzzleInfo, db);
					sendPercent(100);
				} catch (Exception e) {
					e.printStackTrace();
					if (!app.isNetworkAvailable()) {
						// started again when the network is back
						break;
					}
					// the New Game screen offers to resume it
					puzzleInfo.installStatus = "pausing";
					// A paused package no longer matches findScheduled, so the loop moves on to
					// the next one instead of retrying it.
					helper.updatePuzzle(puzzleInfo, db);
					sendPercent(0);
				}
				puzzleInfo = findScheduled(db);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// Cleared only after the database is closed.
		app.setZipServiceRunning(false);
	}
}
