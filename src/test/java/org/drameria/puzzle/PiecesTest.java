/*
 * Runs Robolectric tests of the game screen ActPieces on the built-in package with a 5 x 4 grid.
 * They cover cutting, the fade of the whole picture, drags and swaps, the eye and move hints,
 * saving and restoring a game, the pause menu, and the music service. Play drives each screen as a
 * user would. tearDown stops every game's timer through Play.end before resetting the host, so no
 * clock ticks on after a test.
 */
package org.drameria.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.aa.puzzle.cars.R;
import org.drameria.puzzle.custom.ActCusGrid;
import org.drameria.puzzle.services.MyMusicService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PiecesTest
{
	@After
	public void tearDown()
	{
		Play.end();
		Host.reset();
	}

	@Test
	public void cutsThePictureShowsItWholeThenTheTimerRunsAndADragSwapsTwoPieces()
	{
		Play.install();
		ActPieces pieces = Play.open(0).get();
		// Five rows of four columns give 20 piece views.
		assertEquals(20, pieces.piecesLayout.getChildCount());
		// A play area 320 px wide split into 4 columns gives pieces 80 px wide.
		assertEquals(320 / 4, ((BitmapDrawable) pieces.pieceViews[0][0].getBackground()).getBitmap().getWidth());
		assertTrue(pieces.fadeAnimation instanceof AlphaAnimation);
		// Once the pieces are built, the whole picture has already been taken off the layout.
		assertNull(pieces.pieceImage.getParent());
		Host.idleUntil(() -> pieces.timeView.getText().toString().equals("Time 00:01"));

		// Piece indices are one-based and run row by row. For example, cell {1, 2} needs piece 1 *
		// 4 + 2 + 1 = 7.
		int[] cell = Play.misplaced(pieces);
		ImageView piece = Play.piece(pieces, cell[0] * 4 + cell[1] + 1);
		Play.drag(pieces, piece, cell[0], cell[1]);
		assertSame(piece, pieces.pieceViews[cell[0]][cell[1]]);
		// After the swap the piece is laid out at column times piece width. For example, column 2
		// with 80 px pieces gives 160.
		assertEquals(cell[1] * pieces.pieceWidth, piece.getLeft());
		// the empty border of a misplaced piece is gone
		assertNull(((BitmapDrawable) piece.getDrawable()).getBitmap());
		assertEquals("Steps 1", pieces.stepsView.getText().toString());
		// The SoundPool is a private field, so it is read by reflection.
		SoundPool sounds = ReflectionHelpers.getField(pieces, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sound));

		// a piece in its own cell stays, and none is dropped on it
		Play.drag(pieces, piece, cell[0] == 0 ? 1 : 0, 0);
		int[] next = Play.misplaced(pieces);
		Play.drag(pieces, pieces.pieceViews[next[0]][next[1]], cell[0], cell[1]);
		assertSame(piece, pieces.pieceViews[cell[0]][cell[1]]);
		assertEquals("Steps 1", pieces.stepsView.getText().toString());
	}

	@Test
	public void withoutFillTheScreenAPieceDroppedRightOfTheBoardLandsOnItsLastColumn()
	{
		Play.install();
		// With fullscreen off, the board keeps the picture's proportions instead of stretching to
		// the whole width.
		AppProperties.properties.setProperty("setting.fullscreen", "false");
		ActPieces pieces = Play.open(0).get();
		// the picture keeps its shape: a band of the play area is left beside the board
		assertTrue(4 * pieces.pieceWidth < 320);
		// Finds the first row whose last column does not already hold its own piece. For example,
		// row 0, column 3 is home to piece 4.
		int row = 0;
		while (Play.at(pieces, row, 3) == row * 4 + 4)
		{
			row++;
		}
		ImageView piece = Play.piece(pieces, row * 4 + 4);
		// over the band beside the board, one column further than the last
		Play.drag(pieces, piece, row, 4);
		assertSame(piece, pieces.pieceViews[row][3]);
		assertEquals(3 * pieces.pieceWidth, piece.getLeft());
		assertEquals("Steps 1", pieces.stepsView.getText().toString());
	}

	@Test
	public void aPictureThatCannotBeReadGoesBackToTheGrid() throws Exception
	{
		MyApp app = Play.install();
		// Three arbitrary bytes cannot be decoded as a picture.
		File broken = new File(app.getPicsPath(), "custom_20240101000000.chr");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		// These are the extras the custom grid gives when it opens a custom picture.
		Intent intent = new Intent(app, ActPieces.class).putExtra("isCustom", true).putExtra("isResume", false)
				.putExtra("currentCustomPic", broken.getPath());
		ActPieces pieces = Robolectric.buildActivity(ActPieces.class, intent).setup().get();
		// Window focus is what starts building the pieces.
		pieces.onWindowFocusChanged(true);
		// The game finishes itself once the picture fails to load.
		Host.idleUntil(pieces::isFinishing);
		assertEquals(ActCusGrid.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theEyeShowsThePictureAgainAndTheMoveHintPutsTheFirstMisplacedPieceHome()
	{
		Play.install();
		ActPieces pieces = Play.open(0).get();
		pieces.findViewById(R.id.eyeLayout).performClick();
		// The eye puts the whole picture back on the root layout and counts one use.
		assertSame(pieces.rootLayout, pieces.pieceImage.getParent());
		assertEquals(" x 1", pieces.eyeTimesView.getText().toString());
		// Waiting for the fade to end takes the picture off the layout again.
		Play.built(pieces);
		assertNull(pieces.pieceImage.getParent());

		int[] cell = Play.misplaced(pieces);
		ImageView piece = pieces.pieceViews[cell[0]][cell[1]];
		// Gives the row and column where the piece now in the first misplaced cell belongs.
		int[] home = PuzzleUtils.toRowCol(Play.at(pieces, cell[0], cell[1]), 4);
		pieces.findViewById(R.id.moveLayout).performClick();
		assertEquals(" x 1", pieces.moveTimesView.getText().toString());
		// The hint moves the piece with an animation, so the cells are checked only once it has
		// ended.
		Host.idleUntil(() -> pieces.swapAnimation.hasEnded());
		assertSame(piece, pieces.pieceViews[home[0]][home[1]]);
		assertEquals(home[1] * pieces.pieceWidth, piece.getLeft());
		assertEquals("Steps 1", pieces.stepsView.getText().toString());
	}

	@Test
	public void leavingSavesTheGameComingBackRestoresItButNotAtAnotherGridSize()
	{
		Play.install();
		ActivityController<ActPieces> game = Play.open(0);
		// One step and at least one second of play, so both are stored non-zero.
		Play.placeOne(game.get());
		Host.idleUntil(() -> game.get().elapsedTime >= 1);
		String order = order(game.get());
		// Leaving the screen is what saves the game; the record is then read for picture 0 at 5 x
		// 4.
		game.pause().stop().destroy();
		ScoreRecord saved = Play.saved(0, 5, 4);
		assertFalse(saved.finished);
		assertEquals(1, saved.steps);
		assertEquals(order, saved.pieces);

		// back through the picture's preview, then from the main menu's Continue
		ActivityController<ActPieces> back = Play.open(0);
		assertRestored(order, saved, back.get());
		back.pause().stop().destroy();
		Play.main.continueButton.performClick();
		// The main menu's Continue starts the game through an intent, and started builds the
		// activity from that intent.
		back = Play.started();
		assertRestored(order, saved, back.get());
		back.pause().stop().destroy();

		// a game saved at another grid size is not restored
		AppProperties.properties.setProperty("setting.rows", "6");
		ActPieces other = Play.open(0).get();
		assertEquals(24, other.piecesLayout.getChildCount());
		assertEquals("Steps 0", other.stepsView.getText().toString());
		assertNotNull(other.fadeAnimation);
	}

	private static String order(ActPieces pieces)
	{
		// Builds the board as a comma-separated list of piece indices, row by row, for example
		// "3,1,2,...". The saved game's pieces string is compared with it.
		String order = "";
		for (int i = 0; i < 20; i++)
		{
			order += (i == 0 ? "" : ",") + Play.at(pieces, i / 4, i % 4);
		}
		return order;
	}

	private static void assertRestored(String order, ScoreRecord saved, ActPieces back)
	{
		assertEquals(order, order(back));
		assertEquals(0, back.picIndex);
		assertEquals("Steps 1", back.stepsView.getText().toString());
		// The restored clock starts from the saved time and may already have ticked past it.
		assertTrue(back.elapsedTime >= saved.time);
		// a game going on is not shown whole first
		assertNull(back.fadeAnimation);
	}

	private static void click(ActPieces pieces, int id)
	{
		pieces.pauseMenu.getContentView().findViewById(id).performClick();
		// Runs the work the click posted to the main looper before the test checks its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backStopsTheMusicUntilResumeAndTheTogglesTurnSoundAndMusicOff() throws Exception
	{
		Host.startServer();
		Play.install();
		ActPieces pieces = Play.open(0).get();
		Host.runServices();
		assertTrue(Host.isRunning(MyMusicService.class));

		// Back opens the pause menu, and the music service is stopped while the menu shows. Play
		// brings the music back.
		pieces.onBackPressed();
		assertTrue(pieces.pauseMenu.isShowing());
		Host.stopServices();
		assertFalse(Host.isRunning(MyMusicService.class));
		click(pieces, R.id.btnPlay);
		assertFalse(pieces.pauseMenu.isShowing());
		Host.runServices();
		assertTrue(Host.isRunning(MyMusicService.class));

		pieces.onBackPressed();
		Host.stopServices();
		// With both toggles off, closing the menu with back does not start the music again.
		click(pieces, R.id.btnSound);
		click(pieces, R.id.btnMusic);
		assertEquals("false", AppProperties.properties.getProperty("setting.sound"));
		assertEquals("false", AppProperties.properties.getProperty("setting.music"));
		pieces.onBackPressed();
		assertFalse(pieces.pauseMenu.isShowing());
		Host.runServices();
		assertFalse(Host.isRunning(MyMusicService.class));
	}

	@Test
	public void restartShufflesThePictureAgainAndPicturesGoesBackToTheGrid() throws Exception
	{
		Play.install();
		ActPieces pieces = Play.open(0).get();
		Play.placeOne(pieces);
		Host.idleUntil(() -> pieces.elapsedTime >= 1);
		Animation fade = pieces.fadeAnimation;

		pieces.onBackPressed();
		// The main looper is run one task at a time until the progress bar shows, so the rebuild
		// has begun before the sleep.
		pieces.pauseMenu.getContentView().findViewById(R.id.btnRestart).performClick();
		while (pieces.progressBar.getVisibility() != View.VISIBLE)
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// the new pieces take a while to build: the old game's time must not run on meanwhile
		Thread.sleep(1100);
		Play.built(pieces);
		assertFalse(pieces.pauseMenu.isShowing());
		assertEquals(0, pieces.picIndex);
		// A new fade object shows that the restarted game displays the whole picture again.
		assertNotSame(fade, pieces.fadeAnimation);
		assertEquals("Steps 0", pieces.stepsView.getText().toString());

		pieces.onBackPressed();
		// Back to the grid starts ActPicsGrid and finishes the game screen.
		click(pieces, R.id.btnBack2Grid);
		assertEquals(ActPicsGrid.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pieces.isFinishing());
	}

	@Test
	public void theMusicPlaysWhileTheGameShowsWhenItIsOn() throws Exception
	{
		Host.startServer();
		Play.install();
		ActivityController<ActPieces> game = Play.open(0);
		Host.runServices();
		assertTrue(Host.isRunning(MyMusicService.class));
		// Destroying the game and stopping the services leaves the music off.
		game.pause().stop().destroy();
		Host.stopServices();
		assertFalse(Host.isRunning(MyMusicService.class));

		// With music disabled in the settings, opening a game does not start the music service.
		AppProperties.properties.setProperty("setting.music", "false");
		Play.open(0);
		Host.runServices();
		assertFalse(Host.isRunning(MyMusicService.class));
	}
}
