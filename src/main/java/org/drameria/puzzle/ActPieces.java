/*
 * Runs a picture-swap puzzle: the current picture is cut into a rows by cols grid of ImageViews,
 * and the player drags one piece onto another cell to swap the two. onCreate reads intent extras
 * and settings, then onWindowFocusChanged, once the header has a height, may restore a saved order
 * and starts PieceBuildTask. onTouch handles the drag, updates pieceViews through swapPieces, and
 * starts FinishedTask once checkSolved passes. pieceViews[row][col] holds the view now in each
 * cell, tagged with its piece index under R.id.piece_index, and saveProgress stores that order in
 * CustomProperties for custom pictures or in a score database record otherwise.
 */
package org.drameria.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.aa.puzzle.cars.R;
import org.drameria.database.ScoreDbHelper;
import org.drameria.puzzle.custom.ActCusGrid;
import org.drameria.puzzle.custom.CustomProperties;
import org.drameria.puzzle.services.MyMusicService;

/**
 * Acts as the touch listener for the faded full picture (pieceImage) and for any view carrying a
 * piece_index tag; onTouch consumes every event, so touched views never see them.
 */
public class ActPieces extends Activity implements View.OnTouchListener {

	private static final String TAG = ActPieces.class.getName();
	RelativeLayout rootLayout;
	private FrameLayout topFrameLayout;
	private LinearLayout adLayout;
	TextView stepsView;
	TextView timeView;
	TextView eyeTimesView;
	TextView moveTimesView;
	/**
	 * Indexed [row][col] by the cell a view occupies now, not by where its piece belongs;
	 * swapPieces and layoutPieces keep screen position and array position in step.
	 */
	ImageView[][] pieceViews;
	ImageView pieceImage;
	Animation fadeAnimation;
	Animation swapAnimation;
	private Timer timer;
	private SoundPool soundPool;
	/**
	 * Maps key 1 to the sample id that SoundPool.load returned for R.raw.sound.
	 */
	private HashMap soundIds;
	PopupWindow pauseMenu;
	PopupWindow resultPopup;
	ProgressBar progressBar;

	PieceBuildTask shuffleTask;

	Bitmap picBitmap;
	Bitmap borderBitmap;
	private AdView adView;
	ScoreDbHelper dbHelper;
	SQLiteDatabase database;
	MyApp app;
	PiecesHandler handler;

	/**
	 * Starts at 0 for each new game, is restored from a saved record on resume, and is written out
	 * by saveProgress as the played time.
	 */
	long elapsedTime;
	private float touchX, touchY;

	int steps;
	int cols, rows;
	/**
	 * Counts shown as " x N" next to the hint and swap-hint layouts; set from app.computeGridSize
	 * and app.computeGridLevel for the grid, or from a saved record.
	 */
	int eyeTimes, moveTimes;
	int picIndex;
	int pieceWidth, pieceHeight;
	/**
	 * Stays 0 until the first window focus measures the header, so onWindowFocusChanged also uses
	 * it as a run-once guard.
	 */
	int headerHeight;
	/**
	 * 0 while no piece is being dragged; otherwise the tag of the dragged piece, and onTouch
	 * ignores every other view until ACTION_UP resets it.
	 */
	int dragPieceIndex;

	/**
	 * isResume comes from the intent and is set again by onRestart; startNewGame clears it.
	 */
	boolean isResume, finished, isCustom, musicOn, soundOn;
	boolean picLoaded;

	String timeLabel;
	String stepsLabel;
	String picPath;

	RelativeLayout piecesLayout;

