/*
 * Tests run against a fake media store: Media, registered under the authority "media", answers
 * every query with the paths in Media.images. picture writes JPEGs with a red left half and a blue
 * right half, so that crops and rotations can be checked by pixel colour. The helpers showing,
 * folders and open wait on progress bars and child counts before the test goes on, and delete runs
 * the long press, menu and confirm steps. Scores live in CustomProperties and imported originals
 * in the fileinfo table; each test checks both.
 */
package org.drameria.puzzle.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.aa.puzzle.cars.R;
import org.drameria.database.DatabaseHelper;
import org.drameria.puzzle.ActPreview;
import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.Host;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.NewGameActivity;
import org.drameria.puzzle.PuzzleUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Custom pictures: the grid, select and delete, adding one from the gallery or the camera, the
 * batch import from the gallery's folders, and a custom picture's scores.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomTest
{
	/** The host's media store: answers the DATA column for the images the test wrote on disk. */
	public static class Media extends ContentProvider
	{
		/**
		 * Shared by the test and the provider; setUp empties it before each test.
		 */
		static List<String> images = new ArrayList<>();

		/**
		 * Ignores the URI, projection and selection: every query returns all listed paths, one row
		 * each, in the DATA column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : images)
				cursor.addRow(new Object[] { path });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	MyApp app;

	@Before
	public void setUp()
	{
		Media.images.clear();
		Robolectric.setupContentProvider(Media.class, "media");
		app = Host.app();
	}

	@After
	public void tearDown()
	{
		Host.reset();
	}

	/** A JPEG on disk, its left half red and its right half blue. */
	static File picture(String dir, String name, int w, int h) throws Exception
	{
		// For example, with w = 800, columns 0 to 399 are red and 400 to 799 are blue.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				image.setRGB(x, y, x < w / 2 ? 0xff0000 : 0x0000ff);
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
		return file;
	}

	static ActCusGrid showing(Activity activity, int count)
	{
		ActCusGrid grid = (ActCusGrid) activity;
		// Also waits for the adapter, so a count of 0 means the grid has loaded and is empty.
		Host.idleUntil(() -> grid.adapter != null && grid.gridView.getChildCount() == count);
		return grid;
	}

	static Spinner spinner(View view)
	{
		if (view instanceof Spinner)
			return (Spinner) view;
		// Depth-first search through the view tree. It returns the first Spinner found, or null if
		// there is none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			Spinner spinner = spinner(((ViewGroup) view).getChildAt(i));
			if (spinner != null)
				return spinner;
		}
		return null;
	}

	static boolean marked(GridView grid, int pos)
	{
		// Child 1 of a cell is the selection mark; it is visible when the picture is selected.
		return ((ViewGroup) grid.getChildAt(pos)).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	static void record(SQLiteDatabase db, String name, String path)
	{
		FileInfo info = new FileInfo();
		info.name = name;
		info.date = new Date();
		info.path = path;
		// A fileinfo row links an imported picture's name to the path of its original.
		DatabaseHelper.insertFileInfo(info, db);
	}

	static void delete(ActCusGrid grid, int pos, int left)
	{
		// The long press selects that picture, the delete menu item asks for confirmation, and the
		// positive button confirms. The helper then waits until the progress bar is gone and left
		// cells remain.
		grid.gridView.getChildAt(pos).performLongClick();
		shadowOf(grid).clickMenuItem(R.id.actionbar_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> grid.progressBar.getVisibility() != View.VISIBLE && grid.gridView.getChildCount() == left);
	}

	@Test
	public void customTileShowsPicturesInNameOrderAndTapOpensTheirPreview() throws Exception
	{
		// The files are written in reverse order, and the check below expects them listed by name:
		// _01, _02, then the third.
		File late = picture(app.getPicsPath(), "custom_20240102000000.chr", 640, 960);
		File second = picture(app.getPicsPath(), "custom_20240101000000_02.chr", 640, 960);
		File first = picture(app.getPicsPath(), "custom_20240101000000_01.chr", 640, 960);
		NewGameActivity newGame = Robolectric.buildActivity(NewGameActivity.class).setup().get();
		Host.idleUntil(() -> newGame.findViewById(R.id.InitAllPuzzlesProgressBar).getVisibility() != View.VISIBLE);
		GridView tiles = newGame.findViewById(R.id.newGameGridView);
		// The tile at position 1 of the new-game grid opens the custom pictures.
		tiles.performItemClick(tiles.getChildAt(1), 1, 1);

		ActCusGrid grid = showing(Host.nextActivity(), 3);
		assertEquals(Arrays.asList(first.getPath(), second.getPath(), late.getPath()), app.getPicPaths());
		for (int i = 0; i < 3; i++)
		{
			ImageView cell = (ImageView) ((ViewGroup) grid.gridView.getChildAt(i)).getChildAt(0);
			Host.idleUntil(() -> ((BitmapDrawable) cell.getDrawable()).getBitmap() != null);
			Bitmap thumb = ((BitmapDrawable) cell.getDrawable()).getBitmap();
			// Thumbnails are scaled below the 640 x 960 source.
			assertTrue(thumb.getWidth() < 640 && thumb.getHeight() < 960);
		}
		grid.gridView.getChildAt(1).performClick();
		ActPreview preview = (ActPreview) Host.nextActivity();
		assertTrue(preview.getIntent().getBooleanExtra("isCustom", false));
		assertEquals(second.getPath(), preview.getIntent().getStringExtra("currentCustomPic"));

		// Back leads from the preview to the custom grid and then to the new-game screen.
		preview.onBackPressed();
		showing(Host.nextActivity(), 3).onBackPressed();
		assertTrue(Host.nextActivity() instanceof NewGameActivity);
	}

	@Test
	public void longPressSelectsAndDeleteRemovesThePicturesFilesScoresAndRows() throws Exception
	{
		File a = picture(app.getPicsPath(), "custom_20240101000000_01.chr", 60, 90);
		File b = picture(app.getPicsPath(), "custom_20240101000000_02.chr", 60, 90);
		File c = picture(app.getPicsPath(), "custom_20240102000000.chr", 60, 90);
		SQLiteDatabase db = new DatabaseHelper(app, app.getCustomDataPath()).getWritableDatabase();
		for (File file : new File[] { a, b, c })
			record(db, file.getName(), "/sdcard/DCIM/" + file.getName());
		Properties props = CustomProperties.properties;
		// Score keys read bestscore.steps or bestscore.time, then the file name between custom_
		// and .chr, then rows and columns. lastplay.picdate names the last picture played, which
		// here is c.
		props.setProperty("bestscore.steps.20240101000000_01.4.3", "12");
		props.setProperty("bestscore.time.20240101000000_01.4.3", "40");
		props.setProperty("bestscore.steps.20240102000000.4.3", "9");
		props.setProperty("lastplay.picdate", "20240102000000");
		props.setProperty("lastplay.pieces", "2,1,3,4,5,6,7,8,9,10,11,12");
		ActCusGrid grid = showing(Robolectric.buildActivity(ActCusGrid.class).setup().get(), 3);

		// A long press starts select mode with that picture; taps toggle; the spinner counts.
		grid.gridView.getChildAt(1).performLongClick();
		grid.gridView.getChildAt(0).performClick();
		Host.idleUntil(() -> marked(grid.gridView, 0) && marked(grid.gridView, 1) && !marked(grid.gridView, 2));
		Spinner spinner = spinner(grid.getWindow().getDecorView());
		assertEquals("2 selected", spinner.getSelectedItem());
		spinner.setSelection(1);
		Host.idleUntil(() -> marked(grid.gridView, 2));
		assertEquals("3 selected", spinner.getSelectedItem());
		spinner.setSelection(2);
		Host.idleUntil(() -> !marked(grid.gridView, 0) && !grid.selectMode);

		// Deleting a removes its file, its fileinfo row and its scores. The saved game stays,
		// because it belongs to c.
		delete(grid, 0, 2);
		assertFalse(a.exists());
		assertTrue(b.exists() && c.exists());
		assertEquals(Arrays.asList("/sdcard/DCIM/" + b.getName(), "/sdcard/DCIM/" + c.getName()), DatabaseHelper.getOriginalPaths(db));
		assertNull(props.getProperty("bestscore.steps.20240101000000_01.4.3"));
		assertNull(props.getProperty("bestscore.time.20240101000000_01.4.3"));
		assertEquals("9", props.getProperty("bestscore.steps.20240102000000.4.3"));
		assertNotNull(props.getProperty("lastplay.pieces"));
		assertFalse(grid.selectMode || marked(grid.gridView, 0) || grid.menu.findItem(R.id.actionbar_delete).isVisible());

		// The last played picture: its saved game goes with it.
		delete(grid, 1, 1);
		assertFalse(c.exists());
		assertNull(props.getProperty("lastplay.picdate"));
		assertNull(props.getProperty("lastplay.pieces"));
	}

	ActCusEditPic open(int menuItem)
	{
		// Saving needs a phone with its storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActCusGrid grid = showing(Robolectric.buildActivity(ActCusGrid.class).setup().get(), 0);
		// The menu item opens the editor, and focus lets it lay out its views.
		shadowOf(grid).clickMenuItem(menuItem);
		ActCusEditPic edit = (ActCusEditPic) Host.nextActivity();
		edit.onWindowFocusChanged(true);
		return edit;
	}

	void returnPicture(ActCusEditPic edit, Intent request, Intent result)
	{
		// Removes the picker's start from the app's queue, so that save's peek sees only the grid
		// started after saving.
		shadowOf(app).getNextStartedActivity();
		// Hands the editor the picker's or camera's result, as if it had come back.
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, result);
		Host.idleUntil(() -> edit.progressBar.getVisibility() == View.GONE && edit.previewView.getDrawable() != null);
	}

	/** Saves, then checks the grid comes back showing the saved picture, of the play area's size. */
	Bitmap save(ActCusEditPic edit)
	{
		shadowOf(edit).clickMenuItem(R.id.actionbar_save);
		Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		showing(Host.nextActivity(), 1);
		Bitmap saved = BitmapFactory.decodeFile((String) app.getPicPaths().get(0));
		// The saved picture is the screen's width by the editor's availHeight.
		assertEquals(app.displayMetrics.widthPixels + "x" + edit.availHeight, saved.getWidth() + "x" + saved.getHeight());
		return saved;
	}

	/** Fingers on the screen at these offsets from the crop rectangle's first place. */
	void touch(ActCusEditPic edit, int[] at, int action, int... xy)
	{
		// xy holds x, y pairs, one per finger. For example, 20, 20, 60, 60 gives two pointers.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0, 1 and so on stay the same across events, so each finger is tracked.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + xy[2 * i];
			coords[i].y = at[1] + xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Sent to the decor view, as a screen touch would be.
		edit.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void galleryPictureIsCroppedWhereTheRectangleIsMovedAndResized() throws Exception
	{
		File source = picture(Environment.getExternalStorageDirectory() + "/DCIM", "a.jpg", 800, 600);
		Media.images.add(source.getPath());
		ActCusEditPic edit = open(R.id.actionbar_add_one);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Media answers this URI with the source path.
		returnPicture(edit, pick, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

		// The rectangle shows over the picture's top left, in the play area's shape.
		float shape = (float) app.displayMetrics.widthPixels / edit.availHeight;
		Host.idleUntil(() -> edit.cropView.getWidth() > 0);
		assertEquals(shape, (float) edit.cropView.getWidth() / edit.cropView.getHeight(), 0.02f);
		int[] at = new int[2];
		edit.cropView.getLocationInWindow(at);

		// Two fingers spread: it grows as far as the picture's bottom, keeping its shape.
		int height = edit.cropView.getHeight(), second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The fingers start 40 px apart and end 100 px apart, which grows the rectangle. It stops
		// at the picture's bottom.
		touch(edit, at, MotionEvent.ACTION_DOWN, 20, 20);
		touch(edit, at, MotionEvent.ACTION_POINTER_DOWN | second, 20, 20, 60, 60);
		touch(edit, at, MotionEvent.ACTION_MOVE, 20, 20, 120, 120);
		touch(edit, at, MotionEvent.ACTION_POINTER_UP | second, 20, 20, 120, 120);
		touch(edit, at, MotionEvent.ACTION_UP, 20, 20);
		assertTrue(edit.cropView.getHeight() > height);
		assertEquals(edit.previewView.getBottom(), edit.cropView.getBottom());
		assertEquals(shape, (float) edit.cropView.getWidth() / edit.cropView.getHeight(), 0.02f);

		// One finger drags it to the picture's right edge, over the blue half.
		touch(edit, at, MotionEvent.ACTION_DOWN, 20, 20);
		touch(edit, at, MotionEvent.ACTION_MOVE, 400, 20);
		touch(edit, at, MotionEvent.ACTION_UP, 400, 20);
		assertEquals(edit.previewView.getRight(), edit.cropView.getRight());

		Bitmap saved = save(edit);
		// The crop lies over the blue right half, so both the centre and the right edge of the
		// saved picture are blue.
		assertTrue(Color.blue(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)) > 200);
		assertTrue(Color.blue(saved.getPixel(saved.getWidth() - 1, saved.getHeight() / 2)) > 200);
		// The source's path is stored as the original of the saved picture.
		assertEquals(Collections.singletonList(source.getPath()),
				DatabaseHelper.getOriginalPaths(new DatabaseHelper(app, app.getCustomDataPath()).getReadableDatabase()));
	}

	@Test
	public void cameraPhotoIsSavedAndItsFileDeleted() throws Exception
	{
		ActCusEditPic edit = open(R.id.actionbar_add_camera);
		Intent shot = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The camera is asked to write its photo into the app's camera folder.
		File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(app.getCameraPath()), photo.getParentFile());
		// Writes the photo where the camera would, then returns with no data, so the editor reads
		// that file.
		picture(photo.getParent(), photo.getName(), 600, 800);
		returnPicture(edit, shot, null);

		save(edit);
		// Once the picture is saved, the camera's photo file is deleted.
		assertFalse(photo.exists());
	}

	static String image(String path) throws Exception
	{
		// The path is taken as relative to external storage; every such image is 500 x 400.
		File file = new File(Environment.getExternalStorageDirectory(), path);
		return picture(file.getParent(), file.getName(), 500, 400).getPath();
	}

	/** A gallery image whose EXIF orientation says it is to be turned by 90 degrees. */
	static String rotatedImage(String path) throws Exception
	{
		return turned(new File(image(path)));
	}

	/** Gives a JPEG on disk the EXIF orientation that says it is to be turned by 90 degrees. */
	static String turned(File file) throws Exception
	{
		byte[] jpeg = Files.readAllBytes(file.toPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The segment goes right after the two-byte start-of-image marker, before everything else
		// in the file.
		out.write(jpeg, 0, 2);
		// APP1 "Exif": a big-endian TIFF header and one IFD entry, Orientation (0x0112) = 6.
		out.write(new byte[] { (byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 });
		// The rest of the original JPEG follows unchanged.
		out.write(jpeg, 2, jpeg.length - 2);
		Files.write(file.toPath(), out.toByteArray());
		return file.getPath();
	}

	static ActCusImagesFolder folders(ActCusImagesFolder folders, int count)
	{
		// Focus starts loading the folders; the helper waits until loading ends and count folders
		// are shown.
		folders.onWindowFocusChanged(true);
		Host.idleUntil(() -> folders.progressBar.getVisibility() == View.GONE && folders.folderGrid.getChildCount() == count);
		return folders;
	}

	static ActCusImagesSelect open(ActCusImagesFolder folders, String name, int count)
	{
		// Child 2 of a folder cell is its name label; every folder with that name is clicked.
		for (int i = 0; i < folders.folderGrid.getChildCount(); i++)
			if (((TextView) ((ViewGroup) folders.folderGrid.getChildAt(i)).getChildAt(2)).getText().toString().equals(name))
				folders.folderGrid.getChildAt(i).performClick();
		ActCusImagesSelect select = (ActCusImagesSelect) Host.nextActivity();
		GridView grid = (GridView) select.findViewById(R.id.imagesGrid);
		Host.idleUntil(() -> select.progressBar.getVisibility() == View.GONE && grid.getChildCount() == count);
		return select;
	}

	@Test
	public void selectedImagesOfSeveralFoldersAreImportedAndNotOfferedAgain() throws Exception
	{
		String imported = image("DCIM/Camera/a.jpg"), b = image("DCIM/Camera/b.jpg"), e = image("DCIM/Camera/e.jpg");
		// imported and old are already recorded below, so they are not offered. bad is in Trips
		// but cannot be decoded.
		String old = image("Old/x.jpg"), c = image("Trips/c.jpg"), turned = rotatedImage("Trips/r.jpg");
		String bad = new File(new File(c).getParent(), "bad.jpg").getPath();
		Files.write(new File(bad).toPath(), "not a picture".getBytes());
		Media.images.addAll(Arrays.asList(imported, b, e, old, bad, c, turned));
		SQLiteDatabase db = new DatabaseHelper(app, app.getCustomDataPath()).getWritableDatabase();
		record(db, "custom_1.chr", imported);
		record(db, "custom_2.chr", old);

		// Folders still holding images not imported, each shown by the first of them.
		ActCusGrid grid = showing(Robolectric.buildActivity(ActCusGrid.class).setup().get(), 0);
		shadowOf(grid).clickMenuItem(R.id.actionbar_add_batch);
		ActCusImagesFolder folders = folders((ActCusImagesFolder) Host.nextActivity(), 2);
		// Each folder is shown by its first image not yet imported: b for Camera, and bad for
		// Trips, as it comes first in the media order. Old holds only an imported image, so it is
		// not listed.
		assertEquals(new HashSet<>(Arrays.asList(b, bad)), new HashSet<>(folders.folderPaths));

		// Trips offers bad, c and the turned image. Select all, select none, then select all
		// again.
		ActCusImagesSelect select = open(folders, "Trips", 3);
		Spinner spinner = spinner(select.getWindow().getDecorView());
		spinner.setSelection(1);
		Host.idleUntil(() -> "3 selected".equals(spinner.getSelectedItem()));
		spinner.setSelection(2);
		Host.idleUntil(() -> "0 selected".equals(spinner.getSelectedItem()));
		spinner.setSelection(1);
		Host.idleUntil(() -> "3 selected".equals(spinner.getSelectedItem()));
		assertTrue(marked((GridView) select.findViewById(R.id.imagesGrid), 2));
		select.onBackPressed();

		folders = folders((ActCusImagesFolder) Host.nextActivity(), 2);
		ActCusImagesSelect camera = open(folders, "Camera", 2);
		GridView images = (GridView) camera.findViewById(R.id.imagesGrid);
		// Only b is selected in Camera; e stays out.
		images.getChildAt(camera.images.indexOf(b)).performClick();
		Host.idleUntil(() -> marked(images, camera.images.indexOf(b)));
		assertEquals("1 selected", spinner(camera.getWindow().getDecorView()).getSelectedItem());
		camera.onBackPressed();

		folders = folders((ActCusImagesFolder) Host.nextActivity(), 2);
		// Three from Trips plus one from Camera make 4.
		assertEquals("4 selected", folders.getSupportActionBar().getTitle().toString());
		shadowOf(folders).clickMenuItem(R.id.actionbar_save);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress bar counts the undecodable image too, so it runs to 4.
		assertTrue(progress.isShowing() && progress.getMax() == 4);
		Host.idleUntil(() -> !progress.isShowing());
		assertEquals(4, progress.getProgress());

		// The image that can't be decoded is skipped; the others are cut to the play area, the
		// turned one turned upright: its red left half on top.
		grid = showing(Host.nextActivity(), 3);
		// The two earlier rows plus b, c and the turned image: bad gets no row.
		assertEquals(new HashSet<>(Arrays.asList(imported, old, b, c, turned)), new HashSet<>(DatabaseHelper.getOriginalPaths(db)));
		for (String path : new String[] { b, c, turned })
		{
			Bitmap picture = imported(db, path);
			int w = picture.getWidth(), h = picture.getHeight();
			assertEquals(folders.itemWidth + "x" + folders.itemHeight, w + "x" + h);
			// Upright imports keep red on the left and blue on the right. The turned image ends up
			// with red on top and blue below. The String references are compared, which works
			// because the same objects are passed in.
			assertEquals(path != turned, Color.red(picture.getPixel(w / 4, h / 2)) > 200 && Color.blue(picture.getPixel(3 * w / 4, h / 2)) > 200);
			assertEquals(path == turned, Color.red(picture.getPixel(w / 2, h / 4)) > 200 && Color.blue(picture.getPixel(w / 2, 3 * h / 4)) > 200);
		}
		db.close();

		shadowOf(grid).clickMenuItem(R.id.actionbar_add_batch);
		folders = folders((ActCusImagesFolder) Host.nextActivity(), 2);
		// With b and c now imported, Camera is shown by e and Trips still by bad.
		assertEquals(new HashSet<>(Arrays.asList(e, bad)), new HashSet<>(folders.folderPaths));
	}

	/** The picture imported from the gallery image at path. */
	Bitmap imported(SQLiteDatabase db, String path)
	{
		// Finds the picture's file name through the original path it was imported from.
		Cursor row = db.rawQuery("SELECT name FROM fileinfo WHERE path = ?", new String[] { path });
		row.moveToFirst();
		Bitmap picture = BitmapFactory.decodeFile(app.getPicsPath() + File.separator + row.getString(0));
		row.close();
		return picture;
	}

	@Test
	@Config(qualifiers = "land")
	public void aTurnedImageIsImportedAsSharpAsItsUprightTwinOnALandscapeScreen() throws Exception
	{
		// Stripes 2 px wide across an image twice the screen's width; its twin lies on its side.
		BufferedImage upright = new BufferedImage(940, 240, BufferedImage.TYPE_INT_RGB);
		BufferedImage side = new BufferedImage(240, 940, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 940; x++)
			for (int y = 0; y < 240; y++)
			{
				// Stripes two columns wide: columns 0 and 1 black, 2 and 3 white, and so on.
				upright.setRGB(x, y, x / 2 % 2 == 0 ? 0 : 0xffffff);
				// Upright pixel (x, y) goes to (y, 939 - x) of the side image. For example, (0, 0)
				// lands at (0, 939).
				side.setRGB(y, 939 - x, upright.getRGB(x, y));
			}
		File dir = new File(Environment.getExternalStorageDirectory(), "Stripes");
		dir.mkdirs();
		File a = new File(dir, "a.jpg"), b = new File(dir, "b.jpg");
		ImageIO.write(upright, "jpg", a);
		ImageIO.write(side, "jpg", b);
		String twin = a.getPath(), turned = turned(b);
		Media.images.addAll(Arrays.asList(twin, turned));

		ActCusImagesFolder folders = folders(Robolectric.buildActivity(ActCusImagesFolder.class).setup().get(), 1);
		// Selects both images directly through the app's selection, skipping the select screens.
		app.getSelectedPuzzles().addAll(Media.images);
		shadowOf(folders).clickMenuItem(R.id.actionbar_save);
		Host.idleUntil(() -> !folders.progressDialog.isShowing());
		SQLiteDatabase db = new DatabaseHelper(app, app.getCustomDataPath()).getReadableDatabase();
		Bitmap expected = imported(db, twin), actual = imported(db, turned);
		db.close();
		// Sums the red difference of every pixel. The average per pixel, out of 255, must stay
		// below 10.
		long difference = 0;
		for (int x = 0; x < expected.getWidth(); x++)
			for (int y = 0; y < expected.getHeight(); y++)
				difference += Math.abs(Color.red(expected.getPixel(x, y)) - Color.red(actual.getPixel(x, y)));
		// blurred, the stripes differ by about half their contrast on average
		assertTrue(difference / (expected.getWidth() * expected.getHeight()) < 10);
	}

	@Test
	public void finishingACustomPictureStoresItsBestScoreShownByPopupAndPreview() throws Exception
	{
		picture(app.getPicsPath(), "custom_20240101000000_01.chr", 300, 400);
		ActCusGrid grid = showing(Robolectric.buildActivity(ActCusGrid.class).setup().get(), 1);
		grid.gridView.getChildAt(0).performClick();
		Host.nextActivity().findViewById(R.id.previewBtnPuzzle).performClick();
		Activity pieces = Host.nextActivity();
		pieces.onWindowFocusChanged(true);
		ViewGroup board = pieces.findViewById(R.id.relativeLayoutPieces);
		int rows = Integer.parseInt(AppProperties.properties.getProperty("setting.rows"));
		int cols = Integer.parseInt(AppProperties.properties.getProperty("setting.cols"));
		// Waits until all rows times cols pieces are on the board and laid out with a width.
		Host.idleUntil(() -> board.getChildCount() == rows * cols && board.getChildAt(0).getWidth() > 0);
		// The whole picture fades out before the pieces can be moved; the clock runs a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The sleep is real time, so the game's recorded time comes out above zero.
		Thread.sleep(1500);

		// Drag each piece onto its own cell.
		int w = board.getChildAt(0).getWidth(), h = board.getChildAt(0).getHeight(), steps = 0;
		// Goes through the cells row by row. For each cell k it finds the piece whose index
		// computeIndex gives for that row and column, and skips it if it is already in place. For
		// example, with 3 columns, k = 4 is row 1, column 1, at (w, h).
		for (int k = 0; k < rows * cols; k++)
		{
			Host.idleUntil(() -> !board.isLayoutRequested());
			View piece = null;
			for (int i = 0; i < board.getChildCount(); i++)
				if ((Integer) board.getChildAt(i).getTag(R.id.piece_index) == PuzzleUtils.computeIndex(k / cols, k % cols, cols))
					piece = board.getChildAt(i);
			int x = (k % cols) * w, y = (k / cols) * h;
			if (piece.getLeft() == x && piece.getTop() == y)
				continue;
			long t = SystemClock.uptimeMillis();
			piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
			// The move lands 1 px inside the target cell, in board coordinates shifted by the
			// board's position.
			piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + 1 + board.getLeft(), y + 1 + board.getTop(), 0));
			View moved = piece;
			// The up event is sent only after layout has put the piece in the cell, and each drag
			// counts as one step.
			Host.idleUntil(() -> moved.getLeft() == x && moved.getTop() == y);
			piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
			steps++;
		}

		// The result popup, a private field read by reflection, appears once the last piece is
		// home.
		Host.idleUntil(() -> ReflectionHelpers.getField(pieces, "resultPopup") != null);
		// The key is the picture name without custom_ and .chr, followed by rows and columns.
		String key = "20240101000000_01." + rows + "." + cols;
		long time = Long.parseLong(CustomProperties.properties.getProperty("bestscore.time." + key));
		assertEquals("" + steps, CustomProperties.properties.getProperty("bestscore.steps." + key));
		assertTrue(time > 0);
		View result = ((PopupWindow) ReflectionHelpers.getField(pieces, "resultPopup")).getContentView();
		assertEquals(pieces.getString(R.string.finished_time) + PuzzleUtils.formatTime(time),
				((TextView) result.findViewById(R.id.finishedBestTime)).getText().toString());
		assertEquals(pieces.getString(R.string.finished_steps) + steps,
				((TextView) result.findViewById(R.id.finishedBestSteps)).getText().toString());

		pieces.onBackPressed();
		showing(Host.nextActivity(), 1).gridView.getChildAt(0).performClick();
		Host.nextActivity().findViewById(R.id.previewBtnScores).performClick();
		// The preview's Scores dialog lists the same time and steps for this grid size.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("P: " + rows + " x " + cols + "    T: " + PuzzleUtils.formatTime(time) + "    M: " + steps + "\n"));
	}
}
