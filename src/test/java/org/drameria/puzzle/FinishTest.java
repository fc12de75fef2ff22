/*
 * Covers the end of a game in ActPieces: Play installs the package, opens a picture and solves it,
 * and the tests then read and click the result popup. Native graphics mode lets bitmaps decode and
 * compare by pixels. The Wallpaper shadow captures what the app hands to the wallpaper service.
 * The result screen's Wallpaper, Share, Retry and Next buttons are checked in turn, along with
 * what the finished game stored.
 */
package org.drameria.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;

import org.aa.puzzle.cars.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FinishTest.Wallpaper.class)
public class FinishTest
{
	/** The wallpaper service's part (Robolectric's own names an SDK 36 class: it can't load). */
	@Implements(WallpaperManager.class)
	public static class Wallpaper
	{
		/**
		 * Holds the last decoded wallpaper and is never cleared; a test reads it only after its
		 * own wallpaper click.
		 */
		static Bitmap picture;

		/**
		 * Decodes the incoming stream so the test can compare pixels, and returns a nonzero id,
		 * which the platform API uses to signal success.
		 */
		@Implementation
		protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which)
		{
			picture = BitmapFactory.decodeStream(data);
			return 1;
		}
	}

	@After
	public void tearDown()
	{
		// Play's session is ended first, then the shared process state is cleared.
		Play.end();
		Host.reset();
	}

	private static void finish(ActPieces pieces)
	{
		// finished is set as soon as the last piece is placed, but the popup appears later through
		// the looper, hence the wait.
		Play.solve(pieces);
		assertTrue(pieces.finished);
		Host.idleUntil(() -> pieces.resultPopup != null && pieces.resultPopup.isShowing());
	}

	private static String text(ActPieces pieces, int id)
	{
		TextView view = (TextView) pieces.resultPopup.getContentView().findViewById(id);
		// A hidden line reads as null, so a test can assert that it is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void click(ActPieces pieces, int id)
	{
		pieces.resultPopup.getContentView().findViewById(id).performClick();
		// One looper turn runs what the click posted before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theLastPieceFinishesTheGameSavesItAndShowsTheResult() throws Exception
	{
		MyApp app = Play.install();
		ActivityController<ActPieces> game = Play.open(0);
		ActPieces pieces = game.get();
		finish(pieces);
		// The score is found by picture 0 and the default 5 x 4 grid; a first finish makes its
		// steps the best steps and moves the next level to 1 of the package's 3 pictures.
		ScoreRecord saved = Play.saved(0, 5, 4);
		assertTrue(saved.finished);
		assertEquals(pieces.steps, saved.bestSteps);
		assertEquals(1, app.getNextLevel());
		assertEquals("Level: 1/3", text(pieces, R.id.levelText));
		assertEquals("Pieces: 5 x 4", text(pieces, R.id.finishedPiecesValue));
		assertEquals("Time: " + PuzzleUtils.formatTime(saved.bestTime), text(pieces, R.id.finishedBestTime));
		assertEquals("Steps: " + pieces.steps, text(pieces, R.id.finishedBestSteps));
		// the first result is the best: shown once
		assertNull(text(pieces, R.id.finishedPlayerSteps));

		click(pieces, R.id.finishedBtnWallpaper);
		// The wallpaper set must match picture 0 pixel for pixel.
		assertTrue(Wallpaper.picture.sameAs(Play.picture(0)));
		assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
		click(pieces, R.id.finishedShareBtn);
		// The started activity carries the send intent as its EXTRA_INTENT, as a chooser does, and
		// that intent must attach the picture as a stream.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		// back from sharing, the finished game's timer stays stopped
		game.pause().resume();
		assertNull(ReflectionHelpers.getField(pieces, "timer"));

		click(pieces, R.id.finishedBtnRetry);
		// Retry rebuilds the same picture with steps reset to 0 and a shuffled board, so at least
		// one piece is misplaced.
		Play.built(pieces);
		assertFalse(pieces.resultPopup.isShowing());
		assertFalse(pieces.finished);
		assertEquals(0, pieces.picIndex);
		assertEquals("Steps 0", pieces.stepsView.getText().toString());
		assertNotNull(Play.misplaced(pieces));
	}

	@Test
	public void nextGoesToTheNextPictureAndAfterTheLastGrowsTheGridAndWraps()
	{
		Play.install();
		// Picture 0 is already recorded as finished, so the game opened next is picture 1.
		Play.finished(0, 40, 20);
		ActPieces pieces = Play.open(1).get();
		finish(pieces);
		click(pieces, R.id.finishedBtnNext);
		Play.built(pieces);
		assertEquals(2, pieces.picIndex);
		// Next after picture 1 opens picture 2 on the unchanged 5 x 4 grid, which has 20 pieces.
		assertEquals(20, pieces.piecesLayout.getChildCount());

		finish(pieces);
		assertEquals("Level: 3/3", text(pieces, R.id.levelText));
		click(pieces, R.id.finishedBtnNext);
		Play.built(pieces);
		assertEquals(0, pieces.picIndex);
		// Next after the last of three pictures wraps to picture 0 and grows the grid to 5 x 5,
		// which has 25 pieces, and that size is stored in the settings.
		assertEquals(25, pieces.piecesLayout.getChildCount());
		assertEquals("5", AppProperties.properties.getProperty("setting.rows"));
		assertEquals("5", AppProperties.properties.getProperty("setting.cols"));
	}
}