	/* load the current picture and scale it to the playing area */
	void loadPicture() throws IOException {
		// RGB_565 stores 2 bytes per pixel instead of 4, which halves the memory of the full
		// picture; no alpha is needed for a photo.
		BufferedInputStream stream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		if (isCustom) {
			picBitmap = BitmapFactory.decodeFile((String) app.getPicPaths()
					.get(picIndex), options);
		} else {
			// A decode failure is only printed, and the finally block closes the entry stream in
			// any case.
			try {
				ZipFile zipFile = app.openPackageZip();
				ZipEntry entry = (ZipEntry) app.getZipEntries().get(picIndex);
				stream = new BufferedInputStream(zipFile.getInputStream(entry));
				picBitmap = BitmapFactory.decodeStream(stream, null, options);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		}
		// The play area is the screen height left after the ad strip and the header.
		int adHeight = app.getAdHeight();
		int areaHeight = app.displayMetrics.heightPixels - adHeight
				- headerHeight;
		float areaRatio = app.getAspectRatio(headerHeight);
		int areaWidth;
		// Fullscreen mode fills the whole width and the whole area height, so extractThumbnail
		// crops the picture to that shape; otherwise the area is shrunk to the picture's own
		// aspect ratio.
		if (Boolean.parseBoolean(AppProperties.properties.getProperty(
				"setting.fullscreen", String.valueOf(true)))) {
			areaWidth = app.displayMetrics.widthPixels;
		} else {
			float picRatio = (float) picBitmap.getWidth() / picBitmap.getHeight();
			// A picture wider than the area ratio keeps the full screen width and loses height;
			// e.g. an 800x400 picture (ratio 2.0) on a 480-pixel-wide screen gives a 480x240 area,
			// while a taller picture keeps the area height and narrows.
			if (picRatio > areaRatio) {
				areaWidth = app.displayMetrics.widthPixels;
				areaHeight = (int) (areaWidth / picRatio);
			} else {
				areaWidth = (int) (areaHeight * picRatio);
			}
		}
		// make the size a multiple of the grid
		int fitWidth = areaWidth / cols * cols;
		// Integer division rounds down, e.g. a width of 481 with 4 columns gives 120*4 = 480, so
		// every piece gets the same whole number of pixels.
		int fitHeight = areaHeight / rows * rows;
		// extractThumbnail scales and centre-crops to exactly fitWidth x fitHeight, and
		// OPTIONS_RECYCLE_INPUT recycles the decoded bitmap; an exact match skips this step.
		if (fitWidth != picBitmap.getWidth() || fitHeight != picBitmap.getHeight()) {
			picBitmap = ThumbnailUtils.extractThumbnail(picBitmap, fitWidth,
					fitHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
	}

	void setPicLoaded() {
		picLoaded = true;
	}

	/**
	 * Only updates the model: it finds the cells of both views by their tags and exchanges them in
	 * pieceViews, while the caller has already moved the views on screen.
	 */
	private void swapPieces(View dragView, View dropView) {
		int dragRow = 0, dragCol = 0, dropRow = 0, dropCol = 0;
		boolean foundDrop = false, foundDrag = false;
		/* find the old position of these two views */
		check: for (int i = 0; i < pieceViews.length; i++) {
			for (int j = 0; j < pieceViews[i].length; j++) {
				if ((Integer) pieceViews[i][j].getTag(R.id.piece_index) == (Integer) dropView
						.getTag(R.id.piece_index)) {
					foundDrop = true;
					dropRow = i;
					dropCol = j;
				} else if ((Integer) pieceViews[i][j].getTag(R.id.piece_index) == (Integer) dragView
						.getTag(R.id.piece_index)) {
					foundDrag = true;
					dragRow = i;
					dragCol = j;
				}
				// The scan stops once both cells are known.
				if (foundDrop && foundDrag)
					break check;
			}
		}

		pieceViews[dragRow][dragCol] = (ImageView) dropView;
		pieceViews[dropRow][dropCol] = (ImageView) dragView;

		// toRowCol gives the home cell of a piece; a piece that has just landed there has its
		// image bitmap cleared, and onTouch then refuses to move it.
		int index[] = PuzzleUtils.toRowCol(
				(Integer) pieceViews[dragRow][dragCol]
						.getTag(R.id.piece_index), cols);

		if (index[0] == dragRow && index[1] == dragCol) {
			pieceViews[dragRow][dragCol].setImageBitmap(null);
		}
		index = PuzzleUtils.toRowCol(
				(Integer) pieceViews[dropRow][dropCol]
						.getTag(R.id.piece_index), cols);
		if (index[0] == dropRow && index[1] == dropCol) {
			pieceViews[dropRow][dropCol].setImageBitmap(null);
		}
	}

	/* replay the current picture or go on with the next one */
	void startNewGame(boolean replay) {
		if (resultPopup != null && resultPopup.isShowing()) {
			resultPopup.dismiss();
		}
		if (pauseMenu != null && pauseMenu.isShowing()) {
			pauseMenu.dismiss();
		}
		// The new game's timer starts when its picture has faded, as for the first game.
		setTimerRunning(false);
		finished = false;
		// Pieces of the old game are dropped from bitmapCache, the cache showAssembledPicture
		// reads by formatted row and column keys.
		app.bitmapCache.evictAll();
		isResume = false;
		// Views of the old board are removed before the build adds the new ones, since
		// layoutPieces adds views without removing any.
		piecesLayout.removeAllViews();
		if (!replay) {
			// Going on moves to the next picture, wrapping to 0 past the last custom path or zip
			// entry; a replay keeps the index.
			picIndex++;
		}
		if (isCustom) {
			if (picIndex >= app.getPicPaths().size()) {
				picIndex = 0;
			}
		} else if (picIndex >= app.getZipEntries().size()) {
			picIndex = 0;
		}
		// Index 0 reached by wrapping reports the full round and reloads the grid size from the
		// settings.
		if (!replay && picIndex == 0) {
			app.increaseGridSize();
			rows = Integer.parseInt(AppProperties.properties.getProperty("setting.rows"));
			cols = Integer.parseInt(AppProperties.properties.getProperty("setting.cols"));
		}
		// Counts are recomputed after any grid size reload so they match the new rows and cols.
		moveTimes = app.computeGridLevel(rows, cols);
		eyeTimes = app.computeGridSize(rows, cols);
		elapsedTime = 0;
		timeView.setText(timeLabel + " " + PuzzleUtils.formatTime(elapsedTime));
		steps = 0;
		stepsView.setText(stepsLabel + " " + steps);
		eyeTimesView.setText(" x " + eyeTimes);
		moveTimesView.setText(" x " + moveTimes);
		// A fresh task each time, started with an empty argument array; onWindowFocusChanged
		// instead passes a parsed saved order or null.
		shuffleTask = new PieceBuildTask(this);
		shuffleTask.execute(new Integer[0]);
	}

	void setTimerRunning(boolean running) {

		// Any running timer is always cancelled first, so at most one ElapsedTimerTask schedule
		// exists at a time.
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (running) {
			// A cancelled java.util.Timer cannot be scheduled again, so running needs a new Timer;
			// it ticks after one second and then every second.
			timer = new Timer();
			timer.scheduleAtFixedRate(new ElapsedTimerTask(this), 1000, 1000);
		} else
			timer = null;
	}

	/**
	 * Returns the saved order as boxed piece indices, or null when the string is null, the count
	 * differs from rows*cols (for example after the grid size changed), a value doesn't parse, or
	 * any value falls outside 1..rows*cols.
	 */
	private Integer[] parseSavedPieces(String strPieces) {
		if (strPieces != null) {
			String pieces[] = strPieces.split(",");
			if (pieces.length == rows * cols) {
				Integer[] piecesArray = new Integer[pieces.length];
				try {
					for (int i = 0; i < pieces.length; i++) {
						// Entries starting with "10000" go through decodeSizeFromId, and
						// computeIndex turns the two values it returns into a piece index using
						// cols.
						if (pieces[i].startsWith("10000")) {
							int[] size = PuzzleUtils.decodeSizeFromId(Integer
									.parseInt(pieces[i]));
							piecesArray[i] = PuzzleUtils.computeIndex(size[0],
									size[1], cols);
						} else {
							piecesArray[i] = Integer.parseInt(pieces[i]);
						}
						// E.g. with a 2x2 grid "3,1,4,2" is accepted, while "3,1,5,2" returns null
						// at 5.
						if (piecesArray[i] <= 0
								|| piecesArray[i] > rows * cols)
							return null;
					}
					return piecesArray;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/* returns a copy of the grid with the views in random order */
	static ImageView[][] shuffleViews(ImageView[][] views) {
		// Builds a new array with the same shape and leaves the input array unchanged; views[0]
		// must exist, so the grid needs at least one row.
		int[] dimensions = { views.length, views[0].length };
		ImageView[][] shuffled = (ImageView[][]) Array.newInstance(
				ImageView.class, dimensions);
		int[] order = PuzzleUtils.shuffledIndices(shuffled.length
				* shuffled[0].length);
		// Cell i in row-major order takes the view at position order[i]; e.g. in a 2x3 grid i = 4
		// fills [1][1], and order[4] = 2 takes views[0][2]. Each view is used once as long as
		// shuffledIndices returns a permutation.
		for (int i = 0; i < order.length; i++) {
			shuffled[i / shuffled[0].length][i % shuffled[0].length] = views[order[i]
					/ shuffled[0].length][order[i] % shuffled[0].length];
		}
		return shuffled;
	}

	/**
	 * Scans tags in row-major order and fails at the first one smaller than the one before, e.g.
	 * 1,2,4,3 fails at 3; starting from 0 works because valid tags are positive.
	 */
	final boolean checkSolved() {
		int beforeIndex = 0;
		for (int i = 0; i < pieceViews.length; i++) {
			for (int j = 0; j < pieceViews[i].length; j++) {
				if (beforeIndex > (Integer) pieceViews[i][j]
						.getTag(R.id.piece_index)) {
					return false;
				}
				beforeIndex = (Integer) pieceViews[i][j]
						.getTag(R.id.piece_index);
			}
		}
		// done.
		setTimerRunning(false);
		return true;
	}

	/**
	 * Leaves the puzzle for the grid of custom or packaged pictures, closing both popups and
	 * cancelling both background tasks first.
	 */
	final void goBackToGrid() {
		if (resultPopup != null && resultPopup.isShowing()) {
			resultPopup.dismiss();
		}
		if (pauseMenu != null && pauseMenu.isShowing()) {
			pauseMenu.dismiss();
		}
		Intent intent = new Intent();
		if (shuffleTask != null) {
			shuffleTask.cancel(true);
		}
		if (finishedTask != null) {
			finishedTask.cancel(true);
		}
		// pieceImage lets go of the bitmap before it is recycled, so the view never draws a
		// recycled bitmap.
		if (picBitmap != null && !picBitmap.isRecycled()) {
			pieceImage.setImageBitmap(null);
			picBitmap.recycle();
			picBitmap = null;
		}
		app.bitmapCache.evictAll();
		if (isCustom) {
			intent.setClass(ActPieces.this, ActCusGrid.class);
		} else {
			intent.setClass(ActPieces.this, ActPicsGrid.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Created by onTouch when a drop solves the board, cancelled by goBackToGrid.
	 */
	FinishedTask finishedTask;

	/**
	 * Draws the cached pieces into one full-size bitmap and fades it over the board from full to
	 * 0.3 alpha over 5 seconds; returns false while an earlier fade is still running or when no
	 * bitmap is there to show.
	 */
	final boolean showAssembledPicture() {
		if (fadeAnimation == null || fadeAnimation.hasEnded()) {
			// Allocation is tried twice, and an OutOfMemoryError on the second try is swallowed.
			try {
				picBitmap = Bitmap.createBitmap(cols * pieceWidth, rows
						* pieceHeight, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				try {
					picBitmap = Bitmap.createBitmap(cols * pieceWidth, rows
							* pieceHeight, Bitmap.Config.RGB_565);
				} catch (OutOfMemoryError e2) {
				}
			} finally {
				if (picBitmap != null) {
					Canvas canvas = new Canvas(picBitmap);
					for (int y = 0; y < rows; y++) {
						for (int x = 0; x < cols; x++) {
							// The cache key is the formatted row followed by the formatted column;
							// a missing piece leaves its cell blank in the picture.
							Bitmap item = (Bitmap) app.bitmapCache.get(PuzzleUtils.TWO_DIGIT_FORMAT
									.format(y)
									+ PuzzleUtils.TWO_DIGIT_FORMAT.format(x));
							if (item != null) {
								canvas.drawBitmap(item, x * pieceWidth, y
										* pieceHeight, null);
							}
						}
					}
					pieceImage.setImageBitmap(picBitmap);
				}
			}
			if (picBitmap != null) {
				RelativeLayout.LayoutParams picLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				picLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				// pieceImage is centred on the root layout and brought above the pieces; onTouch
				// ignores every touch until the fade has ended.
				rootLayout.addView(pieceImage, picLayoutParams);
				pieceImage.bringToFront();
				fadeAnimation = new AlphaAnimation(1.0f, 0.3f);
				// PieceMoveEndListener is told when the fade ends.
				fadeAnimation
						.setAnimationListener(new PieceMoveEndListener(this));
				fadeAnimation.setDuration(5 * 1000);
				pieceImage.startAnimation(fadeAnimation);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only drops the reference; unlike goBackToGrid it does not recycle the bitmap.
	 */
	void clearPicBitmap() {
		picBitmap = null;
	}

	/**
	 * Adds each view top-left aligned at its cell's pixel offset, e.g. with 60x50 pieces cell
	 * [2][3] sits at left 180, top 100; the views must not be attached yet.
	 */
	public final void layoutPieces() {
		for (int i = 0; i < pieceViews.length; i++) {
			for (int j = 0; j < pieceViews[i].length; j++) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.leftMargin = j * pieceWidth;
				params.topMargin = i * pieceHeight;
				piecesLayout.addView(pieceViews[i][j], params);
			}
		}
	}

	public final void saveProgress() {
		// Nothing is stored before the first build has created pieceViews.
		if (pieceViews != null) {
			if (isCustom) {
				// Custom pictures are keyed by the file's base name in CustomProperties, not by
				// picIndex.
				CustomProperties.properties.setProperty("lastplay.picdate",
						PuzzleUtils.getFileBaseName(picPath));
				CustomProperties.properties.setProperty("lastplay.rows",
						String.valueOf(rows));
				CustomProperties.properties.setProperty("lastplay.cols",
						String.valueOf(cols));
				CustomProperties.properties.setProperty("lastplay.steps",
						String.valueOf(steps));
				CustomProperties.properties.setProperty("lastplay.time",
						String.valueOf(elapsedTime));
				CustomProperties.properties.setProperty("lastplay.isfinished",
						String.valueOf(finished));
				CustomProperties.properties.setProperty("lastplay.eyetimes",
						String.valueOf(eyeTimes));
				CustomProperties.properties.setProperty("lastplay.movetimes",
						String.valueOf(moveTimes));

				// Only an unfinished board stores its order, as tags joined by commas in row-major
				// order (e.g. "3,1,4,2"), the format parseSavedPieces reads back.
				if (!finished) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < pieceViews.length; i++) {
						for (int j = 0; j < pieceViews[i].length; j++) {
							if (i == 0 && j == 0) {
								sb
										.append(pieceViews[i][j]
												.getTag(R.id.piece_index));
							} else {
								sb
										.append(",")
										.append(pieceViews[i][j]
												.getTag(R.id.piece_index));
							}
						}
					}
					CustomProperties.properties.setProperty("lastplay.pieces", sb
							.toString());
				}
				/* store best time & steps for current size */
				if (finished) {
					// Best scores are kept per picture and grid size.
					String timeKey = "bestscore.time."
							+ PuzzleUtils.getFileBaseName(picPath) + "." + rows
							+ "." + cols;
					String stepsKey = "bestscore.steps."
							+ PuzzleUtils.getFileBaseName(picPath) + "." + rows
							+ "." + cols;
					long time = Long
							.parseLong(CustomProperties.properties
									.getProperty(timeKey, "-1"));
					int stepsCount = Integer
							.parseInt(CustomProperties.properties
									.getProperty(stepsKey, "-1"));
					// A missing best (-1) or a faster time replaces both values; an equal time
					// replaces only the steps when they are fewer, e.g. best 95/40 with a new
					// 95/35 becomes 95/35, while 90/50 replaces both.
					if (time == -1 || stepsCount == -1 || time > elapsedTime) {
						CustomProperties.properties
								.setProperty(timeKey, String
										.valueOf(elapsedTime));
						CustomProperties.properties
								.setProperty(stepsKey, String.valueOf(steps));
					} else if (time == elapsedTime && stepsCount > steps) {
						CustomProperties.properties
								.setProperty(stepsKey, String.valueOf(steps));
					}
				}
				app.saveCustomSettings();
			} else {
				// Packaged pictures keep one record per package code, picture index and grid size;
				// a new record is built when none is found.
				ScoreRecord rec = dbHelper.findScore(MyApp.getPackageCode(),
						picIndex, rows, cols, database);
				if (rec == null) {
					rec = new ScoreRecord();
					rec.packageCode = MyApp.getPackageCode();
					rec.picIndex = picIndex;
					rec.rows = rows;
					rec.cols = cols;
					rec.time = elapsedTime;
					if (finished) {
						rec.bestTime = elapsedTime;
						rec.bestSteps = steps;
					}
					rec.steps = steps;
					rec.eyeTimes = eyeTimes;
					rec.moveTimes = moveTimes;
					rec.date = new Date(System.currentTimeMillis());
					rec.finished = finished;
				} else {
					rec.time = elapsedTime;
					if (finished) {
						// A bestTime of 0 or less counts as no best yet; ties on time keep the
						// lower step count, as in the custom branch.
						if (rec.bestTime <= 0 || rec.bestTime > elapsedTime) {
							rec.bestTime = elapsedTime;
							rec.bestSteps = steps;
						} else if (rec.bestTime == elapsedTime
								&& rec.bestSteps > steps) {
							rec.bestSteps = steps;
						}
					}
					rec.steps = steps;
					rec.eyeTimes = eyeTimes;
					rec.moveTimes = moveTimes;
					rec.date = new Date(System.currentTimeMillis());
					rec.finished = finished;
				}
				// When finished, rec.pieces keeps whatever order the record already held;
				// onWindowFocusChanged skips finished records, so it is not resumed by that path.
				if (!finished) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < pieceViews.length; i++) {
						for (int j = 0; j < pieceViews[i].length; j++) {
							if (i == 0 && j == 0) {
								sb
										.append(pieceViews[i][j]
												.getTag(R.id.piece_index));
							} else {
								sb
										.append(",")
										.append(pieceViews[i][j]
												.getTag(R.id.piece_index));
							}
						}
					}
					rec.pieces = sb.toString();
				}
				// An id of 0 or less means the record is not stored yet; after inserting, the
				// record is read back so lastplay.scoreid gets the id the database assigned.
				if (rec.id <= 0) {
					dbHelper.insertScore(rec, database);
					rec = dbHelper.findScore(MyApp.getPackageCode(), picIndex,
							rows, cols, database);
				} else {
					dbHelper.updateScore(rec, database);
				}
				AppProperties.properties.setProperty("lastplay.scoreid",
						String.valueOf(rec.id));
				AppProperties.properties.setProperty("lastplay.package.code",
						MyApp.getPackageCode());
			}
			// Settings are saved in both branches, which also persists the sound and music toggles
			// of the pause menu.
			app.saveSettings();
		}
	}

	public final void playSound() {
		if (soundOn) {
			// The pool and sample are created here only when missing; onCreate normally creates
			// them already.
			if (soundPool == null)
				soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
			if (soundIds == null) {
				soundIds = new HashMap();
				soundIds.put(1, soundPool.load(this, R.raw.sound, 1));
			}
			// Both channels use the value returned by getStreamVolume; any failure of play is only
			// printed.
			float volume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			try {
				soundPool.play((Integer) soundIds.get(1), volume, volume,
						1, 0, 1f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One piece-sized bitmap shared as the grey outline; ARGB_4444 keeps an alpha channel so the
	 * inside stays transparent.
	 */
	public final void createBorderBitmap() {
		borderBitmap = Bitmap.createBitmap(pieceWidth, pieceHeight,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(borderBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GRAY);
		// The stroke is 1.5 density units, doubled on large screens; e.g. density 2.0 gives 3 px,
		// or 6 px on a large screen.
		if (app.isLargeScreen()) {
			paint.setStrokeWidth(1.5f * 2f * app.displayMetrics.density);
		} else {
			paint.setStrokeWidth(1.5f * app.displayMetrics.density);
		}
		paint.setStyle(Paint.Style.STROKE);
		Rect rect = new Rect(0, 0, pieceWidth, pieceHeight);
		canvas.drawRect(rect, paint);
	}

	@Override
	public void onBackPressed() {
		if (pauseMenu != null && pauseMenu.isShowing()) {
			pauseMenu.dismiss();
		} else if (resultPopup != null && resultPopup.isShowing()) {
			goBackToGrid();
		} else {
			View pausePopupView = getLayoutInflater().inflate(
					R.layout.pieces_popup, null);
			// One PopupWindow is reused, with fresh content, and its height reaches the top of the
			// ad strip.
			if (pauseMenu == null) {
				pauseMenu = new PopupWindow(pausePopupView,
						RelativeLayout.LayoutParams.FILL_PARENT, adLayout.getTop());
			} else {
				pauseMenu.setContentView(pausePopupView);
			}
			// Music stops while paused; the dismiss listener starts it again if music is still on.
			if (musicOn) {
				stopService(new Intent().setClass(ActPieces.this,
						MyMusicService.class));
			}
			ImageButton btnPlay = (ImageButton) pausePopupView
					.findViewById(R.id.btnPlay);
			ImageButton btnRestart = (ImageButton) pausePopupView
					.findViewById(R.id.btnRestart);
			ImageButton btnBack2Grid = (ImageButton) pausePopupView
					.findViewById(R.id.btnBack2Grid);
			final ImageButton btnSound = (ImageButton) pausePopupView
					.findViewById(R.id.btnSound);
			final ImageButton btnMusic = (ImageButton) pausePopupView
					.findViewById(R.id.btnMusic);

			if (musicOn) {
				btnMusic.setImageResource(R.drawable.btn_music_on);
			} else {
				btnMusic.setImageResource(R.drawable.btn_music_off);
			}
			if (soundOn) {
				btnSound.setImageResource(R.drawable.btn_sound_on);
			} else {
				btnSound.setImageResource(R.drawable.btn_sound_off);
			}
			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View V) {
					pauseMenu.dismiss();
				}
			});
			btnRestart.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View V) {
					// Restart and back-to-grid do not act here; they post message codes to
					// PiecesHandler.
					handler.sendMessage(handler.obtainMessage(2));
				}
			});
			btnBack2Grid.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View V) {
					handler.sendMessage(handler.obtainMessage(4));
				}
			});
			btnSound.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View V) {
					// The toggles change the field and the property at once, but the property is
					// only written to storage on a later save.
					soundOn = !soundOn;
					if (soundOn) {
						btnSound.setImageResource(R.drawable.btn_sound_on);
					} else {
						btnSound.setImageResource(R.drawable.btn_sound_off);
					}
					AppProperties.properties.setProperty("setting.sound",String.valueOf(soundOn));
				}
			});
			btnMusic.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View V) {
					musicOn = !musicOn;
					if (musicOn) {
						btnMusic.setImageResource(R.drawable.btn_music_on);
					} else {
						btnMusic.setImageResource(R.drawable.btn_music_off);
					}
					AppProperties.properties.setProperty("setting.music",String.valueOf(musicOn));
				}
			});
			pauseMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (musicOn) {
						startService(new Intent().setClass(ActPieces.this,
								MyMusicService.class));
					}
				}
			});
			pauseMenu.showAsDropDown(pausePopupView);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.pieces);
		app = (MyApp) getApplicationContext();
		dbHelper = new ScoreDbHelper(this, app.getInnerDataPath());
		database = dbHelper.getWritableDatabase();
		float currentBrightness = 0f;
		try {
			currentBrightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// System brightness runs 0..255, and the window is set to at least 0.8; e.g. 128 gives
		// 0.50, raised to 0.8, while 230 gives 0.90 and is kept. A missing setting leaves 0 and so
		// also gives 0.8.
		float expectedBrightness = currentBrightness / 255f;
		if (expectedBrightness <= 0.8f)
			expectedBrightness = 0.8f;
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = expectedBrightness;
		getWindow().setAttributes(layout);

		app.bitmapCache.evictAll();

		adLayout = (LinearLayout) this.findViewById(R.id.adLayout);
		adLayout.setMinimumHeight(app.getAdHeight());
		// The ad is created and requested only when app.isAdultMode() is false; the strip keeps
		// its minimum height either way, so the play area is the same.
		if (!app.isAdultMode()) {
			adView = new AdView(this, app.getAdSize(),AppProperties.properties.getProperty("ad_unit_id"));
			adLayout.addView(adView);
			AdRequest adRequest = new AdRequest();
			adRequest.setLocation(app.getLastLocation());
			adRequest.setKeywords(PuzzleUtils.getTagWords());
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.loadAd(adRequest);
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The pool has a single stream, so a new swap sound replaces one still playing.
		soundPool = new SoundPool(1,AudioManager. STREAM_MUSIC, 100);
		soundIds = new HashMap();
		soundIds.put(1, soundPool.load(this, R.raw.sound, 1));
		progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
		progressBar.setVisibility(View.GONE);
		pieceImage = new ImageView(this);
		pieceImage.setOnTouchListener(this);
		Intent intent = this.getIntent();
		isResume = intent.getExtras().getBoolean("isResume");
		isCustom = intent.getExtras().getBoolean("isCustom");
		// A custom picture is located by its path in the app's list (indexOf gives -1 if absent);
		// a custom resume leaves picIndex and picPath unset here.
		if (isCustom) {
			if (!isResume) {
				picPath = intent.getExtras().getString("currentCustomPic");
				picIndex = app.getPicPaths().indexOf(picPath);
			}
		} else {
			picIndex = intent.getExtras().getInt("currentPicIndex");
		}
		
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		piecesLayout = (RelativeLayout) findViewById(R.id.relativeLayoutPieces);
		View toplayout = View.inflate(this, R.layout.top_framelayout, null);
		topFrameLayout = (FrameLayout) toplayout.findViewById(R.id.topFrameLayout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		topFrameLayout.setLayoutParams(params);
		topFrameLayout.setMinimumHeight(app.getAdHeight());
		rootLayout.addView(topFrameLayout);
		((LinearLayout) toplayout.findViewById(R.id.eyeLayout))
				.setOnClickListener(new HintClickListener(this));
		((LinearLayout) toplayout.findViewById(R.id.moveLayout))
				.setOnClickListener(new SwapHintClickListener(this));
		stepsView = (TextView) toplayout.findViewById(R.id.topSteps);
		timeView = (TextView) toplayout.findViewById(R.id.topTime);
		eyeTimesView = (TextView) toplayout.findViewById(R.id.topEyeTimes);
		moveTimesView = (TextView) toplayout.findViewById(R.id.topMoveTimes);
		timeLabel = getResources().getString(R.string.time_text);
		stepsLabel = getResources().getString(R.string.steps_text);
		// Grid size comes from the settings; parseInt throws if the property is missing.
		rows = Integer.parseInt(AppProperties.properties.getProperty("setting.rows"));
		cols = Integer.parseInt(AppProperties.properties.getProperty("setting.cols"));
		musicOn = Boolean.parseBoolean(AppProperties.properties.getProperty(
				"setting.music", String.valueOf(true)));
		soundOn = Boolean.parseBoolean(AppProperties.properties.getProperty(
				"setting.sound", String.valueOf(true)));
		
		handler = new PiecesHandler(this);
	}

	@Override
	public void onDestroy() {
		if (database != null)
			database.close();
		if (adView != null)
			adView.destroy();
		if (soundPool != null)
			soundPool.release();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (musicOn) {
			stopService(new Intent().setClass(this, MyMusicService.class));
		}
		setTimerRunning(false);
		if (!finished)
			saveProgress();
		if (finished && pauseMenu != null && pauseMenu.isShowing()) {
			pauseMenu.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onRestart() {
		isResume = true;
		super.onRestart();
	}

	@Override
	public void onResume() {
		if (musicOn) {
			if (pauseMenu == null || (pauseMenu != null && !pauseMenu.isShowing())) {
				startService(new Intent().setClass(this, MyMusicService.class));
			}
		}
		// A finished board, or one with no steps and no elapsed time, keeps its timer stopped on
		// resume.
		if (!finished && (steps > 0 || elapsedTime > 0))
			setTimerRunning(true);
		super.onResume();
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // The analytics session is opened in onStart and closed in onStop, so the two stay paired.
	  FlurryAgent.onStartSession(this, this.getString(R.string.flurry_api_key));
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// A piece is dragging, disable the touch event of other pieces
		if (v.getTag(R.id.piece_index) == null
				|| ((dragPieceIndex != 0 && dragPieceIndex != (Integer) v
						.getTag(R.id.piece_index)) || finished
						|| (fadeAnimation != null && !fadeAnimation.hasEnded()) || (swapAnimation != null && !swapAnimation
						.hasEnded()))) {
			return true;
		}
		// a piece already in its right place can't be moved
		// toRowCol gives the cell this piece belongs in. If the view found there is this view, the
		// piece is already placed and stays locked for the rest of the game.
		int index[] = PuzzleUtils.toRowCol(
				(Integer) v.getTag(R.id.piece_index), cols);
		if ((Integer) pieceViews[index[0]][index[1]]
				.getTag(R.id.piece_index) == (Integer) v
				.getTag(R.id.piece_index)) {
			return true;
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// touchX and touchY hold the finger's offset inside the piece, which ACTION_MOVE
			// subtracts to keep the same grip point; bringToFront draws the piece above its
			// neighbours.
			dragPieceIndex = (Integer) v.getTag(R.id.piece_index);
			touchX = e.getX(e.getActionIndex());
			touchY = e.getY(e.getActionIndex());
			v.bringToFront();
			break;
		case MotionEvent.ACTION_UP:
			boolean result = false;
			boolean moved = false;
			int oldRow = -1, oldCol = -1;
			// The dragged view's cell before the drop, which is where it returns if no swap
			// happens.
			check: for (int i = 0; i < pieceViews.length; i++) {
				for (int j = 0; j < pieceViews[0].length; j++) {
					if ((Integer) pieceViews[i][j]
							.getTag(R.id.piece_index) == (Integer) v
							.getTag(R.id.piece_index)) {
						oldCol = j;
						oldRow = i;
						break check;
					}
				}
			}

			// Snaps to the nearest cell: a piece more than half way into the next cell rounds up,
			// otherwise down; e.g. with width 60, left 95 has offset 35, 70 > 60 so ceil(1.58) =
			// 2, while left 80 has offset 20 and floor gives 1.
			int offsetX = v.getLeft() % pieceWidth;
			int offsetY = v.getTop() % pieceHeight;

			int newCol = offsetX * 2 > pieceWidth ? (int) Math.ceil(v.getLeft()
					/ (double) pieceWidth) : (int) Math.floor(v.getLeft()
					/ (double) pieceWidth);
			int newRow = offsetY * 2 > pieceHeight ? (int) Math.ceil(v.getTop()
					/ (double) pieceHeight) : (int) Math.floor(v.getTop()
					/ (double) pieceHeight);

			ImageView finalView = pieceViews[newRow][newCol];
			// find near cell and swap
			if ((Integer) v.getTag(R.id.piece_index) != (Integer) finalView
					.getTag(R.id.piece_index)
					&& (PuzzleUtils.computeIndex(newRow, newCol, cols) != (Integer) finalView
							.getTag(R.id.piece_index))) {
				moved = true;
				// Both views get their new cells on screen before swapPieces updates the grid, and
				// checkSolved then runs on the updated grid.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				params.leftMargin = newCol * pieceWidth;
				params.topMargin = newRow * pieceHeight;
				v.setLayoutParams(params);
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				params2.leftMargin = oldCol * pieceWidth;
				params2.topMargin = oldRow * pieceHeight;
				finalView.setLayoutParams(params2);
				swapPieces(v, finalView);
				playSound();
				result = checkSolved();
			}
			// Only real swaps count as steps.
			if (moved) {
				steps++;
				stepsView.setText(stepsLabel + " " + steps);
			} else {
				// move back to the old position
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				params.leftMargin = oldCol * pieceWidth;
				params.topMargin = oldRow * pieceHeight;
				v.setLayoutParams(params);
			}
			finished = result;
			// A solved board starts FinishedTask; because finished is then true, later touches are
			// ignored.
			if (finished) {
				finishedTask = new FinishedTask(this);
				finishedTask.execute();
			}

			dragPieceIndex = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			int offsetLeft = piecesLayout.getLeft();
			int offsetTop = piecesLayout.getTop();
			// The new top-left is the raw screen position minus the grip offset and the pieces
			// layout's left and top; e.g. rawX 300 with touchX 20 and left 0 gives 280.
			float newX = e.getRawX() - touchX - offsetLeft;
			float newY = e.getRawY() - touchY - offsetTop;
			
			float right = newX + v.getWidth();
			float bottom = newY + v.getHeight();
			
			// The piece is clamped inside the pieces layout; e.g. a 60-wide piece at 280 in a
			// 320-wide layout would reach 340, so it is set to 260.
			if (newX < 0) {
				newX = 0;
				right = v.getWidth();
			}
			else if (right > piecesLayout.getWidth()) {
				newX = piecesLayout.getWidth() - v.getWidth();
			}
			
			if (newY < 0) {
				newY = 0;
				bottom = v.getHeight();
			}
			else if (bottom > piecesLayout.getHeight()) {
				newY = piecesLayout.getHeight() - v.getHeight();
			}
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.leftMargin = (int) newX;
			params.topMargin = (int) newY;
			v.setLayoutParams(params);

			break;
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && headerHeight == 0) {
			headerHeight = topFrameLayout.getHeight();
			moveTimes = app.computeGridLevel(rows, cols);
			eyeTimes = app.computeGridSize(rows, cols);
			Integer[] resumeOrder = null;
			// Only packaged pictures are restored here; a negative picIndex means the picture
			// comes from the record stored under lastplay.scoreid, which is taken as is.
			if (!isCustom && isResume) {
				if (picIndex < 0) {
					ScoreRecord resumeRec = ScoreDbHelper.queryScoreRecord(Integer
							.parseInt(AppProperties.properties
									.getProperty("lastplay.scoreid")),
							database);
					picIndex = resumeRec.picIndex;
					elapsedTime = resumeRec.time;
					steps = resumeRec.steps;
					moveTimes = resumeRec.moveTimes;
					eyeTimes = resumeRec.eyeTimes;
					String strPieces = resumeRec.pieces;
					if (strPieces != null) {
						resumeOrder = parseSavedPieces(strPieces);
					}
				} else {
					ScoreRecord resumeRec = dbHelper.findScore(MyApp
							.getPackageCode(), picIndex, rows, cols, database);
					// A found record is used only when it is unfinished and holds a saved order.
					if (resumeRec != null && resumeRec.pieces != null && !resumeRec.finished) {
						elapsedTime = resumeRec.time;
						steps = resumeRec.steps;
						moveTimes = resumeRec.moveTimes;
						eyeTimes = resumeRec.eyeTimes;
						String strPieces = resumeRec.pieces;
						if (strPieces != null) {
							resumeOrder = parseSavedPieces(strPieces);
						}
					}
				}
			}

			// resumeOrder stays null when nothing is restored or the saved order doesn't parse.
			shuffleTask = new PieceBuildTask(this);
			// The task runs in the background, so the labels below are filled in straight after it
			// starts.
			shuffleTask.execute(resumeOrder);

			timeView.setText(timeLabel + " " + PuzzleUtils.formatTime(elapsedTime));
			stepsView.setText(stepsLabel + " " + steps);
			eyeTimesView.setText(" x " + eyeTimes);
			moveTimesView.setText(" x " + moveTimes);

		}
		super.onWindowFocusChanged(hasFocus);
	}

}
