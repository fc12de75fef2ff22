/*
 * Shows a grid of puzzle packages read from the more-puzzles database under a banner ad, and keeps
 * their icons current. onCreate opens a writable database, builds the adapter, starts
 * MorePuzzlesLoadTask and registers two receivers whose events go to MorePuzzlesHandler. loadIcon
 * fills one ImageView by the first route that applies: the shared bitmap cache, a background
 * decode of the icon file on disk by a BitmapLoadTask, or marking the icon missing and starting
 * DownloadIconService. networkConnected and iconsMissing are shared between loadIcon and the
 * network receiver, so a reconnect can restart icon downloads.
 */
package org.drameria.puzzle;

import android.app.Activity;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.drameria.database.DatabaseHelper2;
import org.aa.puzzle.cars.R;
import org.drameria.puzzle.services.DownloadIconReceiver;
import org.drameria.puzzle.services.DownloadIconService;
import org.drameria.puzzle.services.NetworkAvailableReceiver;
import org.drameria.puzzle.services.UpdatePuzzlesXmlService;

public class MorePuzzlesActivity extends Activity {
	static final String TAG = MorePuzzlesActivity.class.getName();

	MyApp myApp;
	ProgressBar progress = null;
	MorePuzzlesHandler handler;

	SQLiteDatabase database;
	DatabaseHelper2 dbHelper;
	/**
	 * Sorted PuzzleInfo list; loadPuzzles replaces it with a new list rather than editing it in
	 * place.
	 */
	List items;
	MorePuzzlesAdapter adapter;

	private LinearLayout adLayout = null;
	private AdView adView = null;

	/**
	 * Placeholder shown while an icon file is decoded; built once in onCreate.
	 */
	Bitmap defaultIcon;

	private DownloadIconReceiver iconDownloadReceiver;
	private NetworkAvailableReceiver networkAvailableReceiver;

	/**
	 * Seeded from MyApp in onCreate, then overwritten by every network broadcast.
	 */
	boolean networkConnected;
	/**
	 * Once true it stays true, so at most one network error message is posted per activity.
	 */
	boolean isShowingNetworkNotAvail;

	String networkErrorMessage;

	/**
	 * Set by loadIcon whenever an icon file is absent and never cleared here, so every later
	 * reconnect starts the icon service again.
	 */
	boolean iconsMissing;
	
