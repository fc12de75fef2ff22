/*
 * Lists the user's puzzle packages in a grid and lets them play, rebuild, delete or keep
 * downloading each one. onCreate opens the database, sets up the ad banner, creates the positions
 * list, starts NewGameLoadTask and registers three receivers: icon progress, zip progress and
 * network changes, all feeding NewGameHandler. Grid positions are two above indexes into
 * positions, and each entry of positions is an index into puzzles, so every static helper looks a
 * package up as puzzles.get(positions.get(position - 2)). Playing a package that is not installed
 * marks it scheduled and starts DownloadZipService. The iconPending and zipPending flags let the
 * network receiver restart the matching service after a reconnect.
 */
package org.drameria.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.drameria.database.DatabaseHelper2;
import org.aa.puzzle.cars.R;
import org.drameria.puzzle.services.DownloadIconReceiver;
import org.drameria.puzzle.services.DownloadIconService;
import org.drameria.puzzle.services.DownloadZipReceiver;
import org.drameria.puzzle.services.DownloadZipService;
import org.drameria.puzzle.services.NetworkAvailableReceiver;

public class NewGameActivity extends Activity {
	private static final String TAG = NewGameActivity.class.getName();

	/**
	 * Static, so it is shared by every instance and outlives the activity; the zip receiver
	 * overwrites it with each progress broadcast.
	 */
	static int downloadPercent = 0;

	MyApp app;
	ProgressBar progressBar;

	SQLiteDatabase database;
	DatabaseHelper2 dbHelper;
	/**
	 * Sorted PuzzleInfo list; positions holds indexes into it in grid order.
	 */
	List puzzles;
	// sequence of packages
    List positions;
	
	NewGameAdapter adapter;

	private AdView adView = null;
	private LinearLayout adLayout = null;

	Bitmap defaultIcon;

	private DownloadIconReceiver iconDownloadReceiver;
	private DownloadZipReceiver zipDownloadReceiver;

	private NetworkAvailableReceiver networkAvailableReceiver;

	boolean networkAvailable;
	/**
	 * Once true it stays true, so the handler gets at most one network error per activity.
	 */
	boolean errorReported;
	boolean iconPending;
	boolean zipPending;
	
	NewGameHandler handler;

	String errorMessage;

	// grid positions are offset by two from the package positions
	static void rebuildPackage(NewGameActivity activity, int position) {
		// Grid position 5 reads positions.get(3), which gives the index of the package in puzzles.
		int index = position - 2;
		PuzzleInfo puzzleInfo = (PuzzleInfo) activity.puzzles.get((Integer) activity.positions.get(index));
		puzzleInfo.installStatus = "scheduled";
		// The file is deleted and the download started only if the update changed at least one
		// row; otherwise the package is left as it was on disk.
		if (activity.dbHelper.updatePuzzle(puzzleInfo, activity.database) > 0) {
			File file = activity.app.getPuzzleFile(puzzleInfo.code);
			if (file != null && file.exists()) {
				file.delete();
			}
			activity.puzzles.set((Integer) activity.positions.get(index), puzzleInfo);
			activity.adapter.notifyDataSetChanged();
			activity.startService(new Intent(activity, DownloadZipService.class));
		}
	}
	
