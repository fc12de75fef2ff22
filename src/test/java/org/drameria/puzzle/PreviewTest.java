/*
 * Tests the preview screen of the built-in package. Paging through the pictures sets the level
 * text, the arrow alphas, dimming and whether Puzzle is enabled, all after one picture is marked
 * finished. Scores lists finished games per grid size in a dialog, and share sends a copy of the
 * picture. Pages are found by scroll position, because ViewPager keeps several pages as children.
 */
package org.drameria.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;

import org.aa.puzzle.cars.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest
{
	@After
	public void tearDown()
	{
		Host.reset();
	}

	@Test
	public void pagesThroughThePicturesDimmingThoseAfterTheNextLevelAndPuzzleOpensTheGame()
	{
		Play.install();
		// Picture 0 is finished, so picture 1 is the next level and picture 2 is beyond it.
		Play.finished(0, 40, 20);
		ActPreview preview = Play.preview(0);
		ViewPager pager = (ViewPager) preview.findViewById(R.id.previewPicGallery);

		assertEquals("1/3", preview.levelText.getText().toString());
		// On the first page the previous arrow is hidden (alpha 0) and the next arrow is shown.
		assertEquals(0, preview.previousImage.getImageAlpha());
		assertEquals(255, preview.nextImage.getImageAlpha());

		// Passing false jumps straight to the page with no smooth scroll, so the checks can follow
		// at once.
		pager.setCurrentItem(2, false);
		assertEquals("3/3", preview.levelText.getText().toString());
		assertEquals(255, preview.previousImage.getImageAlpha());
		assertEquals(0, preview.nextImage.getImageAlpha());
		// The last picture, past the next level, is dimmed to 100 and cannot be played.
		assertEquals(100, shown(pager).getImageAlpha());
		assertFalse(preview.puzzleButton.isEnabled());

		pager.setCurrentItem(1, false);
		assertEquals("2/3", preview.levelText.getText().toString());
		assertEquals(255, shown(pager).getImageAlpha());
		assertTrue(preview.puzzleButton.isEnabled());
		preview.puzzleButton.performClick();
		Intent game = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(ActPieces.class.getName(), game.getComponent().getClassName());
		// The game receives the index of the page shown.
		assertEquals(1, game.getIntExtra("currentPicIndex", -1));
	}

	@Test
	public void scoresListTheFinishedGamesOfThePictureAndShareOffersIt() throws Exception
	{
		MyApp app = Play.install();
		ActPreview preview = Play.preview(1);
		preview.findViewById(R.id.previewBtnScores).performClick();
		assertEquals("NO SCORE", message());

		Play.finished(1, 42, 17);
		// A second finished game of the same picture, at 6 rows.
		AppProperties.properties.setProperty("setting.rows", "6");
		Play.finished(1, 75, 30);
		preview.findViewById(R.id.previewBtnScores).performClick();
		// The 6 x 4 game is listed before the 5 x 4 one. Times are shown as minutes and seconds:
		// 75 s reads 01:15.
		assertTrue(message(), message().startsWith("P: 6 x 4    T: 01:15    M: 30\nP: 5 x 4    T: 00:42    M: 17\n"));

		preview.shareButton.performClick();
		// The started intent carries the send intent in EXTRA_INTENT.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared file decodes to the same pixels as picture 1 in the package.
		assertTrue(BitmapFactory.decodeStream(new FileInputStream(stream.getPath())).sameAs(Play.picture(1)));
	}

	private static String message()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The page in view: the one the pager has scrolled to. */
	private static ImageView shown(ViewPager pager)
	{
		Host.idleUntil(() -> !pager.isLayoutRequested());
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			View page = pager.getChildAt(i);
			// The page in view starts where the pager is scrolled to. For example, page 2 of a
			// pager 320 px wide has left 640.
			if (page.getLeft() == pager.getScrollX())
			{
				return (ImageView) page;
			}
		}
		throw new AssertionError("no page in view");
	}
}