	/**
	 * Returns the load task kept in the view's placeholder drawable, or null when the view is null
	 * or shows anything else, such as a cached bitmap.
	 */
	static BitmapLoadTask getIconTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof ThumbnailLoaderDrawable) {
				ThumbnailLoaderDrawable downloadedDrawable = (ThumbnailLoaderDrawable) drawable;
				return downloadedDrawable.getTaskRef();
			}
		}
		return null;
	}
	
	/**
	 * Synchronized on the activity so two callers cannot rebuild items at once. On a query error
	 * the stack trace is printed, items becomes an empty list and false is returned.
	 */
	final synchronized boolean loadPuzzles() {
		boolean bSuc = false;
		CopyOnWriteArrayList xPuzzleList = null;
		try {
			Map hmTmp = DatabaseHelper2.getAllPuzzles(database);
			xPuzzleList = new CopyOnWriteArrayList(hmTmp.values());
			bSuc = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		items = new ArrayList();
		// Drains the copy from the front into a plain ArrayList; after a failed query the copy is
		// null and the loop does nothing.
		while (xPuzzleList != null && !xPuzzleList.isEmpty()) {
			items.add(xPuzzleList.remove(0));
		}
		
		// items is never null here; sorting is skipped for zero or one entry.
		if (items != null && items.size() > 1) {
			final PreferredNameComparator comparator = new PreferredNameComparator(
					myApp.getInnerPackageCode());
			Collections.sort(items, comparator);
		}
		
		return bSuc;
	}

	/**
	 * Cache hits are drawn at once; otherwise the icon file name is the storage directory plus the
	 * puzzle code plus .cyp.
	 */
	public final void loadIcon(final int position, final ImageView imageView,
			final PuzzleInfo puzzleInfo) {
		if (myApp.bitmapCache.get(puzzleInfo.code) != null) {
			imageView.setImageBitmap((Bitmap) (myApp.bitmapCache.get(puzzleInfo.code)));
			// Packages whose status is notinstall or oldversion are fully opaque (0xFF); every
			// other status is dimmed to alpha 100.
			if (puzzleInfo.installStatus
					.equalsIgnoreCase("notinstall")
					|| puzzleInfo.installStatus
							.equalsIgnoreCase("oldversion")) {
				imageView.setAlpha(0xFF);
			} else {
				imageView.setAlpha(100);
			}
		} else {
			final String sDlCypFile = myApp.getStorageDirPath()
					+ puzzleInfo.code
					+ ".cyp";

			final File fDlOutCypFile = new File(sDlCypFile);
			final BitmapFactory.Options options = new BitmapFactory.Options(); 
			// Reads only the image header, so this checks that the file exists and decodes without
			// loading pixels; a non-positive width means it is absent or unreadable.
			options.inJustDecodeBounds = true; 
			BitmapFactory.decodeFile(fDlOutCypFile.toString(), options);
			if (options.outWidth <= 0) {
				// icon url is known but the icon is not downloaded yet, so update db
				if (puzzleInfo.iconUrl != null
						&& !puzzleInfo.iconUrl.trim().equalsIgnoreCase("")
						&& !puzzleInfo.iconStatus
								.equalsIgnoreCase("oldversion")) {
					// The status check guards this write, so the row is updated once per puzzle
					// rather than on every redraw.
					puzzleInfo.iconStatus = ("oldversion");
					dbHelper.updatePuzzle(puzzleInfo, database);
					// Here position indexes items directly.
					items.set(position, puzzleInfo);
				}

				// Remembered so the network receiver can start the download service after a
				// reconnect.
				iconsMissing = true;
				// start download icon service
				if (networkConnected && !myApp.isIconServiceRunning()) {
					this.startService(new Intent(this,
							DownloadIconService.class));
				}

				MorePuzzlesActivity.this.adapter.notifyDataSetChanged();
			} else {
				boolean cancelPotentialWork = true;

				// cancel previous task, if exists
				BitmapLoadTask bitmapDownloaderTask = getIconTask(imageView);
				// A view can be rebound to another position: a task already loading this same
				// position is kept, and one for a different position is cancelled and replaced.
				if (bitmapDownloaderTask != null) {
					if (bitmapDownloaderTask.position == position) {
						cancelPotentialWork = false;
					} else {
						bitmapDownloaderTask.cancel(true);
						cancelPotentialWork = true;
					}
				}

				if (cancelPotentialWork) {
					final BitmapLoadTask task = new BitmapLoadTask(this,
							position, imageView);
					// The placeholder holds the task, which is how getIconTask finds it on the
					// next bind; it is set on the view before the task runs.
					final ThumbnailLoaderDrawable downloadedDrawable = new ThumbnailLoaderDrawable(
							this.getResources(), defaultIcon, task);
					imageView.setImageDrawable(downloadedDrawable);
					task.execute(puzzleInfo);

				}
			}
		}
	}

    /**
     * Back opens NewGameActivity explicitly and finishes this screen instead of returning through
     * the back stack.
     */
    @Override
	public void onBackPressed() {
	    Intent intent = new Intent();
	    intent.setClass(this, NewGameActivity.class);
	    startActivity(intent);
	    finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_puzzles_activity);

		myApp = (MyApp) getApplicationContext();

		// initialize network connection indicator
		networkConnected = myApp.isNetworkAvailable();

		// Opened writable because loadIcon updates puzzle rows; closed in onDestroy.
		dbHelper = new DatabaseHelper2(this, myApp.getMorePuzzlesDataPath());
		database = dbHelper.getWritableDatabase();

		progress = (ProgressBar) findViewById(R.id.InitAllPuzzlesProgressBar);
		progress.setVisibility(View.VISIBLE);
		progress.bringToFront();

		this.defaultIcon = myApp.createRoundedDashedBitmap(10.0F);

		// set the layout size to the same as the banner,
		// so that nothing else overlaps with it.
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		adLayout.setMinimumHeight(myApp.getAdHeight());

		// Create ad in linearLayout.
		if (!myApp.isAdultMode()) {
			adView = new AdView(this,
					myApp.getAdSize(),
					AppProperties.properties.getProperty("ad_unit_id"));
			adLayout.addView(adView);
			AdRequest ar = new AdRequest();
			ar.setLocation(myApp.getLastLocation());
			ar.setKeywords(PuzzleUtils.getTagWords());

			// The emulator is registered as a test device, so it receives test ads.
			ar.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.loadAd(ar);
		}

		final GridView morePuzzlesGridView = (GridView) this
				.findViewById(R.id.morePuzzlesGridView);
		adapter = new MorePuzzlesAdapter(this, this);
		morePuzzlesGridView.setAdapter(adapter);
		morePuzzlesGridView
				.setOnItemClickListener(new org.drameria.puzzle.MorePuzzlesItemClickListener(
						this));

		handler = new MorePuzzlesHandler(this);

		iconDownloadReceiver = new DownloadIconReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Any icon broadcast becomes handler message 1.
				handler.sendMessage(handler.obtainMessage(1));
			}
		};

		networkAvailableReceiver = new NetworkAvailableReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The broadcast must carry IS_AVAILABLE as a Boolean extra, or the unboxing
				// throws.
				networkConnected = (Boolean) intent.getExtras().get(
						"IS_AVAILABLE");

				// A reconnect restarts icon downloads only if some icon was found missing.
				if (networkConnected && iconsMissing) {
					MorePuzzlesActivity.this.startService(new Intent(
							MorePuzzlesActivity.this,
							DownloadIconService.class));
				}

				// The flag is set even when ERROR_MSG is null or empty, in which case nothing is
				// posted and later losses stay silent.
				if (!networkConnected && !isShowingNetworkNotAvail) {
					isShowingNetworkNotAvail = true;
					networkErrorMessage = (String) intent.getExtras().get(
							"ERROR_MSG");
					if (networkErrorMessage != null
							&& networkErrorMessage.length() > 0) {						
						handler.sendMessage(handler.obtainMessage(2));
					}
				}
			}
		};

		new MorePuzzlesLoadTask(this).execute();

		final IntentFilter filter = new IntentFilter();
		// Actions are prefixed with the package name, so only broadcasts built with the same
		// prefix match.
		filter.addAction(this.getPackageName()
				+ DownloadIconReceiver.downloadIconAction);
		this.registerReceiver(iconDownloadReceiver, filter);

		final IntentFilter filter2 = new IntentFilter();
		filter2.addAction(this.getPackageName()
				+ NetworkAvailableReceiver.ACTION_AVAILABLE);
		this.registerReceiver(networkAvailableReceiver, filter2);

		// Opening this screen resets the new-package counter of UpdatePuzzlesXmlService to zero.
		UpdatePuzzlesXmlService.newPackageCount = 0;
	}

	@Override
	public void onDestroy() {
		if (database != null) {
			database.close();
		}
		if (adView != null) {
			adView.destroy();
		}

		// Both receivers registered in onCreate are unregistered here; Android reports a leaked
		// receiver otherwise.
		this.unregisterReceiver(iconDownloadReceiver);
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