	/**
	 * Returns the load task kept in the view's AsyncBitmapDrawable, or null when the view is null
	 * or shows anything else, such as a cached bitmap.
	 */
	static PackageIconLoadTask getIconTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncBitmapDrawable) {
				AsyncBitmapDrawable downloadedDrawable = (AsyncBitmapDrawable) drawable;
				return downloadedDrawable.getTask();
			}
		}
		return null;
	}

	/**
	 * The confirm button passes position to DeletePackageClickListener. The cancel button does
	 * nothing further.
	 */
	static void showDeleteDialog(NewGameActivity activity, int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.NEWGAME_GRID_DELETE_TITLE);
		builder.setMessage(R.string.NEWGAME_GRID_DELETE_MSG);
		builder.setPositiveButton(R.string.NEWGAME_GRID_DELETE_YES, new DeletePackageClickListener(activity, position));
		builder.setNegativeButton(R.string.NEWGAME_GRID_DELETE_NO, new DeleteCancelListener(activity));
		builder.show();
	}
	
	/**
	 * Synchronized on the activity so two callers cannot rebuild puzzles at once. On a query error
	 * the stack trace is printed, puzzles becomes an empty list and false is returned.
	 */
	final synchronized boolean loadPuzzles() {
		boolean bSuc = false;
		CopyOnWriteArrayList xPuzzleList = null;
		try {
			Map allPuzzles = DatabaseHelper2.getAllPuzzles(database);
			xPuzzleList = new CopyOnWriteArrayList(allPuzzles.values());
			bSuc = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		puzzles = new ArrayList();
		// Drains the copy from the front; after a failed query the copy is null and the loop does
		// nothing.
		while (xPuzzleList != null && !xPuzzleList.isEmpty()) {
			puzzles.add(xPuzzleList.remove(0));
		}
		
		// puzzles is never null here; sorting is skipped for zero or one entry.
		if (puzzles != null && puzzles.size() > 1) {
			final PreferredNameComparator comparator = new PreferredNameComparator(
					app.getInnerPackageCode());
			Collections.sort(puzzles, comparator);
		}
		return bSuc;
	}

	// plays an installed package, otherwise schedules its download
	static void playPackage(NewGameActivity activity, int position) {
		// Position 2 is the first package, index 0.
		int index = position - 2;
		PuzzleInfo puzzleInfo = (PuzzleInfo) activity.puzzles.get((Integer) activity.positions.get(index));
		// When openZipFile finds no installed package, the puzzle is marked "scheduled" and the
		// zip download starts instead of opening the game.
		if (activity.app.openZipFile(puzzleInfo.code) == null) {
			puzzleInfo.installStatus = "scheduled";
			// The download starts whatever updatePuzzle returns, unlike rebuildPackage, which
			// checks the row count.
			activity.dbHelper.updatePuzzle(puzzleInfo, activity.database);
			activity.puzzles.set((Integer) activity.positions.get(index), puzzleInfo);
			activity.startService(new Intent(activity, DownloadZipService.class));
		} else {
			// The NEWGAME.PACKAGE event is logged with the code, the package code and zip entries
			// are set up, ActPicsGrid opens, and this activity finishes so back does not return
			// here.
			Map<String, String> params = new HashMap<String, String>();
			params.put("CODE", puzzleInfo.code);
			FlurryAgent.logEvent("NEWGAME.PACKAGE", params);
			MyApp.setPackageCode(puzzleInfo.code);
			activity.app.getZipEntries();
			Intent intent = new Intent();
			intent.setClass(activity, ActPicsGrid.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Play is always offered, Rebuild only when packageUrl is non-blank, and Delete only when the
	 * index is above zero, so the package at position 2 cannot be deleted.
	 */
	static void showPackageOptions(NewGameActivity activity, int position) {
		int index = position - 2;
		CharSequence[] options;
		if (index == 0) {
			PuzzleInfo puzzleInfo = (PuzzleInfo) activity.puzzles.get((Integer) activity.positions.get(index));
			if (puzzleInfo.packageUrl != null && !puzzleInfo.packageUrl.trim().equalsIgnoreCase("")) {
				options = new CharSequence[] { activity.getString(R.string.NEWGAME_GRID_OPTIONS_PLAY),
						activity.getString(R.string.NEWGAME_GRID_OPTIONS_REBUILD) };
			} else {
				options = new CharSequence[] { activity.getString(R.string.NEWGAME_GRID_OPTIONS_PLAY) };
			}
		} else {
			// Reached only when the index is not zero, so this returns for negative indexes, that
			// is grid positions 0 and 1, without showing a dialog.
			if (index <= 0) {
				return;
			}
			PuzzleInfo puzzleInfo = (PuzzleInfo) activity.puzzles.get((Integer) activity.positions.get(index));
			if (puzzleInfo.packageUrl != null && !puzzleInfo.packageUrl.trim().equalsIgnoreCase("")) {
				options = new CharSequence[] { activity.getString(R.string.NEWGAME_GRID_OPTIONS_PLAY),
						activity.getString(R.string.NEWGAME_GRID_OPTIONS_REBUILD),
						activity.getString(R.string.NEWGAME_GRID_OPTIONS_DELETE) };
			} else {
				options = new CharSequence[] { activity.getString(R.string.NEWGAME_GRID_OPTIONS_PLAY),
						activity.getString(R.string.NEWGAME_GRID_OPTIONS_DELETE) };
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.NEWGAME_GRID_OPTIONS_TITLE));
		// The listener receives the same options array, whose length and order depend on the
		// branch above.
		builder.setItems(options, new NewGameDialogListener(activity, position, options));
		builder.setPositiveButton(R.string.NEWGAME_GRID_OPTIONS_CLOSE, new PackageOptionsCloseListener(activity));
		builder.show();
	}

	static void showDownloadingOptions(NewGameActivity activity, int position) {
		// A package still downloading gets two choices: continue downloading or delete.
		CharSequence[] options = { activity.getString(R.string.NEWGAME_GRID_OPTIONS_CONTINUE_DOWNLOADING),
				activity.getString(R.string.NEWGAME_GRID_OPTIONS_DELETE) };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.NEWGAME_GRID_OPTIONS_TITLE));
		builder.setItems(options, new PackageActionDialogListener(activity, position, options));
		builder.setPositiveButton(R.string.NEWGAME_GRID_OPTIONS_CLOSE, new DownloadingOptionsCloseListener(activity));
		builder.show();
	}

	/**
	 * position is a grid position; positions lookups subtract two from it.
	 */
	public final void loadIcon(final int position, final ImageView imageView,
			final PuzzleInfo puzzleInfo) {
		// Cache hits are drawn at once; on a miss the icon file name is the storage directory plus
		// the code plus .cyp.
		if (app.bitmapCache.get(puzzleInfo.code) != null) {
			imageView.setImageBitmap((Bitmap) (app.bitmapCache.get(puzzleInfo.code)));
			// Here installed and oldversion packages are opaque (0xFF), and every other status is
			// dimmed to alpha 100.
			if (puzzleInfo.installStatus
					.equalsIgnoreCase("installed")
					|| puzzleInfo.installStatus
							.equalsIgnoreCase("oldversion")) {
				imageView.setAlpha(0xFF);
			} else {
				imageView.setAlpha(100);
			}

			// set background if it's lastplay
			if (puzzleInfo.code.equalsIgnoreCase(
							AppProperties.properties.getProperty("lastplay.package.code", ""))) {
				imageView.setBackgroundResource(R.drawable.bg_newgame_package);
				// 5 dp scaled to pixels, e.g. density 1.5 gives (int) 7.5 = 7; a density below 0.2
				// truncates to 0 and falls back to 5.
				int paddingpix = (int) (0x5 * app.displayMetrics.density);
				if (paddingpix == 0)
					paddingpix = 5;
				imageView.setPadding(paddingpix, paddingpix, paddingpix,
						paddingpix);
			} else {
				// Padding is cleared for every other package, since a view may have been padded
				// for the last-played one.
				imageView.setPadding(0, 0, 0, 0);
			}
		} else {
			final String fileName = app.getStorageDirPath()
					+ puzzleInfo.code
					+ ".cyp";
			final File f = new File(fileName);
			final BitmapFactory.Options options = new BitmapFactory.Options(); 
			// Reads only the header: a non-positive width means the file is absent or not a
			// decodable image.
			options.inJustDecodeBounds = true; 
			BitmapFactory.decodeFile(f.toString(), options);
			if (options.outWidth <= 0) {
				// icon url is known but the icon is not downloaded yet, so update db
				if (puzzleInfo.iconUrl != null
						&& !puzzleInfo.iconUrl.trim().equalsIgnoreCase("")
						&& !puzzleInfo.iconStatus
								.equalsIgnoreCase("oldversion")) {
					puzzleInfo.iconStatus = ("oldversion");
					dbHelper.updatePuzzle(puzzleInfo, database);
					// Writes back through positions, e.g. grid position 4 replaces
					// puzzles[positions[2]]; the status check keeps this to one write per puzzle.
					puzzles.set(((Integer) positions.get(position - 2)).intValue(), puzzleInfo);
				}

				// Remembered so the network receiver can restart icon downloads after a reconnect.
				iconPending = true;
				// start download icon service
				if (networkAvailable && !app.isIconServiceRunning()) {					
					this.startService(new Intent(this,
							DownloadIconService.class));
				}

				adapter.notifyDataSetChanged();
			} else {
				boolean cancelPotentialWork = true;

				// cancel previous task, if exists
				PackageIconLoadTask bitmapDownloaderTask = getIconTask(imageView);
				// A view can be rebound to another position: a task for this same position is
				// kept, and one for a different position is cancelled and replaced.
				if (bitmapDownloaderTask != null) {
					if (bitmapDownloaderTask.position == position) {
						cancelPotentialWork = false;
					} else {
						bitmapDownloaderTask.cancel(true);
						cancelPotentialWork = true;
					}
				}

				if (cancelPotentialWork) {
					final PackageIconLoadTask task = new PackageIconLoadTask(this,
							position, imageView);
					// The placeholder holds the task so getIconTask finds it on the next bind; it
					// is set on the view before the task runs.
					final AsyncBitmapDrawable downloadedDrawable = new AsyncBitmapDrawable(
							this.getResources(), defaultIcon, task);
					imageView.setImageDrawable(downloadedDrawable);
					task.execute(puzzleInfo);
				}
			}
		}
	}
	
    /**
     * Back opens ActMain explicitly and finishes this screen.
     */
    @Override
	public void onBackPressed() {
	    Intent intent = new Intent();
	    intent.setClass(this, ActMain.class);
	    startActivity(intent);
	    finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_game_activity);

		app = (MyApp) getApplicationContext();
		// initialize network connection indicator
		networkAvailable = app.isNetworkAvailable();
		app.clearPicPaths();

		dbHelper = new DatabaseHelper2(this, app.getMorePuzzlesDataPath());
		// Writable because the helpers update puzzle rows; closed in onDestroy.
		database = dbHelper.getWritableDatabase();

		progressBar = (ProgressBar) findViewById(R.id.InitAllPuzzlesProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();

		this.defaultIcon = app.createRoundedDashedBitmap(10.0F);

		// set the layout size to the same as the banner,
		// so that nothing else overlaps with it.
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		adLayout.setMinimumHeight(app.getAdHeight());

		// Create ad in linearLayout.
		if (!app.isAdultMode()) {
			adView = new AdView(this,
					app.getAdSize(),
					AppProperties.properties.getProperty("ad_unit_id"));
			adLayout.addView(adView);
			AdRequest ar = new AdRequest();
			ar.setLocation(app.getLastLocation());
			ar.setKeywords(PuzzleUtils.getTagWords());

			// The emulator is registered as a test device, so it receives test ads.
			ar.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.loadAd(ar);
		}

		// Created before NewGameLoadTask starts, so it is non-null from then on.
		positions = new ArrayList(); 
		
		new NewGameLoadTask(this).execute();

		GridView newGameGridView = (GridView) this
				.findViewById(R.id.newGameGridView);
		adapter = new NewGameAdapter(this, this);
		newGameGridView.setAdapter(adapter);
		newGameGridView
				.setOnItemClickListener(new org.drameria.puzzle.NewGameItemClickListener(
						this));
		newGameGridView
		  .setOnItemLongClickListener(new org.drameria.puzzle.NewGameItemLongClickListener(
						this));
		
		handler = new NewGameHandler(this);

		iconDownloadReceiver = new DownloadIconReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				handler.sendMessage(handler.obtainMessage(1));
			}
		};

		zipDownloadReceiver = new DownloadZipReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The zip broadcast must carry the percentage as an Integer extra; it is stored
				// before the handler is told to refresh.
				downloadPercent = (Integer) intent.getExtras().get(
						"INTENT_EXTRA_INT_DOWNLOADING_PERCENT");
				handler.sendMessage(handler.obtainMessage(1));
			}
		};

		networkAvailableReceiver = new NetworkAvailableReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// IS_AVAILABLE must be a Boolean extra, or the unboxing throws.
				networkAvailable = (Boolean) intent.getExtras().get(
						"IS_AVAILABLE");

				// Each pending flag restarts only its own service on reconnect.
				if (networkAvailable && zipPending) {
					startService(new Intent(NewGameActivity.this,
							DownloadZipService.class));
				}
				if (networkAvailable && iconPending) {
					startService(new Intent(NewGameActivity.this,
							DownloadIconService.class));
				}

				// An error is reported only while something is pending, the network is down and
				// none was reported yet; a null or empty ERROR_MSG still sets the flag but posts
				// nothing.
				if ((iconPending || zipPending) && !networkAvailable
						&& !errorReported) {
					errorReported = true;
					errorMessage = (String) intent.getExtras().get(
							"ERROR_MSG");
					if (errorMessage != null
							&& errorMessage.length() > 0) {
						handler.sendMessage(handler.obtainMessage(2));
					}
				}
			}
		};

		final IntentFilter filter = new IntentFilter();
		// Actions are prefixed with the package name, so only broadcasts built the same way match.
		filter.addAction(this.getPackageName()
				+ DownloadIconReceiver.downloadIconAction);
		this.registerReceiver(iconDownloadReceiver, filter);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(this.getPackageName()
				+ DownloadZipReceiver.downloadZipAction);
		this.registerReceiver(zipDownloadReceiver, filter2);

		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(this.getPackageName()
				+ NetworkAvailableReceiver.ACTION_AVAILABLE);
		this.registerReceiver(networkAvailableReceiver, filter3);
	}

	@Override
	public void onDestroy() {
		if (database != null) {
			database.close();
		}
		if (adView != null) {
			adView.destroy();
		}

		// All three receivers registered in onCreate are unregistered here; Android reports a leak
		// otherwise.
		this.unregisterReceiver(iconDownloadReceiver);
		this.unregisterReceiver(zipDownloadReceiver);

		this.unregisterReceiver(networkAvailableReceiver);
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session runs from onStart to onStop, where onEndSession closes it.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
