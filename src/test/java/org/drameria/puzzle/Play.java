/*
 * Provides shared steps for the game tests. install starts the main menu with the built-in
 * package; preview and open go through the preview to a game; started and built wait until its
 * pieces are ready. at, piece, misplaced, placeOne, solve and drag read and move pieces by
 * one-based index. Every game opened is kept in games so that end, called from tearDown, can stop
 * its timer. finished and saved write and read the score database directly.
 */
package org.drameria.puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.aa.puzzle.cars.R;
import org.drameria.database.ScoreDbHelper;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** To a picture of the built-in package "cars" (3 pictures) as the app goes; a finger drags. */
final class Play
{
	/**
	 * Set by install and cleared by end. Tests use it to reach the main menu's Continue button.
	 */
	static ActMain main;
	/**
	 * Every game built by started, so that end can stop their timers.
	 */
	private static final List<ActPieces> games = new ArrayList<>();

	static MyApp install()
	{
		main = Host.startMain();
		MyApp.setPackageCode("cars");
		return Host.app();
	}

	/** The preview of a picture, with the extras the picture grid gives. */
	static ActPreview preview(int index)
	{
		// Picture index and "not resumed", as the picture grid would send them.
		Intent intent = new Intent(Host.app(), ActPreview.class).putExtra("isCustom", false)
				.putExtra("currentPicIndex", index).putExtra("isResume", false);
		return Robolectric.buildActivity(ActPreview.class, intent).setup().get();
	}

	static ActivityController<ActPieces> open(int index)
	{
		// The puzzle button starts the game through an intent; started builds the activity from
		// it.
		preview(index).puzzleButton.performClick();
		return started();
	}

	/** The game the app started; its window gets the focus once laid out: the pieces are built. */
	static ActivityController<ActPieces> started()
	{
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call picks
		// up the next start.
		Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		ActivityController<ActPieces> controller = Robolectric.buildActivity(ActPieces.class, intent).setup();
		games.add(controller.get());
		controller.get().onWindowFocusChanged(true);
		built(controller.get());
		return controller;
	}

	/** Waits for the pieces; the whole picture fades meanwhile, frame by frame. */
	static void built(ActPieces pieces)
	{
		// fadeAnimation is null when a saved game is restored, because then the whole picture is
		// not shown first.
		Host.idleUntil(() -> pieces.picLoaded && pieces.progressBar.getVisibility() == View.GONE
				&& (pieces.fadeAnimation == null || pieces.fadeAnimation.hasEnded()));
	}

	/** Stops the timers left (the process ends between tests). */
	static void end()
	{
		games.forEach(pieces -> pieces.setTimerRunning(false));
		games.clear();
		main = null;
	}

	static int at(ActPieces pieces, int row, int col)
	{
		// The tag holds the one-based index of the piece shown in that cell.
		return (Integer) pieces.pieceViews[row][col].getTag(R.id.piece_index);
	}

	static ImageView piece(ActPieces pieces, int index)
	{
		int i = 0;
		// Scans cells row by row. For example, with 4 columns, i = 6 is row 1, column 2.
		while (at(pieces, i / pieces.cols, i % pieces.cols) != index)
		{
			i++;
		}
		return pieces.pieceViews[i / pieces.cols][i % pieces.cols];
	}

	/** The first cell, row by row, without its own piece: {row, col}, or null. */
	static int[] misplaced(ActPieces pieces)
	{
		for (int i = 0; i < pieces.rows * pieces.cols; i++)
		{
			// Cell i is in place when it holds piece i + 1. For example, cell {1, 0} is i = 4 and
			// needs piece 5.
			if (at(pieces, i / pieces.cols, i % pieces.cols) != i + 1)
			{
				return new int[] { i / pieces.cols, i % pieces.cols };
			}
		}
		return null;
	}

	/** Drags its own piece to the first misplaced cell. */
	static void placeOne(ActPieces pieces)
	{
		int[] cell = misplaced(pieces);
		drag(pieces, piece(pieces, cell[0] * pieces.cols + cell[1] + 1), cell[0], cell[1]);
	}

	static void solve(ActPieces pieces)
	{
		// Each round drags the piece that belongs in the first misplaced cell onto it, until every
		// cell holds its own piece.
		while (misplaced(pieces) != null)
		{
			placeOne(pieces);
		}
	}

	/** Down on a piece, move over the cell (row, col), up. */
	static void drag(ActPieces pieces, View piece, int row, int col)
	{
		// Down and up are at the piece's centre in its own coordinates. The move is at the centre
		// of the target cell, offset by the board's position. For example, with column 2 and 80 px
		// pieces, x is left + 160 + 40.
		float x = pieces.pieceWidth / 2f;
		float y = pieces.pieceHeight / 2f;
		touch(piece, MotionEvent.ACTION_DOWN, x, y);
		touch(piece, MotionEvent.ACTION_MOVE, pieces.piecesLayout.getLeft() + col * pieces.pieceWidth + x,
				pieces.piecesLayout.getTop() + row * pieces.pieceHeight + y);
		touch(piece, MotionEvent.ACTION_UP, x, y);
	}

	private static void touch(View view, int action, float x, float y)
	{
		// Each event uses the same down and event time, taken from the uptime clock.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		// the next frame lays the piece out where the finger is
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finished game at the grid size of the settings, in the score database. */
	static void finished(int picIndex, long time, int steps)
	{
		ScoreRecord rec = new ScoreRecord();
		rec.packageCode = MyApp.getPackageCode();
		rec.picIndex = picIndex;
		// The grid size comes from the settings, so the record matches the grid the game will use.
		rec.rows = Integer.parseInt(AppProperties.properties.getProperty("setting.rows"));
		rec.cols = Integer.parseInt(AppProperties.properties.getProperty("setting.cols"));
		// A single finished game is also its own best time and best steps.
		rec.time = rec.bestTime = time;
		rec.steps = rec.bestSteps = steps;
		rec.date = new Date();
		rec.finished = true;
		try (SQLiteDatabase db = db())
		{
			ScoreDbHelper.insertScore(rec, db);
		}
	}

	static ScoreRecord saved(int picIndex, int rows, int cols)
	{
		try (SQLiteDatabase db = db())
		{
			return ScoreDbHelper.findScore(MyApp.getPackageCode(), picIndex, rows, cols, db);
		}
	}

	private static SQLiteDatabase db()
	{
		// Opens the score database on the app's inner data path for each call; callers close it
		// with try-with-resources.
		return new ScoreDbHelper(Host.app(), Host.app().getInnerDataPath()).getWritableDatabase();
	}

	static Bitmap picture(int index) throws Exception
	{
		try (ZipFile zip = Host.app().openPackageZip())
		{
			// Decodes the package's entry at index from the zip, which is closed once decoding
			// ends.
			return BitmapFactory.decodeStream(zip.getInputStream((ZipEntry) Host.app().getZipEntries().get(index)));
		}
	}
}
